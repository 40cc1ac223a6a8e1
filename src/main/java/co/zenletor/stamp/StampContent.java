/*
 * Reads a content id from the "id" field of a JSON object, on top of what DBAbstract keeps.
 */
package co.zenletor.stamp;

import co.zenletor.libraries.DBAbstract;

import org.json.JSONException;
import org.json.JSONObject;

public class StampContent extends DBAbstract {
    private int content_id;

    /**
     * A missing "id" leaves content_id at 0. A value that cannot be read as an int is printed and
     * also leaves 0.
     */
    protected StampContent(JSONObject jsonObject) {
        super(jsonObject);
        try {
            if (jsonObject.has("id")) {
                setContent_id(jsonObject.getInt("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getContent_id() {

        return content_id;
    }

    private void setContent_id(int content_id) {
        this.content_id = content_id;
    }
}

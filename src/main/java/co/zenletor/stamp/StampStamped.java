/*
 * Models one recorded placement of a stamp: which content, group and stamp it belongs to, its
 * angle, position, size and time, plus the image JSON, a uid and a creation time. It is built
 * either from JSON, whose keys match those StampStamp.stamped writes, or from a Cursor over the
 * StampStamped table. createContentValues writes the same columns back. The uid comes from the
 * caller of the JSON constructor, not from the payload, and the table allows one row per content,
 * group, stamp and uid.
 */
package co.zenletor.stamp;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import co.zenletor.libraries.DBAbstract;

import org.json.JSONException;
import org.json.JSONObject;

public class StampStamped extends DBAbstract {

    /**
     * Local row key; 0 means the entry has no stored row yet, and createContentValues then leaves
     * the key to SQLite.
     */
    private int _id;

    private int content_id;

    private int group_id;

    private int stamp_id;

    private float angle;

    /**
     * Position and size are floats, although StampStamp.stamped passes them in as ints.
     */
    private float x;

    private float y;

    private float width;

    private float height;

    /**
     * Timestamp text kept as given; StampStamp.stamped produces it with
     * StampKit.ISO8601DateFormatter.
     */
    private String stamped_at;

    private String image;

    private String uid;

    private String created_at;

    /*
        JSONObject to Class
     */

    protected StampStamped(JSONObject recvJSONObject, String tmpUid) {
        super(recvJSONObject);

        JSONObject jsonObject;
        try {
            // Each key is optional. Missing or null numbers become 0, and null strings stay null.
            // A JSONException ends parsing at the key that caused it.
            if(recvJSONObject.has("_id"))
                this.set_id(recvJSONObject.isNull("_id") ? 0 : recvJSONObject.getInt("_id"));
            if(recvJSONObject.has("content_id"))
                this.setContent_id(recvJSONObject.isNull("content_id") ? 0 : recvJSONObject.getInt("content_id"));
            if(recvJSONObject.has("group_id"))
                this.setGroup_id(recvJSONObject.isNull("group_id") ? 0 : recvJSONObject.getInt("group_id"));
            if(recvJSONObject.has("stamp_id"))
                this.setStamp_id(recvJSONObject.isNull("stamp_id") ? 0 : recvJSONObject.getInt("stamp_id"));

            if(recvJSONObject.has("image")) {
                jsonObject = recvJSONObject.isNull("image") ? null : recvJSONObject.getJSONObject("image");
                this.setImage(jsonObject == null ? null : jsonObject.toString());
            }

            if(recvJSONObject.has("angle"))
                this.setAngle(recvJSONObject.isNull("angle") ? 0 : Float.parseFloat(recvJSONObject.getString("angle")));
            if(recvJSONObject.has("x"))
                this.setX(recvJSONObject.isNull("x") ? 0 : Float.parseFloat(recvJSONObject.getString("x")));
            if(recvJSONObject.has("y"))
                this.setY(recvJSONObject.isNull("y") ? 0 : Float.parseFloat(recvJSONObject.getString("y")));
            if(recvJSONObject.has("width"))
                this.setWidth(recvJSONObject.isNull("width") ? 0 : Float.parseFloat(recvJSONObject.getString("width")));
            if(recvJSONObject.has("height"))
                this.setHeight(recvJSONObject.isNull("height") ? 0 : Float.parseFloat(recvJSONObject.getString("height")));

            if(recvJSONObject.has("stamped_at"))
                this.setStamped_at(recvJSONObject.isNull("stamped_at") ? null : recvJSONObject.getString("stamped_at"));

            // uid is set only after the keys above are parsed, so a JSONException among them
            // leaves uid null.
            this.setUid(tmpUid);

            if(recvJSONObject.has("created_at"))
                this.setCreated_at(recvJSONObject.isNull("created_at") ? null : recvJSONObject.getString("created_at"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
        Database to Class
     */

    public StampStamped(Cursor cursor){
        super(cursor);
        // _id is read back, so createContentValues on a loaded row carries its existing key.
        this.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
        this.setContent_id(cursor.getInt(cursor.getColumnIndex("content_id")));
        this.setGroup_id(cursor.getInt(cursor.getColumnIndex("group_id")));
        this.setStamp_id(cursor.getInt(cursor.getColumnIndex("stamp_id")));
        this.setImage(cursor.getString(cursor.getColumnIndex("image")));
        // Real columns are read as text and parsed, the same way the JSON path reads these values.
        this.setAngle(Float.parseFloat(cursor.getString(cursor.getColumnIndex("angle"))));
        this.setX(Float.parseFloat(cursor.getString(cursor.getColumnIndex("x"))));
        this.setY(Float.parseFloat(cursor.getString(cursor.getColumnIndex("y"))));
        this.setWidth(Float.parseFloat(cursor.getString(cursor.getColumnIndex("width"))));
        this.setHeight(Float.parseFloat(cursor.getString(cursor.getColumnIndex("height"))));
        this.setStamped_at(cursor.getString(cursor.getColumnIndex("stamped_at")));
        this.setUid(cursor.getString(cursor.getColumnIndex("uid")));
        this.setCreated_at(cursor.getString(cursor.getColumnIndex("created_at")));
    }

    private int get_id() {
        return _id;
    }
    private void set_id(int _id) {
        this._id = _id;
    }

    public int getContent_id() {
        return content_id;
    }
    private void setContent_id(int content_id) {
        this.content_id = content_id;
    }

    public int getGroup_id() {
        return group_id;
    }
    private void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getStamp_id() {
        return stamp_id;
    }
    private void setStamp_id(int stamp_id) {
        this.stamp_id = stamp_id;
    }

    public float getAngle() {
        return angle;
    }
    private void setAngle(float angle) {
        this.angle = angle;
    }

    public float getX() {
        return x;
    }
    private void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }
    private void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }
    private void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }
    private void setHeight(float height) {
        this.height = height;
    }

    private void setStamped_at(String stamped_at) {
        this.stamped_at = stamped_at;
    }
    public String getStamped_at() {
        return stamped_at;
    }

    private void setImage(String image) {
        this.image = image;
    }
    private String getImage() {
        return image;
    }
    /**
     * Resolves the image JSON to a StampImage through StampKit.dbHelper using its "id". Returns
     * null when no image text is stored or its "id" cannot be read.
     */
    public StampImage getStampImage() {

        StampImage stampImage = null;

        if(!TextUtils.isEmpty(image)) {
            try {
                JSONObject jsonObject = new JSONObject(image);
                stampImage = StampKit.dbHelper.getId(StampImage.class, jsonObject.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return stampImage;
    }

    private String getUid() {
        return uid;
    }
    private void setUid(String uid) {
        this.uid = uid;
    }

    private void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
    public String getCreated_at() {
        return created_at;
    }

    /*
        Create Table Stamp Stamped
     */

    protected static String createTableSQL =
            "CREATE TABLE StampStamped (" +
            "_id integer primary key autoincrement not null, " +
            "content_id integer, " +
            "group_id  integer, " +
            "stamp_id  integer, " +
            "image  text, " +
            "angle  real, " +
            "x  real, " +
            "y real, " +
            "width  real, " +
            "height real, " +
            "stamped_at text, " +
            "uid text, " +
            "created_at text, " +
            "UNIQUE(content_id, group_id, stamp_id, uid)" +
            ");";

    /*
        Drop Table Stamp Stamped
     */

    protected static String dropTableSQL = "DROP TABLE IF EXISTS StampStamped;";

    /*
        Create Stamp Stamped ContentValues
     */

    protected ContentValues createContentValues() {
        ContentValues contentValues = new ContentValues();
        // The key is put only when nonzero. A new entry gets an autoincremented _id, while a
        // loaded one keeps its own.
        if(this.get_id() != 0)
            contentValues.put("_id", this.get_id());
        contentValues.put("content_id", this.getContent_id());
        contentValues.put("group_id", this.getGroup_id());
        contentValues.put("stamp_id", this.getStamp_id());
        contentValues.put("image", this.getImage());
        contentValues.put("angle", this.getAngle());
        contentValues.put("x", this.getX());
        contentValues.put("y", this.getY());
        contentValues.put("width", this.getWidth());
        contentValues.put("height", this.getHeight());
        contentValues.put("stamped_at", this.getStamped_at());
        // uid is part of UNIQUE(content_id, group_id, stamp_id, uid). SQLite treats NULLs as
        // distinct under UNIQUE, so rows whose uid is null are not limited by this constraint.
        contentValues.put("uid", this.getUid());
        contentValues.put("created_at", this.getCreated_at());
        return contentValues;
    }
}

/*
 * Holds an id and token pair built from JSON or from a StampUid row, and written back through
 * createContentValues as the same two columns; the table's unique id column keeps one row per id.
 */
package co.zenletor.stamp;

import android.content.ContentValues;
import android.database.Cursor;

import co.zenletor.libraries.DBAbstract;

import org.json.JSONException;
import org.json.JSONObject;

class StampUid extends DBAbstract {

    /**
     * Read as text from both the JSON and the Cursor.
     */
    private String id;

    private String token;

    /*
        JSONObject to Class
     */

    protected StampUid(JSONObject recvJSONObject) {
        super(recvJSONObject);

        try {
            // A missing "id" leaves the field null. A present but null "id" throws JSONException
            // here, which also skips reading the token.
            if(recvJSONObject.has("id"))
                this.setId(recvJSONObject.getString("id"));
            if(recvJSONObject.has("token"))
                this.setToken(recvJSONObject.isNull("token") ? null : recvJSONObject.getString("token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
        Database to Class
     */

    public StampUid(Cursor cursor){
        super(cursor);
        this.setId(cursor.getString(cursor.getColumnIndex("id")));
        this.setToken(cursor.getString(cursor.getColumnIndex("token")));
    }

    public String getId() {
        return id;
    }
    private void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }
    private void setToken(String token) {
        this.token = token;
    }

    /*
        Create Stamp Uid ContentValues
     */

    protected ContentValues createContentValues() {
        // No _id is put, so SQLite assigns it. A plain insert with an id already in the table
        // fails on the unique constraint.
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", this.getId());
        contentValues.put("token", this.getToken());
        return contentValues;
    }

    /*
        Create Table Stamp Uid
     */

    protected static String createTableSQL =
            "CREATE TABLE StampUid (" +
            "_id integer primary key autoincrement not null, " +
            "id integer not null unique, " +
            "token text" +
            ");";

    /*
        Drop Table Stamp Uid
     */

    protected static String dropTableSQL = "DROP TABLE IF EXISTS StampUid;";
}

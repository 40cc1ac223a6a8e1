/*
 * Maps rows of the StampQueue table to objects; each row holds api, method, body and uid text and
 * a send_count. A record is built from JSON or from a cursor, written through createContentValues,
 * and removed by _id with delete. send_count is the only field with a public setter.
 */
package co.zenletor.stamp;

import android.content.ContentValues;
import android.database.Cursor;

import co.zenletor.libraries.DBAbstract;

import org.json.JSONException;
import org.json.JSONObject;

class StampQueue extends DBAbstract {
    /**
     * IF NOT EXISTS lets the create run again without failing on an existing table. created_at is
     * in the schema, but this class neither reads nor writes it.
     */
    protected static String createTableSQL = "CREATE TABLE IF NOT EXISTS StampQueue (_id integer primary key autoincrement not null, api text, method text, body text, uid text, send_count integer, created_at text);";
    protected static String dropTableSQL = "DROP TABLE IF EXISTS StampQueue;";
    private int _id;
    private String api;
    private String method;
    private String body;
    private String uid;
    private int send_count;
    /**
     * Every key is optional: a missing key leaves its field null or 0, and an explicit JSON null
     * sets null. An unreadable "_id" or "send_count" is printed and stops reading the keys after
     * it.
     */
    protected StampQueue(JSONObject jsonObject) {
        super(jsonObject);
        try {
            if (jsonObject.has("_id")) {
                set_id(jsonObject.getInt("_id"));
            }
            if (jsonObject.has("api")) {
                setApi(jsonObject.isNull("api") ? null : jsonObject.getString("api"));
            }
            if (jsonObject.has("method")) {
                setMethod(jsonObject.isNull("method") ? null : jsonObject.getString("method"));
            }
            if (jsonObject.has("body")) {
                setBody(jsonObject.isNull("body") ? null : jsonObject.getString("body"));
            }
            if (jsonObject.has("uid")) {
                setUid(jsonObject.isNull("uid") ? null : jsonObject.getString("uid"));
            }
            if (jsonObject.has("send_count")) {
                setSend_count(jsonObject.getInt("send_count"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Takes _id from the row so delete can later target that row.
     */
    public StampQueue(Cursor cursor) {
        super(cursor);
        set_id(cursor.getInt(cursor.getColumnIndex("_id")));
        setApi(cursor.getString(cursor.getColumnIndex("api")));
        setMethod(cursor.getString(cursor.getColumnIndex("method")));
        setBody(cursor.getString(cursor.getColumnIndex("body")));
        setUid(cursor.getString(cursor.getColumnIndex("uid")));
        setSend_count(cursor.getInt(cursor.getColumnIndex("send_count")));
    }

    public int get_id() {
        return _id;
    }

    private void set_id(int _id) {
        this._id = _id;
    }


    public String getApi() {
        return api;
    }

    private void setApi(String api) {
        this.api = api;
    }


    public String getMethod() {
        return method;
    }

    private void setMethod(String method) {
        this.method = method;
    }

    public String getBody() {
        return body;
    }

    private void setBody(String body) {
        this.body = body;
    }

    public String getUid() {
        return uid;
    }

    private void setUid(String uid) {
        this.uid = uid;
    }



    public int getSend_count() {
        return send_count;
    }
    /**
     * A new count reaches the table only when createContentValues is written again.
     */
    public void setSend_count(int send_count) {
        this.send_count = send_count;
    }


    /**
     * _id is omitted so an insert gets a new key; created_at is not put and has no default in the
     * schema, so it stays null.
     */
    protected ContentValues createContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("api", getApi());
        contentValues.put("method", getMethod());
        contentValues.put("body", getBody());
        contentValues.put("uid", getUid());
        contentValues.put("send_count", getSend_count());
        return contentValues;
    }

    /**
     * Removes the row with this _id; SQLite accepts == as equality.
     */
    protected static void delete(int _id){
        StampKit.dbHelper.delete(StampQueue.class, "_id == ?", new String[]{String.valueOf(_id)});
    }

}

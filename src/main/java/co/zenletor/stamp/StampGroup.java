/*
 * Maps one stamp group of a content to a row of the StampGroup table, unique per content_id and
 * group_id pair. It is built from an API JSON object or from a database cursor. Either way,
 * setting the stamps text parses the JSON array and writes each stamp into the StampStamp table
 * through StampKit.dbHelper, inserting new stamps and updating changed ones. updateStamps repeats
 * that sync from the stored text, getStampsList reads the stamps back from the table, and
 * createContentValues gives the columns for saving the group row.
 */
package co.zenletor.stamp;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import co.zenletor.libraries.DBAbstract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampGroup extends DBAbstract {
    /**
     * stamps holds the group's stamps as JSON array text; the UNIQUE pair allows the same group id
     * under different contents.
     */
    protected static String createTableSQL = "CREATE TABLE StampGroup (_id integer primary key autoincrement not null, group_id integer not null, content_id integer not null, name text, stamps  text, UNIQUE(content_id, group_id));";
    protected static String dropTableSQL = "DROP TABLE IF EXISTS StampGroup;";
    private int content_id;
    private int group_id;
    private String name;
    private String stamps;

    /**
     * content_id is set first and "id" is read before "stamps", because setStamps keys the stamp
     * rows by both ids. A missing "id" leaves group_id at 0 during that sync.
     */
    protected StampGroup(JSONObject jsonObject, int content_id) {
        super(jsonObject);
        setContent_id(content_id);
        try {
            if (jsonObject.has("id")) {
                setGroup_id(jsonObject.getInt("id"));
            }

            if (jsonObject.has("name")) {
                setName(jsonObject.isNull("name") ? null : jsonObject.getString("name"));
            }

            if (jsonObject.has("stamps")) {
                // The array is kept as JSON text, which setStamps parses again.
                setStamps(jsonObject.isNull("stamps") ? null : jsonObject.getJSONArray("stamps").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Ids are read before stamps for the same reason as in the JSON constructor, so loading a
     * group from the table also syncs its stamps into StampStamp. The cursor must have the
     * content_id, group_id, name and stamps columns.
     */
    public StampGroup(Cursor cursor) {
        super(cursor);
        setContent_id(cursor.getInt(cursor.getColumnIndex("content_id")));
        setGroup_id(cursor.getInt(cursor.getColumnIndex("group_id")));
        setName(cursor.getString(cursor.getColumnIndex("name")));
        setStamps(cursor.getString(cursor.getColumnIndex("stamps")));
    }




    public int getGroup_id() {

        return group_id;
    }

    private void setGroup_id(int group_id) {
        this.group_id = group_id;
    }


    public int getContent_id() {

        return content_id;
    }

    private void setContent_id(int content_id) {
        this.content_id = content_id;
    }


    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private String getStamps() {
        return stamps;
    }

    /**
     * Null or empty text skips the sync, and rows for stamps absent from the array are not removed
     * here. Each element needs an "id"; a JSONException stops the loop and keeps the rows already
     * written.
     */
    private void setStamps(String stamps) {
        this.stamps = stamps;
        List<StampStamp> stampStamps = new ArrayList();
        // sync each stamp with the DB
        if (!TextUtils.isEmpty(stamps)) {

            try {
                JSONArray jsonArray = new JSONArray(stamps);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    StampStamp stampStamp = new StampStamp(jsonObject, this.getContent_id(), this.getGroup_id());
                    // Finds the existing row by stamp id within this content and group.
                    StampStamp target = StampKit.dbHelper.one(StampStamp.class, "stamp_id = ? AND content_id = ? AND group_id = ?", new String[]{String.valueOf(jsonObject.getInt("id")), String.valueOf(this.content_id), String.valueOf(this.group_id)});
                    if (target == null) {
                        ContentValues contentValues = stampStamp.createContentValues();
                        StampKit.dbHelper.insert(StampStamp.class, contentValues);
                    } else {
                        ContentValues contentValues = stampStamp.createContentValues();
                        ContentValues dbContentValues = target.createContentValues();
                        // Compares every column value, so an unchanged stamp causes no write.
                        if (!contentValues.equals(dbContentValues)) {
                            StampKit.dbHelper.update(StampStamp.class, contentValues, "stamp_id = ? AND content_id = ? AND group_id = ?", new String[]{String.valueOf(jsonObject.getInt("id")), String.valueOf(this.content_id), String.valueOf(this.group_id)});
                        }
                    }
                    stampStamps.add(stampStamp);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Runs the same insert-or-update pass as setStamps over the stamps text already held, without
     * changing any field.
     */
    protected void updateStamps() {
        // sync each stamp with the DB
        if (!TextUtils.isEmpty(stamps)) {
            try {
                JSONArray jsonArray = new JSONArray(stamps);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    StampStamp stampStamp = new StampStamp(jsonObject, this.getContent_id(), this.getGroup_id());
                    StampStamp target = StampKit.dbHelper.one(StampStamp.class,
                            "stamp_id = ? AND content_id = ? AND group_id = ?",
                            new String[]{
                                    String.valueOf(jsonObject.getInt("id")),
                                    String.valueOf(this.content_id),
                                    String.valueOf(this.group_id)
                            }
                    );
                    if (target == null) {
                        ContentValues contentValues = stampStamp.createContentValues();
                        StampKit.dbHelper.insert(StampStamp.class, contentValues);
                    } else {
                        ContentValues contentValues = stampStamp.createContentValues();
                        ContentValues dbContentValues = target.createContentValues();
                        if (!contentValues.equals(dbContentValues)) {
                            StampKit.dbHelper.update(StampStamp.class, contentValues,
                                    "stamp_id = ? AND content_id = ? AND group_id = ?",
                                    new String[]{
                                            String.valueOf(jsonObject.getInt("id")),
                                            String.valueOf(this.content_id),
                                            String.valueOf(this.group_id)
                                    }
                            );
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Reads the StampStamp table, not the stamps text, so it returns only what a sync has written.
     */
    public List<StampStamp> getStampsList() {
        return StampKit.dbHelper.select(StampStamp.class, "content_id = ? AND group_id = ?", new String[]{String.valueOf(this.content_id), String.valueOf(this.group_id)});
    }

    /**
     * No _id is put, so the table assigns one on insert; stamps goes in as the stored JSON text.
     */
    protected ContentValues createContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("group_id", getGroup_id());
        contentValues.put("name", getName());
        contentValues.put("stamps", getStamps());
        contentValues.put("content_id", getContent_id());

        return contentValues;
    }


}

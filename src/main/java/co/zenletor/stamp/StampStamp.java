/*
 * Models one stamp defined for a content and group. It holds a title, an image reference, an image
 * offset, a polygon of coordinate points and a tolerance, kept as ints or JSON text so they map
 * directly onto StampStamp table columns. It is built from server JSON, where the content and
 * group ids come from the caller rather than the payload, or from a database Cursor. Whenever the
 * coordinate text is set, the point list is rebuilt with it. Image and offset JSON are parsed only
 * on demand, and stamped() turns a placement of this stamp into a new local history entry.
 */
package co.zenletor.stamp;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PointF;
import android.text.TextUtils;

import co.zenletor.libraries.DBAbstract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampStamp extends DBAbstract {

    /**
     * Server-side stamp id; stays 0 when the JSON has no "id" key.
     */
    private int stamp_id;

    private int content_id;

    private int group_id;

    private String title;

    private String image;

    /**
     * JSON object text holding "x" and "y", parsed by getImage_offset_point.
     */
    private String image_offset;

    private String coordinates;

    /**
     * Parsed form of coordinates, kept in step by setCoordinates; null until that setter first
     * runs.
     */
    private List<PointF> coordinatesList;

    private int tolerance;

    /*
        JSONObject to Class
     */

    protected StampStamp(JSONObject recvJSONObject, int tmpContent_id, int tmpGroup_id) {
        super(recvJSONObject);

        JSONObject jsonObject;
        try {
            // A missing key leaves its field at the default of 0 or null. A present but null key
            // is stored as null, or 0 for tolerance. Any JSONException, such as a present but null
            // "id", ends parsing at that key and leaves the later fields unset.
            if(recvJSONObject.has("id"))
                this.setStamp_id(recvJSONObject.getInt("id"));
            // Content and group ids come from the arguments, so one payload parsed under two
            // contents yields two distinct rows under the table's UNIQUE key.
            this.setContent_id(tmpContent_id);
            this.setGroup_id(tmpGroup_id);

            if(recvJSONObject.has("title"))
                this.setTitle(recvJSONObject.isNull("title") ? null : recvJSONObject.getString("title"));

            if(recvJSONObject.has("image")){
                // The nested image object is kept as JSON text; getStampImage later reads its
                // "id".
                jsonObject = recvJSONObject.isNull("image") ? null : recvJSONObject.getJSONObject("image");
                this.setImage(jsonObject == null ? null : jsonObject.toString());
            }

            if(recvJSONObject.has("image_offset")){
                jsonObject = recvJSONObject.isNull("image_offset") ? null : recvJSONObject.getJSONObject("image_offset");
                this.setImage_offset(jsonObject == null ? null : jsonObject.toString());
            }

            if(recvJSONObject.has("coordinates")){
                JSONArray jsonArray = recvJSONObject.isNull("coordinates") ? null : recvJSONObject.getJSONArray("coordinates");
                this.setCoordinates(jsonArray == null ? null : jsonArray.toString());
            }

            if(recvJSONObject.has("tolerance"))
                this.setTolerance(recvJSONObject.isNull("tolerance") ? 0 : recvJSONObject.getInt("tolerance"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
        Database to Class
     */

    public StampStamp(Cursor cursor){
        super(cursor);
        // Column names here must match createTableSQL and the keys written by createContentValues.
        this.setStamp_id(cursor.getInt(cursor.getColumnIndex("stamp_id")));
        this.setContent_id(cursor.getInt(cursor.getColumnIndex("content_id")));
        this.setGroup_id(cursor.getInt(cursor.getColumnIndex("group_id")));
        this.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        this.setImage(cursor.getString(cursor.getColumnIndex("image")));
        this.setImage_offset(cursor.getString(cursor.getColumnIndex("image_offset")));
        // Goes through setCoordinates, so the point list is rebuilt from the stored text on load.
        this.setCoordinates(cursor.getString(cursor.getColumnIndex("coordinates")));
        this.setTolerance(cursor.getInt(cursor.getColumnIndex("tolerance")));
    }

    public int getStamp_id() {
        return stamp_id;
    }
    private void setStamp_id(int stamp_id) {
        this.stamp_id = stamp_id;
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

    public String getTitle() {
        return title;
    }
    private void setTitle(String title) {
        this.title = title;
    }

    protected String getImage() {
        return image;
    }
    private void setImage(String image) {
        this.image = image;
    }

    /**
     * Looks up the StampImage through StampKit.dbHelper by the "id" inside the stored image JSON.
     * Returns null when no image text is stored or when that JSON has no readable "id".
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

    private String getImage_offset() {
        return image_offset;
    }
    private void setImage_offset(String image_offset) {
        this.image_offset = image_offset;
    }

    protected PointF getImage_offset_point(){
        PointF point = null;
        // A missing offset gives null, as a malformed one does.
        if(TextUtils.isEmpty(image_offset)) {
            return point;
        }
        try {
            JSONObject jsonObject = new JSONObject(image_offset);
            // For example, {"x":"4","y":"-2.5"} gives PointF(4, -2.5).
            point = new PointF(Float.parseFloat(jsonObject.getString("x")), Float.parseFloat(jsonObject.getString("y")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return point;
    }

    private String getCoordinates() {
        return coordinates;
    }
    /**
     * Stores the raw text and rebuilds coordinatesList from it in one step. Null or empty text
     * yields an empty list rather than null. For example, [{"x":"0","y":"0"},{"x":"10","y":"0"}]
     * gives two points. On a JSONException, the points parsed before the failing entry are kept.
     */
    private void setCoordinates(String coordinates) {
        this.coordinates = coordinates;

        List<PointF> tmpCoordinatesList = new ArrayList<PointF>();
        if (!TextUtils.isEmpty(coordinates)) {
            try {
                JSONArray jsonArray = new JSONArray(coordinates);
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    PointF point = new PointF(Float.parseFloat(jsonObject.getString("x")), Float.parseFloat(jsonObject.getString("y")));
                    tmpCoordinatesList.add(point);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The list is replaced even when parsing fails, so it never keeps points from an earlier
        // coordinate string.
        this.setCoordinatesList(tmpCoordinatesList);
    }

    private void setCoordinatesList(List<PointF> coordinatesList) {
        this.coordinatesList = coordinatesList;
    }

    public List<PointF> getCoordinatesList() {
        return coordinatesList;
    }

    public int getTolerance() {
        return tolerance;
    }
    private void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Records a placement of this stamp. The content, group and stamp ids, the angle, the position
     * and size, and the stamped_at time formatted by StampKit.ISO8601DateFormatter go into one
     * JSON object. That object is passed to StampKit.addLocalHistory together with this stamp's
     * raw image JSON.
     */
    public List<StampStamped> stamped(int x, int y, float angle, int width, int height, long stamped_at){
        // Read before the new entry is added, so its size counts only the existing entries for
        // this content.
        List<StampStamped> stampStampedList = StampKit.getInstance().localHistories(this.getContent_id());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content_id", this.getContent_id());
            jsonObject.put("group_id", this.getGroup_id());

            jsonObject.put("stamp_id", this.getStamp_id());
            jsonObject.put("angle", angle);
            jsonObject.put("x", x);
            jsonObject.put("y", y);
            jsonObject.put("width", width);
            jsonObject.put("height", height);

            jsonObject.put("stamped_at", StampKit.ISO8601DateFormatter.format(stamped_at));
            // One past the current count: with 3 existing entries, the new entry gets index 4.
            jsonObject.put("index", stampStampedList.size() + 1);

            // The returned list replaces the one read first. If building the JSON fails, the
            // earlier list is returned unchanged.
            stampStampedList = StampKit.getInstance().addLocalHistory(jsonObject, this.getImage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stampStampedList;
    }

    /*
        Create Table Stamp Stamp
     */

    protected static String createTableSQL =
            "CREATE TABLE StampStamp (" +
            "_id integer primary key autoincrement not null, " +
            "stamp_id integer not null, " +
            "content_id integer not null, " +
            "group_id integer not null, " +
            "title text, " +
            "image  text, " +
            "image_offset  text, " +
            "coordinates  text, " +
            "tolerance integer, " +
            "UNIQUE(content_id, group_id, stamp_id)" +
            ");";

    /*
        Drop Table Stamp Stamp
     */

    protected static String dropTableSQL = "DROP TABLE IF EXISTS StampStamp;";

    /*
        Create Stamp Stamp ContentValues
     */

    protected ContentValues createContentValues() {
        // No _id is put, so SQLite assigns one. Under UNIQUE(content_id, group_id, stamp_id), a
        // plain insert of a second row with the same three ids fails.
        ContentValues contentValues = new ContentValues();
        contentValues.put("stamp_id", this.getStamp_id());
        contentValues.put("content_id", this.getContent_id());
        contentValues.put("group_id", this.getGroup_id());
        contentValues.put("title", this.getTitle());
        // image, image_offset and coordinates are stored as the JSON text they were received as,
        // so the Cursor constructor rebuilds the same values from the row.
        contentValues.put("image", this.getImage());
        contentValues.put("image_offset", this.getImage_offset());
        contentValues.put("coordinates", this.getCoordinates());
        contentValues.put("tolerance", this.getTolerance());
        return contentValues;
    }
}

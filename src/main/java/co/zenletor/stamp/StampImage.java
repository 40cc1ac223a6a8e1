/*
 * Caches stamp images in the StampImage table as raw bytes, one row per image id. request
 * downloads the "original" url of an image JSON object unless a row for that id already exists,
 * then reports through the listener. getBitmap, getWidth and getHeight read the bytes back from
 * the table and decode them.
 */
package co.zenletor.stamp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import co.zenletor.libraries.DBAbstract;
import co.zenletor.libraries.Http;

import org.json.JSONException;
import org.json.JSONObject;

public class StampImage extends DBAbstract{
    /**
     * The unique id column gives one row per image, which the upsert in request keys on.
     */
    protected static String createTableSQL = "CREATE TABLE StampImage (_id integer primary key autoincrement not null, id text not null unique, url text, bytes blob);";
    protected static String dropTableSQL = "DROP TABLE IF EXISTS StampImage;";
    private int id;
    private String url;
    private byte[] bytes;

    public StampImage(Cursor cursor) {
        super(cursor);
        setId(cursor.getInt(cursor.getColumnIndex("id")));
        setUrl(cursor.getString(cursor.getColumnIndex("url")));
        setBytes(cursor.getBlob(cursor.getColumnIndex("bytes")));
    }

    public int getId() {
        return id;
    }

    private void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    protected byte[] getBytes() {
        return bytes;
    }

    private void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Fetches the row for this id again instead of using the bytes held by this object, and
     * decodes a new Bitmap on every call. Stored null bytes give null.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        StampImage stampImage = StampKit.dbHelper.getId(StampImage.class, id);
        byte[] bytes = stampImage.getBytes();
        if(bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bitmap;
    }
    /**
     * Decodes the whole image just to read its size and returns 0 when nothing decodes; getWidth
     * and getHeight each decode separately.
     */
    public int getWidth(){
        int width = 0;
        Bitmap bitmap = this.getBitmap();
        if (bitmap != null) {
            width = bitmap.getWidth();
        }
        return width;
    }
    public int getHeight(){
        int height = 0;
        Bitmap bitmap = this.getBitmap();
        if (bitmap != null) {
            height = bitmap.getHeight();
        }
        return height;
    }

    /**
     * Calls listener.onDone(null, null) when the image is already stored, when the device is
     * offline and after a successful store; only a non-200 reply passes an Error. If "id",
     * "original" or its "url" is missing, the exception is printed and the listener is never
     * called.
     */
    public static void request(JSONObject jsonObject, final StampKit.StampJSONListener listener){
        try {
            final int id = jsonObject.getInt("id");
            StampImage stampImage = StampKit.dbHelper.getId(StampImage.class, id);
            if (stampImage != null) {
                listener.onDone(null, null);
            } else {
                JSONObject originalObject = jsonObject.getJSONObject("original");

                final String url = originalObject.getString("url");
                StampKit stampKit = StampKit.getInstance();
                Context context = stampKit.getContext();
                if (Http.isConnected(context)) {
                    Http.Request request = new Http.Request();
                    request.url = url;
                    Http.request(request, new Http.ByteResponseHandler() {
                        @Override
                        public void onFinish(Http.Response response) {
                            if (response.code == 200) {
                                // Checks again after the download, since the image may have been
                                // stored while it ran; in that case the downloaded bytes are not
                                // written.
                                StampImage stampImage = StampKit.dbHelper.getId(StampImage.class, id);
                                if (stampImage != null) {
                                    listener.onDone(null, null);
                                } else {
                                    byte[] bytes = (byte[]) response.value;
                                    ContentValues insertValues = new ContentValues();
                                    insertValues.put("id", id);
                                    insertValues.put("url", url);
                                    insertValues.put("bytes", bytes);
                                    // Keyed on the id column, matching the table's unique
                                    // constraint.
                                    StampKit.dbHelper.upsert(StampImage.class, "id = ?", new String[]{String.valueOf(id)}, insertValues);
                                    listener.onDone(null, null);
                                }
                            } else {
                                // The message carries the status code and the response value.
                                Error error = new Error("Http code:" + response.code + ";message:" + response.value, null);
                                listener.onDone(null, error);
                            }
                        }
                    });
                } else {
                    listener.onDone(null, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

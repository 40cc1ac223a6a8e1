/*
 * Read from a status JSON object: a missing or non-numeric code makes the constructor throw
 * JSONException, while a missing message leaves getMessage returning null.
 */
package co.zenletor.stamp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "status" of a server answer: code 0 is success, 100 means the content has none, 310 an
 * unknown token.
 */
public class StampStatus {
	private int code;
	private String message;

	protected StampStatus(JSONObject jsonObject) throws JSONException {
		this.code = jsonObject.getInt("code");
		this.message = jsonObject.optString("message", null);
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}

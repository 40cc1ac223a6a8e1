/*
 * Both constructors ignore their argument, so each subclass must read its own fields from the JSON
 * object or the row.
 */
package co.zenletor.libraries;

import android.database.Cursor;

import org.json.JSONObject;

/**
 * The base of every model stored through DB: a model is built from a server JSONObject or from a
 * row of the table named after its class. DB makes rows into models with the Cursor constructor.
 */
public abstract class DBAbstract {
	protected DBAbstract(JSONObject jsonObject) {
	}

	protected DBAbstract(Cursor cursor) {
	}
}

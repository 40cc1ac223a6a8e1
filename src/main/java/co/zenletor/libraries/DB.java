/*
 * Wraps SQLiteOpenHelper so that each call names a model class instead of a table; reads come back
 * as model objects, and writes pass straight to SQLiteDatabase. The schema belongs to the
 * DBListener handed to getInstance, which the helper calls when it first opens a new or older
 * database file. Every call fetches the writable database, so whichever call comes first is where
 * creation or upgrade happens.
 */
package co.zenletor.libraries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite helper of the models. A model's table is its class's simple name, and each row
 * becomes a model through the model's Cursor constructor. Values always go in as parameters.
 */
public class DB extends SQLiteOpenHelper {
	public interface DBListener {
		void onCreate(SQLiteDatabase db);
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	/**
	 * Must not be null, because onCreate and onUpgrade call it without a check.
	 */
	private DBListener listener;
	private boolean debug = false;

	private DB(Context context, String path, int version, DBListener listener) {
		super(context, path, null, version);
		this.listener = listener;
	}

	/**
	 * Builds a new helper on every call; nothing is shared between helpers made for the same path.
	 */
	public static DB getInstance(Context context, String path, int version, DBListener listener) {
		return new DB(context, path, version, listener);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.listener.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		this.listener.onUpgrade(db, oldVersion, newVersion);
	}

	private void log(String action, Class<?> model, String where, Object values) {
		if(this.debug) {
			Log.d("DB", action + " " + model.getSimpleName() + " where " + where + " : " + values);
		}
	}

	public <T> List<T> select(Class<T> model, String where, String[] args) {
		return this.select(model, where, args, null, null);
	}

	/**
	 * Reads through the writable database even for selects. A missing Cursor constructor, or one
	 * that throws, surfaces as an IllegalArgumentException, and finally still closes the cursor;
	 * when no rows match, the result is an empty list.
	 */
	public <T> List<T> select(Class<T> model, String where, String[] args, String orderBy, String limit) {
		this.log("select", model, where, args == null ? null : String.join(",", args));
		List<T> list = new ArrayList<T>();
		Cursor cursor = this.getWritableDatabase().query(model.getSimpleName(), null, where, args, null, null, orderBy, limit);
		try {
			Constructor<T> constructor = model.getDeclaredConstructor(Cursor.class);
			// Lets protected or private Cursor constructors, such as DBAbstract's, be called from
			// here.
			constructor.setAccessible(true);
			while(cursor.moveToNext()) {
				list.add(constructor.newInstance(cursor));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(model.getName() + " has no usable Cursor constructor", e);
		} finally {
			cursor.close();
		}
		return list;
	}

	public <T> T one(Class<T> model, String where, String[] args) {
		// A limit of "1" keeps the query to one row; with no order given, SQLite decides which
		// match comes first.
		List<T> list = this.select(model, where, args, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * By the model's own id column, not the _id key.
	 */
	public <T> T getId(Class<T> model, Object id) {
		return this.one(model, "id = ?", new String[] {String.valueOf(id)});
	}

	public long count(Class<?> model, String where, String[] args) {
		return DatabaseUtils.queryNumEntries(this.getWritableDatabase(), model.getSimpleName(), where, args);
	}

	public long insert(Class<?> model, ContentValues values) {
		this.log("insert", model, null, values);
		return this.getWritableDatabase().insert(model.getSimpleName(), null, values);
	}

	public int update(Class<?> model, ContentValues values, String where, String[] args) {
		this.log("update", model, where, values);
		return this.getWritableDatabase().update(model.getSimpleName(), values, where, args);
	}

	/**
	 * Updates the rows that the where-clause matches, or inserts one when none does.
	 */
	public void upsert(Class<?> model, String where, String[] args, ContentValues values) {
		// Update and insert are two statements, atomic only inside a caller's transaction. The
		// insert uses values alone, so the where-clause columns must be among them or the new row
		// won't match the next upsert.
		if(this.update(model, values, where, args) == 0) {
			this.insert(model, values);
		}
	}

	public int delete(Class<?> model, String where, String[] args) {
		this.log("delete", model, where, args == null ? null : String.join(",", args));
		// A null where deletes every row of the table; the return is the count removed.
		return this.getWritableDatabase().delete(model.getSimpleName(), where, args);
	}

	/**
	 * Pair with endTransaction in a finally block; without setTransactionSuccessful in between,
	 * endTransaction rolls the work back.
	 */
	public void beginTransaction() {
		this.getWritableDatabase().beginTransaction();
	}

	public void setTransactionSuccessful() {
		this.getWritableDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		this.getWritableDatabase().endTransaction();
	}
}

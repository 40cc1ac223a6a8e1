/*
 * Acts as an Android Application that talks to a remote stamp API and keeps a local copy of
 * content, stamp groups and stamp histories in SQLite and in default SharedPreferences. At startup
 * it reads the server settings from manifest meta-data, opens the database and starts a clock that
 * follows the server's Date header. Server calls go through api(). When a response has status 310,
 * api() deletes the stored token and repeats the call through apiWithToken. Local history edits
 * are written to the StampStamped table right away and also saved as rows of a pending StampQueue
 * table. queue() lets only one drain of that table run at a time, and groups() and histories()
 * both go through it before they fetch from the server. Without a connection, the public read
 * methods answer from the database or from the cached preferences.
 */
package co.zenletor.stamp;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import co.zenletor.libraries.DB;
import co.zenletor.libraries.Http;
import co.zenletor.libraries.MetaData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

/**
 * The constructor stores this object in the static instance. onCreate must run before any method
 * that uses dbHelper, the server settings or ISO8601DateFormatter, because init sets all of them.
 */
public class StampKit extends Application {
	/**
	 * These defaults last only until init. init replaces the protocol, host, version, application
	 * key and the DEBUG flag with manifest meta-data values.
	 */
	private static String SERVER_PROTOCOL = "https";
	/**
	 * addLocalHistory compares this with the "" literal to decide whether an upload should be
	 * queued.
	 */
	protected static String SERVER_HOST = "";
	private static String SERVER_VERSION = "1.0";
	protected static String APPLICATION_KEY = "";
	final private static String VERSION = "1.0.0";

	private static StampKit instance;
	/**
	 * Holds the uid used for token lookup, for the uid column of local histories and for the
	 * refresh records. init fills it from OpenUDID when it is null, and setAuthUid replaces it.
	 */
	private String current_uid = null;
	/**
	 * When it is non-null, getAuthToken sends it as the "token" param of the auth request.
	 */
	private String external_token;

	/**
	 * Server time in milliseconds since the epoch. It starts from device time, the timer adds 1000
	 * each second, and each response's Date header resets it. It is written as updated_at in the
	 * groups and histories refresh records.
	 */
	protected static volatile long serverDate = 0;
	private static Timer timerServerDate;

	/**
	 * Created once in init. Every table read and write in this class goes through this helper.
	 */
	protected static DB dbHelper;
	/**
	 * A queued request whose status is neither 0 nor 100 is deleted once its send_count reaches
	 * this value.
	 */
	private static int queueTryCount = 5;

	protected static boolean DEBUG = false;

	/**
	 * Built in init. histories parses server stamped_at strings with it and setLocalHistories
	 * formats them back. Z writes the offset without a colon, for example +0900.
	 */
	protected static SimpleDateFormat ISO8601DateFormatter;

	public StampKit() {
		super();
		// instance is static, so the most recently constructed object is the one getInstance
		// returns.
		this.instance = this;
	}

	@Override
	public void onCreate() {
		// instance was set to this object in the constructor, so this runs init on the Application
		// itself.
		this.instance.init();
	}

	private void init() {
		// The device time is kept only when no value exists yet. A later init keeps a clock that a
		// response has already corrected.
		if(this.serverDate == 0) {
			this.serverDate = System.currentTimeMillis();
		}

		// Cancelling the old timer stops a repeated init from running two tasks that would each
		// add a second every tick.
		if(this.timerServerDate != null) {
			this.timerServerDate.cancel();
		}
		this.timerServerDate = new Timer();
		// The first tick comes one second after start, then one every second, so between responses
		// serverDate moves forward at about real-time speed.
		this.timerServerDate.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Under the lock that setServerDate holds, so a new value from a response is not lost.
				synchronized (StampKit.class) {
					serverDate += 1000;
				}
			}
		}, 1000, 1000);

		this.SERVER_PROTOCOL = MetaData.getMetaString(this.getApplicationContext(), "STAMP_SERVER_PROTOCOL");
		// The float meta-data value is turned into text, so 1.0 becomes "1.0" and getServerURL
		// ends in "/api/1.0".
		this.SERVER_VERSION = String.valueOf(MetaData.getMetaFloat(this.getApplicationContext(), "STAMP_SERVER_VERSION"));
		this.DEBUG = MetaData.getMetaBoolean(this.getApplicationContext(), "STAMP_DEBUG");
		this.SERVER_HOST = MetaData.getMetaString(this.getApplicationContext(), "STAMP_SERVER_HOST");
		this.APPLICATION_KEY = MetaData.getMetaString(this.getApplicationContext(), "STAMP_APPLICATION_KEY");

		// Both lists are anonymous ArrayList subclasses that the DB listener below captures.
		// onCreate runs the create statements; the full upgrade runs the drop statements and then
		// runs onCreate again.
		final List<String> createSQLs = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(StampStamp.createTableSQL);
				add(StampGroup.createTableSQL);
				add(StampStamped.createTableSQL);
				add(StampQueue.createTableSQL);
				add(StampImage.createTableSQL);
				add(StampUid.createTableSQL);
			}
		};
		final List<String> upgradeSQLs = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(StampStamp.dropTableSQL);
				add(StampGroup.dropTableSQL);
				add(StampQueue.dropTableSQL);
				add(StampImage.dropTableSQL);
				add(StampUid.dropTableSQL);
			}
		};

		// The device id is used only when no uid is set yet. If OpenUDID has not finished
		// initializing, current_uid stays null.
		if(this.current_uid == null) {
			OpenUDID_manager.sync(this.getApplicationContext());
			if ( OpenUDID_manager.isInitialized() ) {
				// %16s pads on the left with spaces, which are then turned into zeros. For example
				// "abc" becomes "0000000000000abc". An id of 16 characters or more is kept as it
				// is.
				this.current_uid = String.format("%16s", OpenUDID_manager.getOpenUDID()).replace(' ', '0');
			}
		}

		if(this.dbHelper == null) {
			// The database file is stamp.db at schema version 2. The listener decides how the
			// tables are created or rebuilt when the version changes.
			this.dbHelper = DB.getInstance(this.getApplicationContext(), this.getApplicationContext().getDatabasePath("stamp.db").getPath(), 2, new DB.DBListener() {
				@Override
				public void onCreate(SQLiteDatabase db) {
					for(int i = 0; i < createSQLs.size(); i++) {
						db.execSQL(createSQLs.get(i));
					}
				}

				@Override
				public void onUpgrade(SQLiteDatabase db,
						int oldVersion,	int newVersion) {
					// Only the step from 1 to 2 keeps the data, by adding the created_at column.
					// Any other version pair drops the listed tables and rebuilds them.
					if(oldVersion == 1 && newVersion == 2) {
						db.execSQL("ALTER TABLE StampStamped ADD created_at text AFTER uid;");
					}
					else {
						for(int i = 0; i < upgradeSQLs.size(); i++) {
							db.execSQL(upgradeSQLs.get(i));
						}
						// this refers to the DBListener, so the create statements run again after
						// the drops.
						this.onCreate(db);
					}
				}
			});
			this.dbHelper.setDebug(this.DEBUG);
		}

		// Debug output is switched on for the shared Http object. The requests themselves go
		// through the static Http.request.
		this.httpObject = Http.getInstance();
		this.httpObject.setDebug(DEBUG);

		// The formatter uses the device locale, so month and day names would follow it. The
		// pattern uses numbers only.
		this.ISO8601DateFormatter  = new java.text.SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ssZ", Locale.getDefault());
	}

	public static StampKit getInstance() {
		return instance;
	}

	public String getVersion() {
		return this.VERSION;
	}

	protected static String getServerURL() {
		return StampKit.SERVER_PROTOCOL + "://" + StampKit.SERVER_HOST + "/api/" + StampKit.SERVER_VERSION;
	}

	/**
	 * Parses the HTTP Date header with no zone field. parse(String) ignores trailing text such as
	 * " GMT", and the time is read in GMT, the zone HTTP dates are always given in. On failure
	 * serverDate keeps its ticking value.
	 */
	private static synchronized void setServerDate(String dateText) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		try {
			StampKit.serverDate = simpleDateFormat.parse(dateText).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes sure a token is stored for uid, then calls api with it. If token fetching fails, or
	 * auth gives no token, the listener gets the auth result or error instead of the requested
	 * call's result.
	 */
	protected void apiWithToken(final String api, final String method, final Bundle bundle, final String uid, final StampKit.StampJSONListener listener){
		this.token(uid, new StampKit.StampJSONListener() {
			public void onDone(JSONObject result, Error error) {
				if(error != null || getToken(uid) == null) {
					listener.onDone(result, error);
				}
				else {
					api(api, method, getToken(uid), bundle, uid, listener);
				}
			}
		});
	}

	/**
	 * With a stored token, the listener runs at once with (null, null). Otherwise it runs later
	 * with the auth response. The token itself is not passed on; callers read it again with
	 * getToken.
	 */
	protected void token(final String uid, final StampKit.StampJSONListener listener) {
		final String token = this.getToken(uid);

		if(token == null) {
			this.getAuthToken(uid, new StampKit.StampJSONListener() {
				public void onDone(JSONObject result, Error error) {
					if(listener != null) {
						listener.onDone(result, error);
					}
				}
			});
		}
		else {
			if(listener != null) {
				listener.onDone(null, null);
			}
		}
	}

	/**
	 * Builds one HTTP request from the endpoint, method name, optional token and bundle, then
	 * passes the parsed JSON or an Error to the listener.
	 */
	protected void api(final String api, final String method, final String token, final Bundle bundle, final String uid, final StampKit.StampJSONListener listener){
		Http.Request request = new Http.Request();
		request.url = this.getServerURL() + "/" + api;
		// Method names map to Http codes: GET 0, POST 1, PUT 2, DELETE 3. Any other string leaves
		// the request's default method.
		if(method.equals("POST")) {
			request.method = 1;
		}
		else if(method.equals("GET")) {
			request.method = 0;
		}
		else if(method.equals("PUT")) {
			request.method = 2;
		}
		else if(method.equals("DELETE")) {
			request.method = 3;
		}

		if(token != null) {
			// The token goes in the Authentication-Token header. The auth call passes null here
			// because it has no token yet.
			request.headers.add(new Http.Param("Authentication-Token", token));
		}

		request.headers.add(new Http.Param("Accept", "application/json"));

		if(bundle != null) {
			for(String key : bundle.keySet()) {
				// Every bundle value is sent as its toString text, so an int content_id of 5 is
				// sent as "5".
				String value = bundle.get(key).toString();
				request.params.add(new Http.Param(key, value));
			}
		}

		Http.request(request, new Http.StringResponseHandler() {
			public void onFinish(Http.Response response) {
				// The server clock is updated from every response that has a Date header,
				// including error responses.
				if(response.headers != null && response.headers.containsKey("Date")) {
					StampKit.setServerDate(response.headers.get("Date").toString());
				}

				if(response.code.intValue() == 200) {
					String body = (String)response.value;

					try {
						JSONObject json = new JSONObject(body);
						// Status 310 marks the stored token as rejected. Deleting the StampUid row
						// makes token() fetch a new token, and the same request is then sent
						// again. Only the repeated call reaches the listener.
						if(json.getJSONObject("status").getInt("code") == 310) {
							StampKit.dbHelper.delete(StampUid.class, "id = ?", new String[] {uid});
							apiWithToken(api, method, bundle, uid, listener);
						}
						else {
							if(listener != null) {
								listener.onDone(json, null);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A body that is not JSON or has no status ends the call with an error.
						if(listener != null) {
							// The Error message holds the HTTP code and the raw body.
							listener.onDone(null, new Error("Http code:" + response.code + ";message:" + response.value, e));
						}
					}
				}
				else {
					// Any code other than 200 is reported as an Error carrying the code and body,
					// with a null result.
					if(listener != null) {
						Error error = new Error("Http code:" + response.code + ";message:" + response.value, null);
						listener.onDone(null, error);
					}
				}
			}
		});
	}

	private String getToken(String uid) {
		String token = null;
		// Reads the StampUid row whose key is uid. The token is null when no row exists.
		StampUid stampUid = this.dbHelper.getId(StampUid.class, uid);

		if(stampUid != null) {
			token = stampUid.getToken();
		}

		return token;
	}

	public void setAuthUid(String uid) {
		if(uid == null) {
			// A null uid is stored as "". Later lookups and local rows then use "" as the uid, not
			// the device id.
			this.current_uid = "";
		}
		else {
			this.current_uid = uid;
		}
	}

	/**
	 * Posts uid and the application key to the auth endpoint. On status 0 it saves the returned
	 * token for uid.
	 */
	private void getAuthToken(final String uid, final StampKit.StampJSONListener listener) {
		Bundle _bundle = new Bundle();

		_bundle.putString("uid", uid);
		_bundle.putString("application_key", APPLICATION_KEY);

		if(this.external_token != null) {
			_bundle.putString("token", this.external_token);
		}

		this.api("auth", "POST", null, _bundle, uid, new StampKit.StampJSONListener() {
			public void onDone(JSONObject result, Error error) {
				if(error == null) {
					try {
						StampStatus status = new StampStatus(result.getJSONObject("status"));
						String token = null;

						// Only status 0 stores a token, with an upsert keyed on id so each uid
						// keeps one row. For any other status no token is stored, and apiWithToken
						// then stops with this auth result.
						if(status.getCode() == 0) {
							token = result.getString("token");

							JSONObject jsonObject = new JSONObject();
							jsonObject.put("id", uid);
							jsonObject.put("token", token);
							StampUid stampUid = new StampUid(jsonObject);
							ContentValues contentValues = stampUid.createContentValues();
							dbHelper.upsert(StampUid.class, "id = ?", new String[] {uid}, contentValues);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The listener gets the auth JSON whether or not a token was stored. A
					// JSONException while storing is only printed.
					if(listener != null) {
						listener.onDone(result, null);
					}
				}
				else {
					if(listener != null) {
						listener.onDone(null, error);
					}
				}
			}
		});
	}

	/**
	 * Fetches content for the given external ids, with a non-null listener as a precondition.
	 * Online it calls the stamps endpoint and caches the content; offline it reads the cache.
	 */
	public void content(final Bundle external, final StampKit.StampListener listener) {
		String _query = "";
		for(String key : external.keySet()) {
			// _query starts as the "" literal and every later value is a new concatenated String.
			// So this reference test is false only before the first pair, and no leading & is
			// added.
			if(_query != "") {
				_query += "&";
			}
			// Keys a=1 and b=2 give "extid[a]=1&extid[b]=2". This text is also the cache key in
			// StampKit_Contents, so an offline lookup only hits with the same key order. Values are
			// URL-encoded.
			_query += "extid[" + key + "]=" + Uri.encode(String.valueOf(external.get(key)));
		}

		final String query = _query;
		if(Http.isConnected(this.getApplicationContext())) {
			// The query is part of the path and no bundle is passed, so the request carries only
			// the extid params.
			this.apiWithToken("stamps?" + query, "GET", null, this.current_uid, new StampKit.StampJSONListener() {
				public void onDone(JSONObject result, Error error) {
					Map<String, Object> hashMap = new HashMap<String, Object>();

					if(error == null) {
						try {
							StampStatus status = new StampStatus(result.getJSONObject("status"));
							hashMap.put("status", status);
							// Only status 0 adds "content". For any other status the map holds
							// just "status", and the error stays null.
							if(status.getCode() == 0) {
								StampContent content = new StampContent(result.getJSONObject("content"));
								hashMap.put("content", content);

								try {
									SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
									// The whole cache is one JSON object under StampKit_Contents,
									// read and rewritten on each fetch. The entry for this query
									// is replaced, and entries for other queries stay.
									JSONObject jsonObject = new JSONObject(pref.getString("StampKit_Contents", "{}"));
									jsonObject.put(query, result.getJSONObject("content"));

									SharedPreferences.Editor editor =PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
									editor.putString("StampKit_Contents", jsonObject.toString());
									editor.commit();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The listener is called without a null check, so a null listener throws
						// here.
						listener.onDone(hashMap, null);
					}
					else {
						listener.onDone(hashMap, error);
					}
				}
			});
		}
		else {
			JSONObject jsonObject;
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			try {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
				jsonObject = new JSONObject(pref.getString("StampKit_Contents", "{}"));
				// If nothing was cached for this query, "content" maps to null. The offline map
				// never has a "status" key.
				JSONObject jsonContent = jsonObject.optJSONObject(query);
				if(jsonContent != null) {
					StampContent content = new StampContent(jsonContent);
					hashMap.put("content", content);
				}
				else {
					hashMap.put("content", null);
				}

				listener.onDone(hashMap, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public Map<String, Object> localGroupsAndHistories(int content_id) {
		Map<String, Object> hashMap = new HashMap<String, Object>();
		// Reads both lists from the database without any network access.
		hashMap.put("groups", this.localGroups(content_id));
		hashMap.put("histories", this.localHistories(content_id));

		return hashMap;
	}

	/**
	 * Runs groups first and histories after it. The outer listener always gets a null error; each
	 * step's result and error are in the map under groups_* and histories_*.
	 */
	public void groupsAndHistories(final int content_id, final StampKit.StampListener listener) {
		final StampKit.StampListener groupListener = new StampKit.StampListener() {
			public void onDone(final Map<String, Object> groups_result, final Error groups_error) {
				// If groups fails, histories is not requested and both histories entries are null.
				if(groups_error != null) {
					Map<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("groups_result", groups_result);
					hashMap.put("groups_error", groups_error);
					hashMap.put("histories_result", null);
					hashMap.put("histories_error", null);

					listener.onDone(hashMap, null);
				}
				else {
					final StampKit.StampListener historyListener = new StampKit.StampListener() {
						public void onDone(final Map<String, Object> histories_result, final Error histories_error) {
							Map<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("groups_result", groups_result);
							hashMap.put("groups_error", groups_error);
							hashMap.put("histories_result", histories_result);
							hashMap.put("histories_error", histories_error);

							listener.onDone(hashMap, null);
						}
					};
					histories(content_id, historyListener);
				}
			}
		};
		groups(content_id, groupListener);
	}


	public List<StampStamped> localHistories(int content_id) {
		// Rows are for the current uid and ordered by created_at, which setLocalHistories and
		// addLocalHistory fill with a position index. String.valueOf turns a null current_uid into
		// the text "null".
		List<StampStamped> list = StampKit.dbHelper.select(StampStamped.class, "content_id == ? AND uid == ?", new String[] {String.valueOf(content_id), String.valueOf(current_uid)}, "created_at ASC", null);
		return list;
	}


	/**
	 * Returns updated_at of the first stamp_groups record with a matching content_id, or 0 when
	 * there is none or the preference fails to parse. Unlike hasHistories, it does not compare
	 * uid.
	 */
	public long hasGroups(int content_id) {
		SharedPreferences pref;
		try {
			pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			JSONArray jsonArray = new JSONArray(pref.getString("stamp_groups", "[]"));
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// The int content_id is boxed to Integer, so a match needs the stored value to
				// parse back as an Integer.
				if(jsonObject.get("content_id").equals(content_id)) {
					return jsonObject.getLong("updated_at");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

	public long hasHistories(int content_id) {
		return this.hasHistories(content_id, this.current_uid);
	}
	/**
	 * Matches on both content_id and uid and returns that record's updated_at, or 0.
	 */
	public long hasHistories(int content_id, final String uid) {
		SharedPreferences pref;
		try {
			pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			JSONArray jsonArray = new JSONArray(pref.getString("stamp_histories", "[]"));
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if(jsonObject.get("content_id").equals(content_id) && jsonObject.get("uid").equals(uid)) {
					return jsonObject.getLong("updated_at");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Online, it first drains the pending queue so local edits reach the server before histories
	 * are fetched. It then replaces the local histories for content_id with the server's. Offline,
	 * it returns the local rows with no error.
	 */
	public void histories(final int content_id, final StampKit.StampListener listener) {
		if(Http.isConnected(this.getApplicationContext())) {
			this.queue(new StampListener() {
				public void onDone(Map<String, Object> result, Error error) {
					// A failed drain stops the fetch. The listener gets only the error and no
					// local histories.
					if(error != null) {
						listener.onDone(null, error);
					}
					else {
						apiWithToken("stamp_histories?content=" + content_id, "GET", null, current_uid, new StampKit.StampJSONListener() {
							public void onDone(JSONObject result, Error error) {
								if(error == null) {
									try {
										final StampStatus status = new StampStatus(result.getJSONObject("status"));
										// Codes 100 and 0 both count as a successful refresh. 100
										// clears the local rows, and 0 replaces them with the
										// returned list.
										if(status.getCode() == 100 || status.getCode() == 0) {
											JSONArray stamp_histories = new JSONArray(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("stamp_histories", "[]"));
											boolean isExist = false;

											for(int i = 0; i < stamp_histories.length(); i++) {
												JSONObject jsonObject = stamp_histories.getJSONObject(i);
												// The record for this content and uid gets the
												// current server time. If no record matches, one is
												// appended. The hasHistories overloads read this
												// time back.
												if(jsonObject.get("content_id").equals(content_id) && jsonObject.get("uid").equals(current_uid)) {
													jsonObject.put("updated_at", StampKit.serverDate);
													isExist = true;
												}
											}

											if(!isExist) {
												JSONObject jsonObject = new JSONObject();
												jsonObject.put("content_id", content_id);
												jsonObject.put("uid", current_uid);
												jsonObject.put("updated_at", StampKit.serverDate);
												stamp_histories.put(jsonObject);
											}

											SharedPreferences.Editor editor =PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
											editor.putString("stamp_histories", stamp_histories.toString());
											editor.commit();

											if(status.getCode() == 100) {
												// An empty array makes setLocalHistories delete the
												// rows and return an empty list.
												setLocalHistories(content_id, new JSONArray(), new StampListener() {
													public void onDone(Map<String, Object> result, Error error) {
														Map<String, Object> hashMap = new HashMap<String, Object>();
														hashMap.put("status", status);
														hashMap.put("histories", result == null ? null : result.get("histories"));

														if(listener != null) {
															listener.onDone(hashMap, error);
														}
													}
												});
											}
											else if(status.getCode() == 0) {
												JSONArray histories = result.getJSONArray("stamp_histories");
												JSONArray newHistories = new JSONArray();

												// Reads the server array from last to first. With 3
												// items, indexes 2, 1 and 0 are read, and
												// setLocalHistories then gives them created_at 0, 1
												// and 2. So the server's last item comes first in
												// localHistories.
												for(int i = 1; i <= histories.length(); i++) {
													JSONObject jsonObject = histories.getJSONObject(histories.length() - i);
													JSONObject newDictionary = new JSONObject();
													newDictionary.put("content_id", jsonObject.get("content_id"));
													newDictionary.put("group_id", jsonObject.get("group_id"));
													newDictionary.put("stamp_id", jsonObject.get("stamp_id"));
													// The nested image.id and image.original.url are
													// flattened into image_id and image_url.
													// setLocalHistories builds the nested shape again.
													newDictionary.put("image_id", jsonObject.getJSONObject("image").get("id"));
													newDictionary.put("image_url", jsonObject.getJSONObject("image").getJSONObject("original").get("url"));
													newDictionary.put("x", jsonObject.get("x"));
													newDictionary.put("y", jsonObject.get("y"));
													newDictionary.put("width", jsonObject.get("width"));
													newDictionary.put("height", jsonObject.get("height"));
													newDictionary.put("angle", jsonObject.get("angle"));

													// A stamped_at that fails to parse is stored as 0.
													long stamped_at = 0;
													try {
														stamped_at = StampKit.ISO8601DateFormatter.parse(jsonObject.getString("stamped_at")).getTime();
													} catch (ParseException e) {
														e.printStackTrace();
													}
													newDictionary.put("stamped_at", stamped_at);

													newHistories.put(newDictionary);
												}

												setLocalHistories(content_id, newHistories, new StampListener() {
													public void onDone(Map<String, Object> result, Error error) {
														Map<String, Object> hashMap = new HashMap<String, Object>();
														hashMap.put("status", status);
														hashMap.put("histories", result == null ? null : result.get("histories"));

														if(listener != null) {
															listener.onDone(hashMap, error);
														}
													}
												});
											}
										}
										else {
											// Any other status gives an Error with the code and
											// message, and the map holds only "status".
											error = new Error("histories code:" + status.getCode() + ";message:" + status.getMessage(), null);

											Map<String, Object> hashMap = new HashMap<String, Object>();
											hashMap.put("status", status);

											if(listener != null) {
												listener.onDone(hashMap, error);
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								else {
									// On an HTTP or auth error, the local rows are returned along
									// with the error.
									Map<String, Object> hashMap = new HashMap<String, Object>();
									hashMap.put("histories", localHistories(content_id));

									if(listener != null) {
										listener.onDone(hashMap, error);
									}
								}
							}
						});
					}
				}
			});
		}
		else {
			Map<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("histories", localHistories(content_id));
			if(listener != null) {
				listener.onDone(hashMap, null);
			}
		}
	}

	/**
	 * Replaces all StampStamped rows for content_id and the current uid with the given entries,
	 * downloads each entry's image one at a time, then passes the fresh local list to the
	 * listener.
	 */
	public void setLocalHistories(final int content_id, JSONArray histories, final StampKit.StampListener listener) {
		// A null array is treated as empty, so the rows are deleted and none are inserted.
		if(histories == null) {
			histories = new JSONArray();
		}

		// The delete and inserts share one transaction. An entry that throws JSONException is
		// skipped, and the rest still commit.
		StampKit.dbHelper.beginTransaction();
		StampKit.dbHelper.delete(StampStamped.class, "content_id == ? AND uid == ?", new String[] {String.valueOf(content_id), String.valueOf(current_uid)});

		final List<JSONObject> images = new ArrayList<JSONObject>();

		for(int i = 0; i < histories.length(); i++) {
			try {
				JSONObject jsonObject = histories.getJSONObject(i);
				JSONObject newJsonObject = new JSONObject();

				newJsonObject.put("content_id", jsonObject.get("content_id"));
				newJsonObject.put("group_id", jsonObject.get("group_id"));
				newJsonObject.put("stamp_id", jsonObject.get("stamp_id"));

				JSONObject newImage = new JSONObject();
				newImage.put("id", jsonObject.get("image_id"));

				JSONObject newOriginal = new JSONObject();
				newOriginal.put("url", jsonObject.get("image_url"));

				newImage.put("original", newOriginal);
				newJsonObject.put("image", newImage);

				newJsonObject.put("x", jsonObject.get("x"));
				newJsonObject.put("y", jsonObject.get("y"));
				newJsonObject.put("width", jsonObject.get("width"));
				newJsonObject.put("height", jsonObject.get("height"));
				newJsonObject.put("angle", jsonObject.get("angle"));
				// stamped_at arrives as epoch milliseconds and is turned back into the server's
				// ISO text before StampStamped reads it.
				newJsonObject.put("stamped_at", StampKit.ISO8601DateFormatter.format(jsonObject.getLong("stamped_at")));
				// The array position becomes created_at in the JSON and in the ContentValues, and
				// localHistories sorts on it.
				newJsonObject.put("created_at", i);

				StampStamped history = new StampStamped(newJsonObject, this.current_uid);

				ContentValues contentValues = history.createContentValues();
				contentValues.put("created_at", i);
				StampKit.dbHelper.insert(StampStamped.class, contentValues);
				images.add(newJsonObject.getJSONObject("image"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		StampKit.dbHelper.setTransactionSuccessful();
		StampKit.dbHelper.endTransaction();

		// images() reads the element at size minus 1, so it is called only when there is at least
		// one image.
		if(images.size() > 0) {
			this.images(images, images.size(), new StampKit.StampJSONListener() {
				public void onDone(JSONObject result, Error error) {
					if(error != null) {
						if(listener != null) {
							listener.onDone(null, error);
						}
					}
					else {
						Map<String, Object> hashMap = new HashMap<String, Object>();
						// After the last image succeeds, the rows are read again from the database
						// instead of from the input array.
						hashMap.put("histories", localHistories(content_id));

						if(listener != null) {
							listener.onDone(hashMap, null);
						}
					}
				}
			});
		}
		else {
			Map<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("histories", localHistories(content_id));
			if(listener != null) {
				listener.onDone(hashMap, null);
			}
		}
	}

	public List<StampGroup> localGroups(int content_id) {
		// Ordered by _id, which follows the order in which groups() inserted the rows.
		List<StampGroup> list = StampKit.dbHelper.select(StampGroup.class, "content_id == ?", new String[] {String.valueOf(content_id)}, "_id ASC", null);
		return list;
	}

	/**
	 * Requests the images one after another from the end of the list: _index is the count still
	 * left, and it is at least 1. With 3 images the order is 2, 1, 0. The first error stops the
	 * chain; index 0 finishing reports success.
	 */
	private void images(final List<JSONObject> images, final int _index, final StampKit.StampJSONListener listener) {
		final int index = _index - 1;
		JSONObject image = images.get(index);

		StampImage.request(image, new StampKit.StampJSONListener() {
			public void onDone(JSONObject result, Error error) {
				if(error != null) {
					if(listener != null) {
						listener.onDone(null, error);
					}
				}
				else {
					if(index == 0) {
						if(listener != null) {
							listener.onDone(null, null);
						}
					}
					else {
						images(images, index, listener);
					}
				}
			}
		});
	}


	public void groups(final int content_id, final StampKit.StampListener listener) {
		if(Http.isConnected(this.getApplicationContext())) {
			// The queue drain runs before the fetch, but its result and error are ignored here,
			// unlike in histories.
			this.queue(new StampListener() {
				public void onDone(Map<String, Object> result, Error error) {
					Bundle bundle = new Bundle();
					// Sent as the param content, so api adds it as a request parameter.
					bundle.putInt("content", content_id);
					apiWithToken("stamps", "GET", bundle, current_uid, new StampKit.StampJSONListener() {
						public void onDone(JSONObject result, Error error) {
							if(error == null) {
								try {
									final StampStatus status = new StampStatus(result.getJSONObject("status"));
									// Codes 100 and 0 update this content's refresh record in
									// stamp_groups with the server time, then delete the stored
									// groups for the content inside a transaction.
									if(status.getCode() == 100 || status.getCode() == 0) {
										JSONArray stamp_groups = new JSONArray(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("stamp_groups", "[]"));
										boolean isExist = false;

										for(int i = 0; i < stamp_groups.length(); i++) {
											JSONObject jsonObject = stamp_groups.getJSONObject(i);
											if(jsonObject.get("content_id").equals(content_id) && jsonObject.get("uid").equals(current_uid)) {
												jsonObject.put("updated_at", StampKit.serverDate);
												isExist = true;
											}
										}

										if(!isExist) {
											JSONObject jsonObject = new JSONObject();
											jsonObject.put("content_id", content_id);
											jsonObject.put("uid", current_uid);
											jsonObject.put("updated_at", StampKit.serverDate);
											stamp_groups.put(jsonObject);
										}

										SharedPreferences.Editor editor =PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
										editor.putString("stamp_groups", stamp_groups.toString());
										editor.commit();

										StampKit.dbHelper.beginTransaction();
										StampKit.dbHelper.delete(StampGroup.class, "content_id == ?", new String[] {String.valueOf(content_id)});

										// Status 100 leaves the content with no groups and returns
										// only the status.
										if(status.getCode() == 100) {
											Map<String, Object> hashMap = new HashMap<String, Object>();
											hashMap.put("status", status);

											if(listener != null) {
												listener.onDone(hashMap, error);
											}
										}
										else if(status.getCode() == 0) {
											JSONArray groups = result.getJSONArray("stamp_groups");
											final List<JSONObject> images = new ArrayList<JSONObject>();
											for(int i = 0; i < groups.length(); i++) {
												try {
													final JSONObject jsonObject = groups.getJSONObject(i);

													// Each group row is inserted, and updateStamps is
													// called for it. The image of every stamp in every
													// group is collected for download.
													StampGroup group = new StampGroup(jsonObject, content_id);

													ContentValues contentValues = group.createContentValues();
													StampKit.dbHelper.insert(StampGroup.class, contentValues);
													group.updateStamps();

													JSONArray jsonStamps = jsonObject.getJSONArray("stamps");
													for(int j = 0; j < jsonStamps.length(); j++) {
														JSONObject jsonStamp = jsonStamps.getJSONObject(j);
														images.add(jsonStamp.getJSONObject("image"));
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

											// The listener gets the groups only after all
											// collected images have been requested one by one. An
											// image error returns just the error.
											if(images.size() > 0) {
												images(images, images.size(), new StampKit.StampJSONListener() {
													public void onDone(JSONObject result, Error error) {
														if(error != null) {
															if(listener != null) {
																listener.onDone(null, error);
															}
														}
														else {
															Map<String, Object> hashMap = new HashMap<String, Object>();
															hashMap.put("status", status);
															hashMap.put("groups", localGroups(content_id));

															if(listener != null) {
																listener.onDone(hashMap, error);
															}
														}
													}
												});
											}
											else {
												final Map<String, Object> hashMap = new HashMap<String, Object>();
												hashMap.put("status", status);
												hashMap.put("groups", localGroups(content_id));

												if(listener != null) {
													listener.onDone(hashMap, error);
												}
											}
										}

										// The transaction is marked successful after the branches.
										// In the image branch this runs right after the downloads
										// start, not after they finish.
										StampKit.dbHelper.setTransactionSuccessful();
										StampKit.dbHelper.endTransaction();
									}
									else {
										// Any other status gives an Error with the code and
										// message.
										error = new Error("groups code:" + status.getCode() + ";message:" + status.getMessage());

										Map<String, Object> hashMap = new HashMap<String, Object>();
										hashMap.put("status", status);

										if(listener != null) {
											listener.onDone(hashMap, error);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							else {
								// On an HTTP or auth error, the stored groups are returned along
								// with the error.
								Map<String, Object> hashMap = new HashMap<String, Object>();
								hashMap.put("groups", localGroups(content_id));
								if(listener != null) {
									listener.onDone(hashMap, error);
								}
							}
						}
					});
				}
			});
		}
		else {
			// Offline, the stored groups are returned with no error.
			Map<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("groups", localGroups(content_id));
			if(listener != null) {
				listener.onDone(hashMap, null);
			}
		}
	}

	/**
	 * Queues an upload of one history and saves it locally at once. It returns the current local
	 * list without waiting for the upload.
	 */
	public List<StampStamped> addLocalHistory(JSONObject stampedParams, String image){
		//アップロード
		try {
			if(this.SERVER_HOST != "") {
				JSONObject queueParams = new JSONObject();
				queueParams.put("api", "stamp_histories");
				queueParams.put("method", "POST");
				Bundle bundle = new Bundle();
				// The body holds a single key whose value is the text of a one-element JSON array,
				// such as "[{...}]". queues() sends it back as a string param.
				bundle.putString("stamp_histories", "[" + stampedParams.toString() + "]");

				final JSONObject bodyJson = new JSONObject();
				for (String key : bundle.keySet()) {
					bodyJson.put(key, bundle.get(key));
				}
				queueParams.put("body", bodyJson.toString());
				// The queue row keeps the uid at the time of queuing, and queues() fetches the
				// token for that uid.
				queueParams.put("uid", current_uid);

				StampQueue stampQueue = new StampQueue(queueParams);
				StampKit.dbHelper.upsert(StampQueue.class, "_id == ?", new String[] {String.valueOf(stampQueue.get_id())}, stampQueue.createContentValues());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//ローカルに保存
		try {
			// image must be JSON object text. created_at is copied from the caller's "index"
			// value, which sets the row's place in localHistories.
			stampedParams.put("image", new JSONObject(image));
			stampedParams.put("created_at", stampedParams.get("index"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StampStamped stamped = new StampStamped(stampedParams, this.current_uid);
		ContentValues contentValues = stamped.createContentValues();
		// The upsert key is content, group, stamp and uid, so each stamp has at most one local row
		// per uid.
		StampKit.dbHelper.upsert(StampStamped.class, "content_id = ? AND group_id = ? AND stamp_id = ? AND uid = ?", new String[] {String.valueOf(stamped.getContent_id()), String.valueOf(stamped.getGroup_id()), String.valueOf(stamped.getStamp_id()), String.valueOf(this.current_uid)}, contentValues);

		List<StampStamped> list = this.localHistories(stamped.getContent_id());
		// Starts a drain with a listener that does nothing. Upload results are not reported to the
		// caller.
		this.queue(new StampListener() {
			public void onDone(Map<String, Object> result, Error error) {
			}
		});
		return list;
	}

	/**
	 * Queues a destroy request for one history, deletes the matching local row and returns the
	 * remaining local list. This is queued even when SERVER_HOST is empty.
	 */
	public List<StampStamped> removeLocalHistory(int content_id, int group_id, int stamp_id, String stamped_at){
		try {
			JSONObject jsonQueue = new JSONObject();
			jsonQueue.put("api", "stamp_history/destroy");
			jsonQueue.put("method", "POST");
			Bundle bundle = new Bundle();
			bundle.putInt("content_id", content_id);
			bundle.putInt("group_id", group_id);
			bundle.putInt("stamp_id", stamp_id);
			bundle.putString("stamped_at", stamped_at);
			final JSONObject bodyJson = new JSONObject();
			for (String key : bundle.keySet()) {
				bodyJson.put(key, bundle.get(key));
			}
			jsonQueue.put("body", bodyJson.toString());
			jsonQueue.put("uid", current_uid);
			StampQueue stampQueue = new StampQueue(jsonQueue);
			StampKit.dbHelper.upsert(StampQueue.class, "_id == ?", new String[] {String.valueOf(stampQueue.get_id())}, stampQueue.createContentValues());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The local delete matches on content, group, stamp and stamped_at text only, not on uid.
		StampKit.dbHelper.delete(StampStamped.class, "content_id=? AND group_id=? AND stamp_id=? AND stamped_at=?", new String[] {String.valueOf(content_id), String.valueOf(group_id), String.valueOf(stamp_id), String.valueOf(stamped_at)});

		List<StampStamped> histories = this.localHistories(content_id);

		this.queue(new StampListener() {
			public void onDone(Map<String, Object> result, Error error) {
			}
		});

		return histories;
	}

	/**
	 * isQueue is true while a drain started by callBackQueue is running. queues holds the
	 * listeners of callers waiting for their own drain.
	 */
	boolean isQueue = false;
	List<StampListener> queues = new ArrayList<StampListener>();
	/**
	 * Each call adds one listener. That listener runs after a drain that starts after every
	 * earlier waiting listener has been served.
	 */
	public void queue(final StampListener listener) {
		this.queues.add(listener);
		this.callBackQueue();
	}
	private void callBackQueue(){
		// While a drain is running, the new listener waits in the list. The running drain's
		// callback starts the next drain.
		if(this.isQueue) {
			return;
		}

		// The oldest waiting listener is taken first, so callers are served in call order.
		final StampListener listener = this.queues.get(0);
		this.queues.remove(0);
		this.isQueue = true;
		this.queues(new StampListener() {
			public void onDone(Map<String, Object> result, Error error) {
				listener.onDone(result, error);

				// The flag is cleared after the caller's listener runs. If more listeners are
				// waiting, a new drain starts and picks up any rows added in the meantime.
				isQueue = false;
				if(queues.size() > 0) {
					callBackQueue();
				}
			}
		});

	}
	/**
	 * Sends pending StampQueue rows oldest first, one request at a time, and calls listener when
	 * the table is empty, a request fails or a row is rejected. Offline it reports (null, null) at
	 * once and leaves the rows.
	 */
	private void queues(final StampListener listener) {
		if(Http.isConnected(this.getApplicationContext())) {
			List<StampQueue> list = StampKit.dbHelper.select(StampQueue.class, null, null, "_id ASC", null);
			if(list.size() == 0) {
				listener.onDone(null, null);
				return;
			}

			final StampQueue queue = list.get(0);
			final String api = queue.getApi();
			final String method = queue.getMethod();
			final String body = queue.getBody();
			final String uid = queue.getUid();
			final int _id = queue.get_id();

			Bundle bundle = new Bundle();
			try {
				// Each body value is read with getString, so numbers come back as text. content_id
				// 5 is sent as "5".
				JSONObject json = new JSONObject(body);
				Iterator<String> iter = json.keys();
				while(iter.hasNext()){
					String key = iter.next();
					String value = json.getString(key);
					bundle.putString(key, value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The request uses the row's stored uid, not current_uid, for its token.
			this.apiWithToken(api, method, bundle, uid, new StampKit.StampJSONListener() {
				public void onDone(JSONObject result, Error error) {
					if(error == null) {
						// The send count is increased and saved once the server answers, before
						// the status is checked. An HTTP error leaves the row and its count
						// unchanged.
						int send_count = queue.getSend_count() + 1;
						queue.setSend_count(send_count);
						StampKit.dbHelper.upsert(StampQueue.class, "_id == ?", new String[] {String.valueOf(queue.get_id())}, queue.createContentValues());

						Map<String, Object> hashMap = null;
						try {
							hashMap = new HashMap<String, Object>();
							StampStatus status = new StampStatus((JSONObject)result.get("status"));
							hashMap.put("status", status);

							// Status 0 and status 100 both remove the row, and draining goes on
							// with the next row.
							if(status.getCode() == 0) {
								StampQueue.delete(_id);
							}
							else if(status.getCode() == 100) {
								StampQueue.delete(_id);
							}
							else {
								// A rejected row stops the drain, so rows queued after it wait for
								// a later drain. For example, a fifth rejection takes send_count
								// from 4 to 5 and the row is deleted.
								error = new Error("api:" + api + ";code:" + status.getCode() + ";message:" + status.getMessage(), null);

								if(send_count >= queueTryCount) {//送信エラーが指定回数を超えた場合、そのキューは破棄する
									StampQueue.delete(_id);
								}

								if(listener != null) {
									listener.onDone(hashMap, error);
								}
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// When no rows are left, the last status map is reported. Otherwise the
						// next oldest row is sent with the same listener.
						if(StampKit.dbHelper.count(StampQueue.class, null, null) == 0) {
							if(listener != null) {
								listener.onDone(hashMap, null);
							}
						}
						else {
							queues(listener);
						}
					}
					else {
						if(listener != null) {
							listener.onDone(null, error);
						}
					}
				}
			});
		}
		else {
			if(listener != null) {
				listener.onDone(null, null);
			}
		}
	}

	/**
	 * Result keys depend on the caller: content uses status and content, groups uses status and
	 * groups, histories uses status and histories. The error is null on success.
	 */
	public interface StampListener {
		void onDone(Map<String, Object> result, Error error);
	}

	/**
	 * Receives the parsed response body, or an Error when the HTTP call or its parsing failed.
	 */
	protected interface StampJSONListener {
		void onDone(JSONObject result, Error error);
	}

	/**
	 * Set in init from Http.getInstance. In this class it is used only to turn debug output on.
	 */
	private Http httpObject;

	protected Context getContext() {
		return this.getApplicationContext();
	}
}

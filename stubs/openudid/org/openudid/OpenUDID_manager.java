/*
 * Stand-in for the OpenUDID device-id library, which no package registry serves. Written from its
 * callers in StampKit: sync(context) makes an id once per install and keeps it in the app's
 * preferences; isInitialized() and getOpenUDID() answer from it.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {
	private static String openUDID = null;

	public static void sync(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		String id = preferences.getString("openudid", null);
		if(id == null) {
			id = Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE);
			preferences.edit().putString("openudid", id).commit();
		}
		openUDID = id;
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}

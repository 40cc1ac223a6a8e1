/*
 * Each getter asks the PackageManager afresh for the application's meta-data. When the package
 * lookup fails or the manifest declares none, an empty Bundle is used, so a missing key reads as
 * null, 0 or false.
 */
package co.zenletor.libraries;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data.
 */
public class MetaData {
	private static Bundle getMetaData(Context context) {
		try {
			Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if(bundle != null) {
				return bundle;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return new Bundle();
	}

	public static String getMetaString(Context context, String key) {
		return getMetaData(context).getString(key);
	}

	public static float getMetaFloat(Context context, String key) {
		return getMetaData(context).getFloat(key);
	}

	public static boolean getMetaBoolean(Context context, String key) {
		return getMetaData(context).getBoolean(key);
	}
}

package com.dalmelia.falle.full;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in SharedPreferences, so they outlive a restart of the app.
 */
public class Settings {
	private static SharedPreferences prefs = null;

	public static void init(Context context) {
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** Returns the saved value, or null if none was saved. */
	public static String get(String key) {
		return prefs.getString(key, null);
	}

	public static void set(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}
}

package com.gardefen.shop.util;

import android.content.Context;
import android.content.SharedPreferences;

/** String settings kept in the app's shared preferences file "gardefen_shop". */
public class PreferenceUtil {
	public static final String NAME = "gardefen_shop";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** The stored value, or null when none is stored. */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}
}

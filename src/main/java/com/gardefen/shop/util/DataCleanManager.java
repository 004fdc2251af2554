package com.gardefen.shop.util;

import android.content.Context;

import java.io.File;

/** Empties the app's cache folders. */
public class DataCleanManager {

	/** Deletes everything in the internal cache folder. */
	public static void cleanInternalCache(Context context) {
		clean(context.getCacheDir());
	}

	/** Deletes everything in the external cache folder, if there is one. */
	public static void cleanExternalCache(Context context) {
		clean(context.getExternalCacheDir());
	}

	private static void clean(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			clean(child);
			child.delete();
		}
	}
}

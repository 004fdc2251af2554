package com.gardefen.shop.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/** File checks and content URIs for sharing files with other apps. */
public class FileUtil {

	public static boolean isFileExist(String path) {
		return path != null && new File(path).isFile();
	}

	/** A content URI from the given FileProvider authority on API 24 and later, a file URI before. */
	public static Uri getUri(Context context, String authority, File file) {
		if (Build.VERSION.SDK_INT >= 24) {
			return FileProvider.getUriForFile(context, authority, file);
		}
		return Uri.fromFile(file);
	}
}

package com.gardefen.shop.util;

import android.content.Context;
import android.os.Environment;

import com.gardefen.platform.base.BaseApplication;

import java.io.File;

/** Preference keys, the app token sent with account requests, and where downloads are kept. */
public class Constant {
	/** Preference: the book shelf, as JSON. */
	public static final String BOOKSHELF_KEY = "BOOKSHELF_KEY";
	/** Preference: the shopping cart, as JSON. */
	public static final String SHOPCAR_KEY = "SHOPCAR_KEY";
	/** Preference: reading sessions not yet sent. */
	public static final String STUDYLOG_KEY = "STUDYLOG_KEY";
	/** Preference: listening sessions not yet sent. */
	public static final String STUDYLOG_LISTEN_KEY = "STUDYLOG_LISTEN_KEY";
	/** Preference: study time kept per day. */
	public static final String STUDY_TIME_KEY = "STUDY_TIME_KEY";
	/** Preference: "0" once the app has been opened before. */
	public static final String FIRST_INSTALL_APP = "FIRST_INSTALL_APP";
	/** Preference: publication date of the newest book already shown. */
	public static final String NEW_BOOK_DATE = "NEW_BOOK_DATE";
	/** Sent as "token" with check-code, register, mobile and photo requests. */
	public static final String TOKEN = "gardefen_app";

	/**
	 * The folder for downloaded books and files, made if missing: "books" under the app's external
	 * files folder (its internal files folder when there is no external one).
	 */
	public static String getSavePath() {
		Context context = BaseApplication.getContextObject();
		File root = null;
		if (context != null) {
			root = context.getExternalFilesDir(null);
			if (root == null) {
				root = context.getFilesDir();
			}
		} else {
			root = new File(Environment.getExternalStorageDirectory(), "gardefen");
		}
		File dir = new File(root, "books");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}

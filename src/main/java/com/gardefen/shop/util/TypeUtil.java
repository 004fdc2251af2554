package com.gardefen.shop.util;

import java.util.Locale;

/**
 * Sorts files by extension into the kinds the download services open: 1 books and documents, 2 mp3,
 * 3 wav/amr/wma, 4 video, 5 apk, 6 other audio, 0 anything else.
 */
public class TypeUtil {
	public static int getTypeBasePath(String path) {
		String s = StringUtil.getSuffix(path).toLowerCase(Locale.US);
		if (in(s, "epub", "txt", "fb2", "mobi", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx")) {
			return 1;
		}
		if (s.equals("mp3")) {
			return 2;
		}
		if (in(s, "wav", "amr", "wma")) {
			return 3;
		}
		if (in(s, "mp4", "3gp", "avi", "mkv", "mov", "flv", "rmvb", "wmv")) {
			return 4;
		}
		if (s.equals("apk")) {
			return 5;
		}
		if (in(s, "m4a", "aac", "ogg", "flac")) {
			return 6;
		}
		return 0;
	}

	private static boolean in(String s, String... names) {
		for (String name : names) {
			if (name.equals(s)) {
				return true;
			}
		}
		return false;
	}
}

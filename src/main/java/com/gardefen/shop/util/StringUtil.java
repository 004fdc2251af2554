package com.gardefen.shop.util;

import com.gardefen.platform.utils.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/** Small string helpers for prices and download addresses. */
public class StringUtil {

	/** Two decimals, for example 12.5 gives "12.50". */
	public static String formatDouble(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	/** The extension of a file path or URL, without the dot and any query: "a/b.epub?x=1" gives "epub". */
	public static String getSuffix(String path) {
		if (path == null) {
			return "";
		}
		int end = path.length();
		for (char c : new char[] {'?', '#'}) {
			int i = path.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		String name = path.substring(path.lastIndexOf('/', end - 1) + 1, end);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * A download URL ready to open: shop hosts go through HttpUtil.resolve, and spaces and
	 * non-ASCII characters are percent-encoded as UTF-8 (the rest is kept as it is).
	 */
	public static String encode(String url) {
		String resolved = HttpUtil.resolve(url);
		if (resolved == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resolved.length(); i++) {
			char c = resolved.charAt(i);
			if (c > 0x20 && c < 0x7f) {
				sb.append(c);
			} else if (c == ' ') {
				sb.append("%20");
			} else {
				int end = i + 1;
				if (Character.isHighSurrogate(c) && end < resolved.length()) {
					end++;
				}
				try {
					sb.append(URLEncoder.encode(resolved.substring(i, end), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					sb.append(resolved, i, end);
				}
				i = end - 1;
			}
		}
		return sb.toString();
	}
}

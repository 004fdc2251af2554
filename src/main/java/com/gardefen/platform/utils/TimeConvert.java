package com.gardefen.platform.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date arithmetic on "yyyy-MM-dd" strings (anything after the date part is ignored). */
public class TimeConvert {

	/**
	 * Whole days from start to end; a null start means today. For example "2024-01-01" to
	 * "2024-01-31" gives 30. Unreadable dates give 0.
	 */
	public static int getDayGapCount(String start, String end) {
		if (end == null) {
			return 0;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			Date from = format.parse(start == null ? format.format(new Date()) : start);
			Date to = format.parse(end);
			long days = Math.round((to.getTime() - from.getTime()) / 86400000.0);
			return (int) days;
		} catch (ParseException e) {
			return 0;
		}
	}
}

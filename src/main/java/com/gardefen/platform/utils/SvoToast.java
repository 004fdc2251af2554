package com.gardefen.platform.utils;

import android.content.Context;
import android.widget.Toast;

/** Short messages for the user. */
public class SvoToast {

	/** Shows text; seconds of 3 or more give a long toast, less a short one. */
	public static void showHint(Context context, String text, int seconds) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, text, seconds >= 3 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}

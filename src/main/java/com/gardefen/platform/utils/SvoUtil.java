package com.gardefen.platform.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/** Facts about the installed app. */
public class SvoUtil {

	/** The app's versionCode, or 0 when it cannot be read. */
	@SuppressWarnings("deprecation")
	public static int getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}

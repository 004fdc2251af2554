// Stand-in for the MobSDK entry point of the ShareSDK sign-in and sharing service (not served by
// any registry): remembers the application context.
package com.mob;

import android.content.Context;

public class MobSDK {
	private static Context context;

	private MobSDK() {
	}

	public static void init(Context ctx) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public static Context getContext() {
		return context;
	}
}

package com.gardefen.platform.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.gardefen.platform.utils.PicUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: gives the app-wide context, keeps the activities that register themselves so
 * they can all be closed together, and sets up the image loader at start.
 */
public class BaseApplication extends Application {
	private static BaseApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static BaseApplication getInstance() {
		return instance;
	}

	/** The application context, for code that has no other. */
	public static Context getContextObject() {
		return instance == null ? null : instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		PicUtil.init(this);
	}

	public void addActivity(Activity activity) {
		if (activity != null && !activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** Drops the activity from the list and closes it if it is still open. */
	public void finishActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		activities.remove(activity);
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/** Closes every registered activity. */
	public void exit() {
		List<Activity> open = new ArrayList<Activity>(activities);
		activities.clear();
		for (Activity activity : open) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}

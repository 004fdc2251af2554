package com.gardefen.shop.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps screens of a flow (login, cart, checkout) by name so that a later step can close them.
 */
public class ExitApplication {

	private static final ExitApplication INSTANCE = new ExitApplication();

	private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();

	private ExitApplication() {
	}

	public static ExitApplication getInstance() {
		return INSTANCE;
	}

	/** Registers a screen under a name; a screen registered earlier under that name is replaced. */
	public synchronized void addActivity(String name, Activity activity) {
		activities.put(name, activity);
	}

	/** Closes the screen registered under that name, if any, and forgets it. */
	public synchronized void remove(String name) {
		Activity activity = activities.remove(name);
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}

	/** Closes every registered screen and forgets them all. */
	public synchronized void remove() {
		List<Activity> list = new ArrayList<Activity>(activities.values());
		activities.clear();
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}

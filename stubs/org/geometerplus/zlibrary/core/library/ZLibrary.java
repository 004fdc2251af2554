// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.core.library;

import android.app.Activity;
import android.view.WindowManager;

/** Screen brightness of the reader's window, in percent. */
public final class ZLibrary {
	private static final ZLibrary ourInstance = new ZLibrary();

	private Activity myActivity;
	private int myBrightness = -1;

	public static ZLibrary Instance() {
		return ourInstance;
	}

	/** The window whose brightness is set; null when the reader closes. */
	public void setActivity(Activity activity) {
		myActivity = activity;
	}

	/** The level last set, else the window's own, else 50. */
	public int getScreenBrightness() {
		if (myBrightness >= 0) {
			return myBrightness;
		}
		Activity activity = myActivity;
		if (activity != null && activity.getWindow().getAttributes().screenBrightness >= 0) {
			return (int) (activity.getWindow().getAttributes().screenBrightness * 100);
		}
		return 50;
	}

	/** 0-100; the window is never made darker than 5% so the screen stays readable. */
	public void setScreenBrightness(int percent) {
		myBrightness = Math.max(0, Math.min(100, percent));
		final Activity activity = myActivity;
		if (activity == null) {
			return;
		}
		final float level = Math.max(myBrightness, 5) / 100f;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
				attrs.screenBrightness = level;
				activity.getWindow().setAttributes(attrs);
			}
		});
	}
}

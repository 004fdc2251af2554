// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.android.fbreader;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/** A hidden layer added to the reader's root view; a panel shows its views in it. */
public class PopupWindow extends FrameLayout {
	/** Where the window lies; the stand-in draws full-screen windows only. */
	public enum Location { FullScreen }

	private final FBReader myActivity;

	/** A modal window takes every tap that falls on it, so none reaches the text below. */
	public PopupWindow(FBReader activity, RelativeLayout root, Location location, boolean modal) {
		super(activity);
		myActivity = activity;
		setVisibility(GONE);
		setClickable(modal);
		root.addView(this, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public FBReader getActivity() {
		return myActivity;
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}

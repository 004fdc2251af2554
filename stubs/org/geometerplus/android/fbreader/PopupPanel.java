// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.android.fbreader;

import android.widget.RelativeLayout;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;

/** A reader panel drawn in a PopupWindow over the text; FBReader asks it to build its window. */
public abstract class PopupPanel extends ZLApplication.PopupPanel {
	protected PopupWindow myWindow;

	protected PopupPanel(FBReaderApp application) {
		super(application);
	}

	protected final FBReaderApp getReader() {
		return (FBReaderApp) Application;
	}

	/** Puts the window above the text and any other view of the reader. */
	protected final void initPosition() {
		if (myWindow != null) {
			myWindow.bringToFront();
		}
	}

	@Override
	protected void show_() {
		if (myWindow != null) {
			myWindow.show();
		}
	}

	@Override
	protected void hide_() {
		if (myWindow != null) {
			myWindow.hide();
		}
	}

	/** Builds the panel's window in root; called each time the activity resumes. */
	public abstract void createControlPanel(FBReader activity, RelativeLayout root);
}

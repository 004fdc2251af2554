// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.core.application;

import java.util.HashMap;

/** The one running reader application: runs named actions and shows one popup panel at a time. */
public abstract class ZLApplication {
	private static ZLApplication ourInstance;

	private final HashMap<String, PopupPanel> myPopups = new HashMap<String, PopupPanel>();
	private PopupPanel myActivePopup;

	public static ZLApplication Instance() {
		return ourInstance;
	}

	protected ZLApplication() {
		ourInstance = this;
	}

	public abstract void runAction(String actionId);

	public final PopupPanel getPopupById(String id) {
		return myPopups.get(id);
	}

	public final PopupPanel getActivePopup() {
		return myActivePopup;
	}

	public final void showPopup(String id) {
		PopupPanel popup = myPopups.get(id);
		if (popup == null) {
			return;
		}
		if (popup != myActivePopup) {
			hideActivePopup();
		}
		myActivePopup = popup;
		popup.show_();
	}

	public final void hideActivePopup() {
		if (myActivePopup != null) {
			myActivePopup.hide_();
			myActivePopup = null;
		}
	}

	/** Called after the text view has been drawn again, so the shown popup can follow the position. */
	public final void onRepaint() {
		if (myActivePopup != null) {
			myActivePopup.update();
		}
	}

	/** A panel registered with the application under its id. */
	public static abstract class PopupPanel {
		protected final ZLApplication Application;

		protected PopupPanel(ZLApplication application) {
			Application = application;
			application.myPopups.put(getId(), this);
		}

		public abstract String getId();

		protected abstract void update();

		protected abstract void show_();

		protected abstract void hide_();
	}
}

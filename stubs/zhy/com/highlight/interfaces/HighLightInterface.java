// Stand-in for the guide-overlay library's interface (not served by any registry): what a guide
// overlay does, and the callbacks its users give it.
package zhy.com.highlight.interfaces;

public interface HighLightInterface {

	/** Called once the activity's content has been laid out, so target views have their places. */
	interface OnLayoutCallback {
		void onLayouted();
	}

	/** Called when the user taps the overlay. */
	interface OnClickCallback {
		void onClick();
	}

	HighLightInterface show();

	HighLightInterface next();

	void remove();
}

// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.core.view;

/** Base of the views; names the page turns a view widget can animate. */
public abstract class ZLView {
	public enum PageIndex { previous, next }

	/** The way the new page slides in. */
	public enum Direction { leftToRight, rightToLeft }
}

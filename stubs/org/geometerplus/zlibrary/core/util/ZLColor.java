// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.core.util;

/** An RGB colour with components 0-255. */
public final class ZLColor {
	public final int Red;
	public final int Green;
	public final int Blue;

	public ZLColor(int red, int green, int blue) {
		Red = red;
		Green = green;
		Blue = blue;
	}
}

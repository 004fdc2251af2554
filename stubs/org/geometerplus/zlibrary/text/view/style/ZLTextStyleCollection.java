// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.ZLIntegerOption;

/** Text styles; the stand-in has one base style whose font size the reader's menu changes. */
public final class ZLTextStyleCollection {
	private static final ZLTextStyleCollection ourInstance = new ZLTextStyleCollection();
	private final BaseStyle myBaseStyle = new BaseStyle();

	public static ZLTextStyleCollection Instance() {
		return ourInstance;
	}

	public BaseStyle getBaseStyle() {
		return myBaseStyle;
	}

	public static final class BaseStyle {
		/** Font size in the engine's units (the menu keeps it between 42 and 78); the view shows it as value/3 sp. */
		public final ZLIntegerOption FontSizeOption = new ZLIntegerOption("Style.Base.FontSize", 50);
	}
}

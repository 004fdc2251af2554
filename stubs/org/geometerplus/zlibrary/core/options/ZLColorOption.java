// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.core.options;

import org.geometerplus.zlibrary.core.sqliteconfig.ZLSQLiteConfig;
import org.geometerplus.zlibrary.core.util.ZLColor;

/** A colour setting kept in ZLSQLiteConfig as "red,green,blue". Never returns null. */
public final class ZLColorOption {
	private final String myName;
	private final ZLColor myDefault;

	public ZLColorOption(String name, ZLColor defaultValue) {
		myName = name;
		myDefault = defaultValue;
	}

	public ZLColor getValue() {
		String value = ZLSQLiteConfig.getValue(myName, null);
		if (value != null) {
			String[] parts = value.split(",");
			try {
				return new ZLColor(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			} catch (RuntimeException e) {
				// A malformed value falls back to the default.
			}
		}
		return myDefault;
	}

	public void setValue(ZLColor color) {
		ZLSQLiteConfig.setValue(myName, color.Red + "," + color.Green + "," + color.Blue);
	}
}

// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.core.options;

import org.geometerplus.zlibrary.core.sqliteconfig.ZLSQLiteConfig;

/** An integer setting kept in ZLSQLiteConfig. */
public final class ZLIntegerOption {
	private final String myName;
	private final int myDefault;

	public ZLIntegerOption(String name, int defaultValue) {
		myName = name;
		myDefault = defaultValue;
	}

	public int getValue() {
		try {
			return Integer.parseInt(ZLSQLiteConfig.getValue(myName, String.valueOf(myDefault)));
		} catch (NumberFormatException e) {
			return myDefault;
		}
	}

	public void setValue(int value) {
		ZLSQLiteConfig.setValue(myName, String.valueOf(value));
	}
}

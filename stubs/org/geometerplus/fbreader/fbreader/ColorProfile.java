// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.fbreader.fbreader;

import java.util.HashMap;

import org.geometerplus.zlibrary.core.options.ZLColorOption;
import org.geometerplus.zlibrary.core.util.ZLColor;

/** Colours of a named profile: "defaultLight" (day) or "defaultDark" (night). */
public final class ColorProfile {
	public static final String DAY = "defaultLight";
	public static final String NIGHT = "defaultDark";

	private static final HashMap<String, ColorProfile> ourProfiles = new HashMap<String, ColorProfile>();

	public final ZLColorOption BackgroundOption;

	private ColorProfile(String name) {
		BackgroundOption = new ZLColorOption("Colors." + name + ".Background",
			NIGHT.equals(name) ? new ZLColor(0, 0, 0) : new ZLColor(246, 245, 241));
	}

	public static synchronized ColorProfile get(String name) {
		ColorProfile profile = ourProfiles.get(name);
		if (profile == null) {
			profile = new ColorProfile(name);
			ourProfiles.put(name, profile);
		}
		return profile;
	}
}

// Stand-in for the speech engine SDK (not served by any registry): the app registers its setup
// string ("appid=...") here; nothing reads it back.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}

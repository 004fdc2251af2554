package com.gardefen.shop.common;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Limits a text to a length in units where a character outside ASCII (such as a Chinese
 * character) counts 2 and any other counts 1. Input past the limit is cut and the message shown;
 * the tip view shows "used/limit" in whole wide characters (units / 2, rounded up).
 */
public class EditTextLengthFilter implements InputFilter {

	private final Context context;
	private final int maxUnits;
	private final TextView tipView;
	private final String message;

	public EditTextLengthFilter(Context context, int maxUnits, TextView tipView, String message) {
		this.context = context;
		this.maxUnits = maxUnits;
		this.tipView = tipView;
		this.message = message;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		int kept = units(dest, 0, dest.length()) - units(dest, dstart, dend);
		int room = maxUnits - kept;
		int i = start;
		while (i < end) {
			int u = unit(source.charAt(i));
			if (u > room) {
				break;
			}
			room -= u;
			i++;
		}
		showCount(maxUnits - room);
		if (i == end) {
			// Everything fits: keep the input unchanged.
			return null;
		}
		if (message != null && context != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		return source.subSequence(start, i);
	}

	private void showCount(int used) {
		if (tipView != null) {
			tipView.setText((used + 1) / 2 + "/" + maxUnits / 2);
		}
	}

	private static int units(CharSequence s, int from, int to) {
		int n = 0;
		for (int i = from; i < to; i++) {
			n += unit(s.charAt(i));
		}
		return n;
	}

	private static int unit(char c) {
		return c < 0x80 ? 1 : 2;
	}
}

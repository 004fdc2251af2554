package com.gardefen.platform.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A small "working" box: a spinner over a line of text, shown while a request runs. */
public class LoadDialog extends Dialog {
	private final TextView messageView;

	public LoadDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.setPadding(pad, pad, pad, pad);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xCC000000);
		background.setCornerRadius(8 * density);
		box.setBackground(background);

		box.addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		messageView.setPadding(0, pad / 2, 0, 0);
		box.addView(messageView);

		setContentView(box);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	/** Shows the box with the given text, unless its activity is already closing. */
	public void show(String message) {
		messageView.setText(message);
		Context context = getContext();
		while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
			context = ((android.content.ContextWrapper) context).getBaseContext();
		}
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		show();
	}

	@Override
	public void dismiss() {
		if (isShowing()) {
			try {
				super.dismiss();
			} catch (IllegalArgumentException e) {
				// the window has already left its activity
			}
		}
	}
}

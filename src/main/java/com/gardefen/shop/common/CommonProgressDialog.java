package com.gardefen.shop.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardefen.reader.R;

/**
 * Download progress dialog: a message, a bar, the percentage and "done/total" in KB. Progress
 * and maximum may come in any order (a progress above the old maximum is kept, not clamped); a
 * maximum of 0 or less (unknown size) shows a moving bar.
 */
public class CommonProgressDialog extends Dialog {

	private TextView messageView;
	private ProgressBar bar;
	private TextView percentView;
	private TextView numberView;
	private int max = 100;
	private int progress;
	private int style = ProgressDialog.STYLE_HORIZONTAL;

	public CommonProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View layout = LayoutInflater.from(context).inflate(R.layout.common_progress_dialog, null);
		messageView = (TextView) layout.findViewById(R.id.common_progress_message);
		bar = (ProgressBar) layout.findViewById(R.id.common_progress_bar);
		percentView = (TextView) layout.findViewById(R.id.common_progress_percent);
		numberView = (TextView) layout.findViewById(R.id.common_progress_number);
		setContentView(layout);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		refresh();
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}

	/** ProgressDialog.STYLE_HORIZONTAL shows the numbers; STYLE_SPINNER only a moving bar. */
	public void setProgressStyle(int style) {
		this.style = style;
		refresh();
	}

	public void setMax(int max) {
		this.max = max;
		refresh();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		refresh();
	}

	private void refresh() {
		boolean known = style == ProgressDialog.STYLE_HORIZONTAL && max > 0;
		bar.setIndeterminate(!known);
		percentView.setVisibility(known ? View.VISIBLE : View.GONE);
		numberView.setVisibility(known ? View.VISIBLE : View.GONE);
		if (!known) {
			return;
		}
		int shown = Math.min(Math.max(progress, 0), max);
		bar.setMax(max);
		bar.setProgress(shown);
		percentView.setText((int) (shown * 100L / max) + "%");
		numberView.setText(shown / 1024 + "KB/" + max / 1024 + "KB");
	}
}

package com.gardefen.shop.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text that shows its first lines only; a tap shows all of it and a second tap folds it again.
 * The image given by setImage is shown below the text while there is hidden text to unfold.
 */
public class AutoTextView extends TextView {

	private static final int FOLDED_LINES = 4;

	private boolean expanded;
	private Drawable image;
	private boolean imageShown;

	public AutoTextView(Context context) {
		this(context, null);
	}

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(FOLDED_LINES);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded = !expanded;
				setMaxLines(expanded ? Integer.MAX_VALUE : FOLDED_LINES);
			}
		});
	}

	/** The unfold hint shown under folded text, from a drawable resource. */
	public void setImage(int resId) {
		image = getResources().getDrawable(resId);
		image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
		updateImage(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateImage(false);
	}

	private void updateImage(boolean force) {
		boolean show = image != null && !expanded && getLineCount() > FOLDED_LINES;
		if (!force && show == imageShown) {
			return;
		}
		imageShown = show;
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], d[2], show ? image : null);
	}
}

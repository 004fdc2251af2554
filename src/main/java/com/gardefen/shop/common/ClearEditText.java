/*
 * Adds a clear icon to an EditText. The constructor takes the right drawable set in XML, or else a
 * built-in close icon, and keeps it in clearDrawable. updateClearIcon puts that icon into the
 * right compound slot, or takes it out, whenever the text or the focus changes. onTouchEvent
 * treats an ACTION_UP inside that slot as a tap on the icon and empties the text.
 */
package com.gardefen.shop.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear icon at its right end while it has focus and holds text; a tap
 * on the icon empties the field.
 */
public class ClearEditText extends EditText {

	private Drawable clearDrawable;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Drawable right = getCompoundDrawables()[2];
		if (right == null) {
			right = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
			// The fallback icon is a square 1.2 times the text size; for example, 16px text gives
			// 19.2, truncated to 19px.
			int size = (int) (getTextSize() * 1.2f);
			right.setBounds(0, 0, size, size);
		} else if (right.getBounds().isEmpty()) {
			right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
		}
		// The icon is kept in a field because updateClearIcon removes it from the slot; without
		// this copy it could not be put back.
		clearDrawable = right;
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		updateClearIcon();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// getTotalPaddingRight includes the compound drawable and its padding, so this is the
			// icon's left edge and the tested range is the icon strip.
			int iconLeft = getWidth() - getTotalPaddingRight();
			if (event.getX() >= iconLeft && event.getX() <= getWidth() - getPaddingRight()) {
				// Setting "" fires onTextChanged, which hides the icon again.
				setText("");
				// The event is consumed so that the tap on the icon is not also passed on to the
				// EditText.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	private void updateClearIcon() {
		if (clearDrawable == null) {
			// Called by the EditText constructor before this class has set up its icon.
			return;
		}
		boolean show = hasFocus() && getText() != null && getText().length() > 0;
		Drawable[] d = getCompoundDrawables();
		// Only the right slot is swapped; the other three compound drawables are passed back
		// unchanged.
		setCompoundDrawables(d[0], d[1], show ? clearDrawable : null, d[3]);
	}
}

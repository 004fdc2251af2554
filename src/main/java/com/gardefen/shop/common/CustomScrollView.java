package com.gardefen.shop.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll to a listener, and each change of direction:
 * onSrcollUp when the content starts moving up (the user reads further down), onSrollDown when it
 * starts moving back towards the top.
 */
public class CustomScrollView extends ScrollView {

	public interface OnSrcollDireChanged {
		void onSrcollUp();

		void onSrollDown();

		void onScroll(int scrollY);
	}

	private OnSrcollDireChanged listener;

	/** 1 after a move up, -1 after a move down, 0 before any move. */
	private int direction;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSrcollDireChanged(OnSrcollDireChanged listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener == null) {
			return;
		}
		if (t > oldt && direction != 1) {
			direction = 1;
			listener.onSrcollUp();
		} else if (t < oldt && direction != -1) {
			direction = -1;
			listener.onSrollDown();
		}
		listener.onScroll(t);
	}
}

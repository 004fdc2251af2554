/*
 * A ScrollView that tells its ancestors not to intercept touches, so nested scrolling goes to this
 * view.
 */
package com.gardefen.shop.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class InnerScrollView extends ScrollView {

    public InnerScrollView(Context context) {
        this(context, null);
    }

    public InnerScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InnerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// This runs on every intercept check, not only on down, and this class never lifts the
		// block.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(ev);
	}
}

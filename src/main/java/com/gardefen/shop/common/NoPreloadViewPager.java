package com.gardefen.shop.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The app's tab pager. Built on the library pager, which keeps one page on each side of the
 * current one ready (the least it allows).
 */
public class NoPreloadViewPager extends ViewPager {

	/** Listener for page changes, as the screens implement it. */
	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	public NoPreloadViewPager(Context context) {
		super(context);
	}

	public NoPreloadViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

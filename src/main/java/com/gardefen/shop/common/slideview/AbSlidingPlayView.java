/*
 * Hosts an internal ViewPager and a dot row as the frame's only real children, while addView(View)
 * and removeAllViews are redirected to a page list that the pager's adapter reads. Page changes,
 * from swipes or from the play loop, redraw the dots. The play loop is a self-reposting Runnable
 * on the view's handler, started by startPlay and removed on detach.
 */
package com.gardefen.shop.common.slideview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner: the views given to addView(View) are its pages, shown one at a time with a row of
 * dots marking the current one. startPlay() turns to the next page every few seconds, from the
 * last back to the first.
 */
public class AbSlidingPlayView extends FrameLayout {

	private static final long PLAY_INTERVAL_MS = 4000;

	private final List<View> pages = new ArrayList<View>();
	private final ViewPager pager;
	private final LinearLayout dots;
	private final PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pages.get(position);
			// A view can have only one parent, so a page still held by a container is detached
			// before the pager adds it.
			if (page.getParent() instanceof ViewGroup) {
				((ViewGroup) page.getParent()).removeView(page);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages no longer in the list report POSITION_NONE, which makes notifyDataSetChanged
			// drop them; the rest keep their index.
			int index = pages.indexOf(object);
			return index < 0 ? POSITION_NONE : index;
		}
	};

	private final Runnable playNext = new Runnable() {
		@Override
		public void run() {
			if (pages.size() > 1) {
				// Wraps round: with 3 pages, from page 2 the next is (2 + 1) % 3 = 0.
				pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size(), true);
			}
			// Reposts even with fewer than two pages, so the loop keeps running until
			// removeCallbacks stops it.
			postDelayed(this, PLAY_INTERVAL_MS);
		}
	};

	public AbSlidingPlayView(Context context) {
		this(context, null);
	}

	public AbSlidingPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new ViewPager(context);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateDots();
			}
		});
		// super.addView puts the pager itself into the frame; the overridden single-argument
		// addView would treat it as a page.
		super.addView(pager, -1, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dots = new LinearLayout(context);
		dots.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.bottomMargin = dp(8);
		super.addView(dots, -1, lp);
	}

	/** Adds a page after the others. */
	@Override
	public void addView(View page) {
		pages.add(page);
		adapter.notifyDataSetChanged();
		updateDots();
	}

	/** Removes all pages. */
	@Override
	public void removeAllViews() {
		pages.clear();
		adapter.notifyDataSetChanged();
		updateDots();
	}

	/** Starts (or restarts) turning the pages by themselves. */
	public void startPlay() {
		// Dropping any pending run first keeps a single loop, so calling startPlay twice does not
		// make the pages turn faster.
		removeCallbacks(playNext);
		postDelayed(playNext, PLAY_INTERVAL_MS);
	}

	private void stopPlay() {
		removeCallbacks(playNext);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopPlay();
		super.onDetachedFromWindow();
	}

	private void updateDots() {
		dots.removeAllViews();
		// Fewer than two pages show no dots; otherwise the whole row is rebuilt, with the current
		// page white and the others half-transparent.
		if (pages.size() < 2) {
			return;
		}
		int current = pager.getCurrentItem();
		for (int i = 0; i < pages.size(); i++) {
			View dot = new View(getContext());
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			shape.setColor(i == current ? Color.WHITE : Color.parseColor("#80FFFFFF"));
			dot.setBackground(shape);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(6), dp(6));
			lp.leftMargin = dp(3);
			lp.rightMargin = dp(3);
			dots.addView(dot, lp);
		}
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: 6 dp at density 2.75 gives 16.5 + 0.5 = 17.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}

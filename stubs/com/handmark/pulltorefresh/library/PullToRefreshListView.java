// Stand-in for the pull-to-refresh library's list (not served by any registry): a ListView inside
// PullToRefreshBase. Item positions given to click listeners are the inner ListView's (header rows
// the caller adds count). When the last row becomes visible, the listener is asked for more.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	/** Row count when more was last asked for: the same end asks again only after a scroll or new rows. */
	private int askedAtCount = -1;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		final ListView list = new ListView(context);
		if (attrs != null) {
			// the divider attributes written on this view in a layout apply to the list
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.divider });
			Drawable divider = a.getDrawable(0);
			a.recycle();
			a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.dividerHeight });
			int height = a.getDimensionPixelSize(0, -1);
			a.recycle();
			if (divider != null) {
				list.setDivider(divider);
			}
			if (height >= 0) {
				list.setDividerHeight(height);
			}
		}
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					askedAtCount = -1;
				}
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				boolean hasRows = total > list.getHeaderViewsCount() + list.getFooterViewsCount();
				if (hasRows && visible > 0 && first + visible >= total && total != askedAtCount && onEndReached()) {
					askedAtCount = total;
				}
			}
		});
		return list;
	}

	@Override
	public void setRefreshing() {
		askedAtCount = -1;
		super.setRefreshing();
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView list = getRefreshableView();
		return list.getChildCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}

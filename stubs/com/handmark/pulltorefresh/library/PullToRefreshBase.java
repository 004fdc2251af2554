// Stand-in for the pull-to-refresh library (not served by any registry, and its only served
// form lacks setIsComplete): a vertical box holding a status line, the refreshable view and a
// "loading more" line. Pulling down at the top (or setRefreshing()) asks the listener to refresh;
// reaching the end of the content asks it for more until setIsComplete(true).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final TextView header;
	private final TextView footer;
	private final int touchSlop;
	private final float pullThreshold;
	private OnRefreshListener2<T> listener;
	private boolean refreshing;
	private boolean loadingMore;
	private boolean complete;
	private boolean pulling;
	private float downY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullThreshold = 60 * getResources().getDisplayMetrics().density;
		header = statusLine(context);
		footer = statusLine(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView statusLine(Context context) {
		TextView t = new TextView(context);
		t.setGravity(Gravity.CENTER);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		t.setPadding(pad, pad, pad, pad);
		t.setVisibility(GONE);
		return t;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the content shows its first row at the top, so a downward pull means "refresh". */
	protected abstract boolean isReadyForPullDown();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	/** No more pages: reaching the end stops asking for more. */
	public void setIsComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isComplete() {
		return complete;
	}

	/** Shows the refreshing state and asks the listener to reload from the start. */
	public void setRefreshing() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		header.setText("正在刷新...");
		header.setVisibility(VISIBLE);
		if (listener != null) {
			listener.onPullDownToRefresh(this);
		}
	}

	/** Called by the subclass when the end of the content became visible; true if more was asked for. */
	protected boolean onEndReached() {
		if (complete || refreshing || loadingMore || listener == null) {
			return false;
		}
		loadingMore = true;
		footer.setText("正在加载...");
		footer.setVisibility(VISIBLE);
		listener.onPullUpToRefresh(this);
		return true;
	}

	public void onRefreshComplete() {
		refreshing = false;
		loadingMore = false;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
				&& ev.getY() - downY > touchSlop && isReadyForPullDown()) {
			pulling = true;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return super.onTouchEvent(ev);
		}
		float distance = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			header.setText(distance > pullThreshold ? "松开刷新" : "下拉刷新");
			header.setVisibility(distance > 0 ? VISIBLE : GONE);
			break;
		case MotionEvent.ACTION_UP:
			pulling = false;
			if (distance > pullThreshold) {
				setRefreshing();
			} else {
				header.setVisibility(GONE);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			header.setVisibility(GONE);
			break;
		default:
			break;
		}
		return true;
	}
}

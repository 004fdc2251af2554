package com.gardefen.shop.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.gardefen.shop.adapter.DragAdapter;

/**
 * A grid whose items can be dragged to a new place. With a {@link DragAdapter} the adapter moves
 * its data (onDataModelMove) each time the dragged item passes over another one, and the grid
 * redraws; the dragged item is drawn half transparent. Drag model 1 starts a drag with a long
 * press, model 0 as soon as the finger moves on an item.
 */
public class DragGridView extends GridView {

	public static final int DRAG_WHEN_TOUCH = 0;
	public static final int DRAG_BY_LONG_CLICK = 1;

	private int dragModel = DRAG_BY_LONG_CLICK;
	private int dragPosition = INVALID_POSITION;
	private int downPosition = INVALID_POSITION;
	private float downX;
	private float downY;
	private final int touchSlop;

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (dragModel != DRAG_BY_LONG_CLICK || !(getAdapter() instanceof DragAdapter)) {
					return false;
				}
				startDrag(position);
				return true;
			}
		});
	}

	public void setDragModel(int dragModel) {
		this.dragModel = dragModel;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dragPosition != INVALID_POSITION) {
			return true;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
		}
		if (dragPosition == INVALID_POSITION && dragModel == DRAG_WHEN_TOUCH
				&& action == MotionEvent.ACTION_MOVE && downPosition != INVALID_POSITION
				&& getAdapter() instanceof DragAdapter
				&& Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
			startDrag(downPosition);
		}
		if (dragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_MOVE) {
			int target = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (target != INVALID_POSITION && target != dragPosition) {
				DragAdapter adapter = (DragAdapter) getAdapter();
				adapter.onDataModelMove(dragPosition, target);
				dragPosition = target;
				adapter.notifyDataSetChanged();
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dragPosition = INVALID_POSITION;
			// Ends the list's own touch handling without a click on the item.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			updateAlpha();
		}
		return true;
	}

	private void startDrag(int position) {
		if (position == INVALID_POSITION) {
			return;
		}
		dragPosition = position;
		updateAlpha();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		updateAlpha();
	}

	private void updateAlpha() {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setAlpha(first + i == dragPosition ? 0.5f : 1f);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		dragPosition = INVALID_POSITION;
		super.setAdapter(adapter);
	}
}

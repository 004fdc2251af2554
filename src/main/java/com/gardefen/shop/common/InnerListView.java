/*
 * A ListView that stops its ancestors from taking over touches while a finger is down on it. This
 * lets the list scroll instead of an enclosing ScrollView, and the block is lifted when the
 * gesture ends.
 */
package com.gardefen.shop.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * <p>
 * Description: 解决listview与scrollview的滑动事件冲突问题
 * </p>
 */
public class InnerListView extends ListView {

	public InnerListView(Context context) {
		super(context);
	}

	public InnerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 
     * 设置是否拦截事件 
     *  
     * @param isAble 
     *            是否可以拦截 
     */  
    private void setParentScrollAble(boolean isAble) {  
    	// The flag is negated: false blocks ancestor interception and true restores it. The
    	// request is passed up through each ancestor ViewGroup.
    	getParent().requestDisallowInterceptTouchEvent(!isAble);  
    } 
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// 按下时禁止父容器拦截，交ListView处理
			setParentScrollAble(false);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Up and cancel both end the gesture, so either one lets the parent scroll again.
			setParentScrollAble(true);
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

}

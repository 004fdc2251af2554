/*
 * A pager whose swiping is switched on or off by a flag. While the flag is false, touch events are
 * consumed before the parent pager sees them.
 */
package com.gardefen.shop.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BaseViewPager
extends NoPreloadViewPager
{

	public BaseViewPager(Context context)
	{
		super(context);
	}

	public BaseViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Starts false, so swiping stays off until setScrollble(true) is called.
	 */
	private boolean scrollble = false;
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!scrollble)//如果为不可滑动
		{
			// Returning true reports the event as handled, so the pager's own touch handling never
			// runs and the page does not move.
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 是否为可以滑动
	 * @return
	 */
	public boolean isScrollble()
	{
		return scrollble;
	}

	/**
	 * 是否可以滑动
	 * @param scrollble
	 */
	public void setScrollble(boolean scrollble)
	{
		this.scrollble = scrollble;
	}
	
}

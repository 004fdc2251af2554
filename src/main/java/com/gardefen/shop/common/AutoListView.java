/*
 * A ListView that measures its height against a bound far larger than any real content, so it
 * takes the full height of all its rows instead of a limited height.
 */
package com.gardefen.shop.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AutoListView extends ListView{

	public AutoListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public AutoListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AutoListView(Context context)
	{
		super(context);
	}
	 
	// 以最大高度测量，使所有条目都展开显示
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	// Shifted right by two because MeasureSpec keeps the mode in the top two bits, so the size
	// must fit in the remaining 30.
	int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2 , MeasureSpec.AT_MOST) ;
	super.onMeasure(widthMeasureSpec, expandSpec) ;
	}
	

}

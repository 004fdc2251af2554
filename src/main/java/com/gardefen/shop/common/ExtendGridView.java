/*
 * A GridView that measures itself tall enough to show every item, for use inside a scrolling
 * parent.
 */
package com.gardefen.shop.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExtendGridView extends GridView
{

	
	  public ExtendGridView(Context context, AttributeSet attrs)
	    {
	    super(context, attrs);
	    }
	  
	  public ExtendGridView(Context context)
	  {
		  super(context);
	  }

	    public ExtendGridView(Context context, AttributeSet attrs, int defStyle)
	    {
	          super(context, attrs, defStyle);
	    }
	    /**
	     * 重写该方法，达到使ExpandGridView适应ScrollView的效果
	     */
	    @Override
	    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	    {
	          // A measure spec keeps its mode in the top two bits, so the size is shifted right by
	          // 2 to fit. AT_MOST with this size lets the grid take its full content height.
	          int expandSpec = MeasureSpec.makeMeasureSpec(
	                      Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	          super.onMeasure(widthMeasureSpec, expandSpec);
	    }
}

/*
 * A popup with a text field and two buttons. The positiveButton view only closes the popup, while
 * the negativeButton view runs the listener passed in, which can read the public textInput field.
 */
package com.gardefen.shop.common;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.gardefen.reader.R;

public class PopInputWindow extends PopupWindow
{
	private View view;
	private Button btn_cancel_pop;
	private Button btn_save_pop;
	public ClearEditText textInput;

	public PopInputWindow(Activity context,
			View.OnClickListener itemsOnClick)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// 获取自定义布局文件的视图
		view = inflater.inflate(R.layout.common_pop_input_window, null);
		textInput=(ClearEditText) view
				.findViewById(R.id.textInput);
		// 取消按钮
		btn_cancel_pop = (Button) view.findViewById(R.id.positiveButton);
		// 设置按钮监听
		btn_cancel_pop.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// 销毁弹出框
				dismiss();
			}
		});
		// The caller's listener goes on this button, and this class adds no dismiss to it.
		btn_save_pop = (Button) view.findViewById(R.id.negativeButton);
		
		
		
		// 设置按钮监听
		btn_save_pop.setOnClickListener(itemsOnClick);

		// 设置点击外部可触摸
		this.setOutsideTouchable(true);
		// 设置弹出窗体的视图
		this.setContentView(view);
		// 获取屏幕的宽
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
	 			
		 int width = dm.widthPixels;
		    this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		    // The width is 80% of the screen width in pixels, truncated by the cast; for example,
		    // 1080 gives 864.
		    this.setWidth((int) (width * 0.8));
		// The popup is focusable so that the text field can take keyboard input.
		this.setFocusable(true);
	}

}

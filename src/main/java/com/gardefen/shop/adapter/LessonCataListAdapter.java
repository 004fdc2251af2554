/*
 * Lists a course's lessons in lesson_catalist_item rows with title and play-time label,
 * highlighting the row at selectedIndex with a blue title and blue play icon while the rest get
 * dark text and a gray icon. The owner moves the highlight with setSelectedIndex and must then
 * call notifyDataSetChanged, since the setter only stores the value.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.reader.R;

import java.util.List;
import java.util.Map;

public class LessonCataListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, Object>> lessonList;
	private LayoutInflater inflater;

	/**
	 * Starts at 0, so the first row is highlighted before any setter call; a value outside 0 to
	 * count-1 highlights no row.
	 */
	private int selectedIndex;  //播放中的课程

	public LessonCataListAdapter(Context mContext,
			List<Map<String, Object>> lessonList) {
		super();
		this.mContext = mContext;
		this.lessonList = lessonList;
		this.inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return lessonList.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return lessonList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> entity = this.lessonList.get(position);

		View view = convertView;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.lesson_catalist_item, null);

			holder.lesson_title = (TextView) view.findViewById(R.id.lesson_title);
			holder.lesson_playtime = (TextView) view
					.findViewById(R.id.lesson_playtime);
			holder.lesson_logo = (ImageView) view
					.findViewById(R.id.lesson_logo);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Both values are cast to String, so each map must hold Strings or null under "title" and
		// "playTimeLabel".
		holder.lesson_title.setText((String) entity.get("title"));
		holder.lesson_playtime.setText((String) entity.get("playTimeLabel"));
		// Both branches set the colour and the icon, so a recycled row never keeps the highlight
		// of the row it showed before.
		if(selectedIndex==position){
			holder.lesson_title.setTextColor(Color.parseColor("#8396FC"));
			holder.lesson_logo.setImageResource(R.drawable.lesson_play_blue);
		}else{
			holder.lesson_title.setTextColor(mContext.getResources().getColor(R.color.black_333333));
			holder.lesson_logo.setImageResource(R.drawable.lesson_play_gray);
		}
		return view;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Only stores the index; notifyDataSetChanged is needed before the list shows the new
	 * highlight.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Holds the row's three views so recycled rows are rebound without searching the layout again.
	 */
	class ViewHolder {
		public TextView lesson_title;
		public TextView lesson_playtime;
		public ImageView lesson_logo;
	}

}

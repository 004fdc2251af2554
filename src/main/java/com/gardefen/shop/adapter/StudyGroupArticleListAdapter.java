/*
 * Binds a list of article maps to rows of the studygroup_article_item layout, one map per row.
 * getView inflates a row only when no recycled view is given, caches its four text views in a
 * ViewHolder stored as the view's tag, then fills them from the map keys title, createTime,
 * readNum and content.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardefen.reader.R;
import com.gardefen.shop.util.ToolUtil;

import java.util.List;
import java.util.Map;

public class StudyGroupArticleListAdapter extends BaseAdapter {

	private List<Map<String, Object>> entities;
	private Context context;

	public StudyGroupArticleListAdapter(Context context, List<Map<String, Object>> entities) {
		super();
		this.context = context;
		this.entities = entities;
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	/**
	 * Instance field reassigned on every getView call, so it only refers to the holder of the row
	 * being bound at that moment.
	 */
	ViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> entity = entities.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.studygroup_article_item, null);
			
			holder.titleTxt = (TextView) convertView.findViewById(R.id.title);
			holder.pubDateTxt= (TextView) convertView.findViewById(R.id.pubDate);
			holder.readNumTxt= (TextView) convertView.findViewById(R.id.readNum);
			holder.summaryTxt= (TextView) convertView.findViewById(R.id.summary);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.titleTxt.setText((String)entity.get("title"));
		holder.pubDateTxt.setText(ToolUtil.transTimeToMD((String)entity.get("createTime")));
		// A missing readNum shows as zero: null gives "0次", while 12 gives "12次".
		holder.readNumTxt.setText((entity.get("readNum")==null?0:entity.get("readNum"))+"次");
		if(entity.get("content")!=null){
			String summary=(String)entity.get("content");
			holder.summaryTxt.setText(summary);
		}else{
			holder.summaryTxt.setText("");
		}
		

		return convertView;
	}

	private class ViewHolder {
		TextView titleTxt;
		TextView pubDateTxt;
		TextView readNumTxt;
		TextView summaryTxt;
	}
}

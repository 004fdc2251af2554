/*
 * Binds a list of expert maps to expert_item rows, each showing a round avatar loaded through
 * PicUtil, the "authorName" and the trimmed "introduction". Rows are recycled with a ViewHolder
 * stored in the view's tag.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.common.CircleImageView;

import java.util.List;
import java.util.Map;

public class ExpertListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> entities;
	
	public ExpertListAdapter(Context context,
			List<Map<String, Object>> entities) {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Map<String, Object> entity = this.entities.get(position);
		
		View view = convertView;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater1 = LayoutInflater.from(context);
			view = inflater1.inflate(R.layout.expert_item, null);
			holder.phoneImg = (CircleImageView) view
					.findViewById(R.id.phoneImg);
			holder.titleTxt = (TextView) view.findViewById(R.id.title);
			holder.summaryTxt = (TextView) view.findViewById(R.id.summary);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// The avatar URL is a fixed host prefix joined to the relative "imgPath"; a missing path
		// is appended as the text "null".
		PicUtil.displayImage(context, "http://www.shop-host.example"+entity.get("imgPath"), holder.phoneImg);
		
		holder.titleTxt.setText((String) entity.get("authorName"));
		// "introduction" must be a non-null String: a null value throws NullPointerException at
		// trim, any other type throws ClassCastException; trim drops leading and trailing
		// whitespace.
		holder.summaryTxt.setText(((String) entity.get("introduction")).trim());

		return view;

	}
	
	
	/**
	 * Caches the three views found at inflation so recycled rows skip findViewById.
	 */
	private class ViewHolder {

		CircleImageView phoneImg;
		TextView titleTxt;
		TextView summaryTxt;
	}
}

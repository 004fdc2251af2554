/*
 * Binds followed-author maps to rows in the expert_item layout: a round photo from the fixed host
 * plus "photoPath", "authorName" as the title and the trimmed "introduction" as the summary.
 * ViewHolder keeps the three child views on the row tag so recycled rows skip findViewById.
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

/**
 * @ClassName: MyAttentionListAdapter
 * @Description: 我的关注列表
 */
public class MyAttentionListAdapter extends BaseAdapter {
	
	private Context context;
	private List<Map<String, Object>> entities;
	

	public MyAttentionListAdapter(Context context, List<Map<String, Object>> entites) {
		this.context = context;
		this.entities = entites;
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the list does not apply the row root's layout
			// params.
			convertView = LayoutInflater.from(context).inflate(R.layout.expert_item, null);
			holder.phoneImg = (CircleImageView)convertView.findViewById(R.id.phoneImg);
			holder.titleTxt = (TextView)convertView.findViewById(R.id.title);
			holder.summaryTxt = (TextView)convertView.findViewById(R.id.summary);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Map<String, Object> entity = entities.get(position);
		PicUtil.displayImage(context, "http://www.bookstore.example" + entity.get("photoPath"), holder.phoneImg);
		holder.titleTxt.setText((String)entity.get("authorName"));
		// trim drops leading and trailing whitespace, so "  Writer \n" shows as "Writer". A
		// missing introduction makes trim throw NullPointerException.
		holder.summaryTxt.setText(((String)entity.get("introduction")).trim());
		
		return convertView;
	}
	
	private class ViewHolder {
		CircleImageView phoneImg;
		TextView titleTxt, summaryTxt;
	}
	
	

}

/*
 * Shows saved forum posts as simple rows of content text and creation time, taken from each map's
 * "content" and "createTime" keys. The list given to the constructor is read directly, and rows
 * are recycled through a ViewHolder stored in the view tag.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardefen.reader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StudyForumCollectionListAdapter extends BaseAdapter{
	private Context mContext;
	private List<Map<String,Object>> mList = new ArrayList<Map<String,Object>>();
	public StudyForumCollectionListAdapter(Context context,List<Map<String,Object>> list) {
		this.mContext = context;
		this.mList = list;
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public Map<String, Object> getItem(int position) {
		return mList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v;
        // A new row is inflated into the parent without being attached; recycled rows return their
        // holder from the tag.
        if (convertView == null) {
        	holder = new ViewHolder();
        	v = (View) LayoutInflater.from(mContext).inflate(R.layout.studyforumcollection_item, parent,false);
            holder.questionTxt = (TextView) v.findViewById(R.id.question);
            holder.createTimeTxt = (TextView) v.findViewById(R.id.createTime);
            v.setTag(holder);
        }else {
        	v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        
        Map<String, Object> map=getItem(position);
        // Both values are cast to String, so the maps must hold strings or null under these keys.
        holder.createTimeTxt.setText((String) map.get("createTime"));
        holder.questionTxt.setText((String) map.get("content"));
        
        
		return v;
	}
	class ViewHolder {
		TextView questionTxt, createTimeTxt;
		
	}
}

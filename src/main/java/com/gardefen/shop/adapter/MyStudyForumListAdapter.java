/*
 * Lists forum posts: each map supplies the question text, creation time and approval count for one
 * row. Rows are recycled through a ViewHolder held in the row's tag. There is no click handling.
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

/**
 * 我的学习论坛讨论列表适配器
 */
public class MyStudyForumListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The initial empty list is replaced by the constructor argument, so a null argument makes
	 * getCount throw.
	 */
	private List<Map<String, Object>> mList = new ArrayList<>();

    public MyStudyForumListAdapter(Context context, List<Map<String, Object>> list){
        mContext = context;
        mList = list;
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
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating against parent with attachToRoot false applies the parent's layout params
			// while leaving attachment to the list view.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.studyforumcollection_item, parent, false);
            viewHolder.questionTxt = (TextView)convertView.findViewById(R.id.question);
            viewHolder.createTimeTxt = (TextView)convertView.findViewById(R.id.createTime);
            viewHolder.approveNumTxt = (TextView)convertView.findViewById(R.id.approveNum);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Every field is reset on each bind so a recycled row shows only this post's values.
		final Map<String, Object> item = getItem(position);
        viewHolder.createTimeTxt.setText((String)item.get("createTime"));
        viewHolder.questionTxt.setText((String)item.get("content"));
        // String concatenation accepts any type for approveNum: Integer 5 shows "5", and a missing
        // key shows "null".
        viewHolder.approveNumTxt.setText(item.get("approveNum") + "");

		return convertView;
	}
	class ViewHolder
    {
        TextView createTimeTxt;
        TextView questionTxt;
        TextView approveNumTxt;
    }
}

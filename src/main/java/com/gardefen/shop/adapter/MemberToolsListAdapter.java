/*
 * Binds attachment maps to rows with the "affixName" title and an icon chosen from the "affixType"
 * extension. Unlike the other adapters, the holder sits in the viewHolder field, and each getView
 * call overwrites it before use, so the field holds only the holder of the row bound last.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.reader.R;

import java.util.List;
import java.util.Map;

/**
 * @ClassName: MemberToolsListAdapter
 * @Description: 成员工具列表的Adpater
 *
 */
public class MemberToolsListAdapter extends BaseAdapter{

	private List<Map<String, Object>> toolsList;
	private LayoutInflater inflater;
	private Context mContext;
	private ViewHolder viewHolder;
	
	public MemberToolsListAdapter(Context context, List<Map<String, Object>> list){
		this.mContext = context;
		this.toolsList = list;
		this.inflater = LayoutInflater.from(this.mContext);
	}
	
	@Override
	public int getCount() {
		return toolsList.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return toolsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = toolsList.get(position);
		// The holder is created and tagged only for newly inflated rows; recycled rows reuse the
		// tagged holder.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.member_toollist_item, null);
			viewHolder.title = (TextView)convertView.findViewById(R.id.tool_title);
			viewHolder.image = (ImageView)convertView.findViewById(R.id.tool_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		viewHolder.title.setText((String)map.get("affixName"));
		// 类型		.doc .xls .ppt .docx .xlsx .pptx 
		String fileType = (String)map.get("affixType");
		// Matching is exact and includes the leading dot, so ".DOCX" or "docx" fall through to the
		// final branch.
		if(".doc".equals(fileType) || ".docx".equals(fileType)){
			viewHolder.image.setImageResource(R.drawable.tool_doc);
		}else if(".xls".equals(fileType) || ".xlsx".equals(fileType)){
			viewHolder.image.setImageResource(R.drawable.tool_xls);
		}else if(".ppt".equals(fileType) || ".pptx".equals(fileType)){
			viewHolder.image.setImageResource(R.drawable.tool_ppt);
		}else{
			// Clearing the drawable matters for recycled rows: without it, an unknown type would
			// keep the previous row's icon.
			viewHolder.image.setImageDrawable(null);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		public TextView title;
		public ImageView image;
	}
}

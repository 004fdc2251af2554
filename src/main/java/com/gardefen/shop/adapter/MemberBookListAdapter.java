/*
 * Binds book maps to rows that show a cover, loaded from the fixed host plus "coverImgPath", and
 * the "bookName" title. ViewHolder keeps both child views on the row tag so recycled rows skip
 * findViewById. isMember is only stored and returned by its accessors; getView never reads it.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;

import java.util.List;
import java.util.Map;

/**
 * @ClassName: MemberBookListAdapter
 * @Description: 会员的书籍列表
 *
 */
public class MemberBookListAdapter extends BaseAdapter {
	
	private Context context;
	private List<Map<String, Object>> entities;
	private String isMember;
	
	public MemberBookListAdapter(Context context, List<Map<String, Object>> entities) {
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Because the parent is null here, the list does not apply the root layout params from
			// the item layout.
			convertView = LayoutInflater.from(context).inflate(R.layout.member_booklist_item, null);
			holder.coverImg = (ImageView)convertView.findViewById(R.id.book_cover);
			holder.bookTitle = (TextView)convertView.findViewById(R.id.book_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Map<String, Object> entity = entities.get(position);
		PicUtil.displayImage(context, "http://www.bookstore.example" + entity.get("coverImgPath"), holder.coverImg);
		// The value is cast to String, so a non-string bookName throws ClassCastException.
		holder.bookTitle.setText((String)entity.get("bookName"));
		
		return convertView;
	}
	
	private class ViewHolder  {
		ImageView coverImg;
		TextView bookTitle;
	}
	public String getIsMember() {
		return isMember;
	}
	public void setIsMember(String isMember) {
		this.isMember = isMember;
	}

}

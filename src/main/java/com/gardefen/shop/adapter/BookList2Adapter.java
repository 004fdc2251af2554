/*
 * Shows books as a cover image and title, one row per map in the caller's list. getView inflates a
 * row once and caches its two views in a ViewHolder stored in the row tag. On every bind it loads
 * the cover through PicUtil from a URL built from "coverImgPath" and sets the "bookName" text.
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

public class BookList2Adapter extends BaseAdapter {

	private List<Map<String, Object>> entities;
	private Context context;
	private String isMember;

	public BookList2Adapter(Context context, List<Map<String, Object>> entities) {
		this.context = context;
		this.entities = entities;

	}
	
	public int getCount() {
		return entities.size();
	}

	public Object getItem(int position) {
		return entities.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		ImageView coverImg;
		TextView bookTitle;//名称

	}

	/**
	 * Both the cover and the title are rewritten on every bind, so a recycled row keeps nothing
	 * from the book it showed before.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		Map<String, Object> entity = entities.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.book_item2, null);

			holder.coverImg = (ImageView) convertView
					.findViewById(R.id.book_cover);
			holder.bookTitle = (TextView) convertView.findViewById(R.id.book_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The path is appended to a fixed host prefix with no separator added; if the key is
		// missing, the text "null" is appended.
		String bookCover = "http://www.bookstore.example"+entity.get("coverImgPath");
		PicUtil.displayImage(context, bookCover, holder.coverImg);
		holder.bookTitle.setText((String) entity.get("bookName"));

		return convertView;

	}

	public String getIsMember() {
		return isMember;
	}

	public void setIsMember(String isMember) {
		this.isMember = isMember;
	}
}

/*
 * Binds a list of book maps to rows of cover, name and author, each with a button that hands that
 * row's map to SetTaskListener. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.gardefen.shop.studygroup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;

import java.util.List;
import java.util.Map;

/**
 * 新建学习任务时可选的图书列表，每行的按钮用来设置任务日期
 */
public class SearchTaskAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> entities;
	private SetTaskListener mSetTaskListener;

	public interface SetTaskListener {
		void onSetClick(Map<String, Object> book);
	}

	public SearchTaskAdapter(Context context, List<Map<String, Object>> entities) {
		this.context = context;
		// The list is kept by reference, so the caller changes it and then calls
		// notifyDataSetChanged.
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
		// Ids are positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Map<String, Object> entity = entities.get(position);
		// Only a new row inflates and looks up its views; a recycled row reuses the holder from
		// its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.search_task_item, null);
			holder.coverImg = (ImageView) convertView.findViewById(R.id.book_cover);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.book_name);
			holder.authorTxt = (TextView) convertView.findViewById(R.id.book_author);
			holder.btnSet = (Button) convertView.findViewById(R.id.btn_set);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PicUtil.displayImage(context, "http://www.shop.example" + entity.get("coverImgPath"), holder.coverImg);
		holder.nameTxt.setText("" + entity.get("bookName"));
		// A missing author shows as blank text.
		holder.authorTxt.setText(entity.get("author") == null ? "" : "" + entity.get("author"));
		// Set on every bind, because a recycled row would otherwise still send the map of the row
		// it showed before; the listener is read at click time, so one set later still takes
		// effect.
		holder.btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSetTaskListener != null)
					mSetTaskListener.onSetClick(entity);
			}
		});
		return convertView;
	}

	public void setOnSetTaskistener(SetTaskListener listener) {
		this.mSetTaskListener = listener;
	}

	private class ViewHolder {
		ImageView coverImg;
		TextView nameTxt;
		TextView authorTxt;
		Button btnSet;
	}
}

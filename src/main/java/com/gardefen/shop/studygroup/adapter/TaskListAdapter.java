/*
 * Binds task maps to rows with cover, book name and date range, and routes each of the row's five
 * buttons to the matching SetTaskListener method with that row's map. Whether set and delete show
 * depends on the isAdmin value held by the adapter, applied on each bind. Rows are recycled
 * through a ViewHolder kept in the view's tag.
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
 * 学习小组的任务列表。设置日期和删除按钮只对管理员（isAdmin "1"）显示
 */
public class TaskListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> entities;
	private SetTaskListener mSetTaskListener;
	/**
	 * Starts null, which hides the admin buttons until setIsAdmin("1") is called.
	 */
	private String isAdmin;

	public interface SetTaskListener {
		void onSetClick(Map<String, Object> item);

		void onDelClick(Map<String, Object> item);

		void onStudyClick(Map<String, Object> item);

		void onNoteClick(Map<String, Object> item);

		void onViewClick(Map<String, Object> item);
	}

	public TaskListAdapter(Context context, List<Map<String, Object>> entities) {
		this.context = context;
		// The list is kept by reference; changes to it show after notifyDataSetChanged.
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
		// Position doubles as id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Map<String, Object> entity = entities.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.task_list_item, null);
			holder.coverImg = (ImageView) convertView.findViewById(R.id.task_cover);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.task_name);
			holder.dateTxt = (TextView) convertView.findViewById(R.id.task_date);
			holder.btnStudy = (Button) convertView.findViewById(R.id.btn_study);
			holder.btnNote = (Button) convertView.findViewById(R.id.btn_note);
			holder.btnView = (Button) convertView.findViewById(R.id.btn_view);
			holder.btnSet = (Button) convertView.findViewById(R.id.btn_set);
			holder.btnDel = (Button) convertView.findViewById(R.id.btn_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PicUtil.displayImage(context, "http://www.shop.example" + entity.get("coverImgPath"), holder.coverImg);
		holder.nameTxt.setText("" + entity.get("bookName"));
		// Shows the two dates exactly as stored in the map, with no formatting.
		holder.dateTxt.setText(entity.get("beginDate") + " 至 " + entity.get("endDate"));

		// Visibility is set on every bind, so a recycled row never keeps a state from an earlier
		// admin value; a new isAdmin needs notifyDataSetChanged to reach rows already shown.
		int adminVisibility = "1".equals(isAdmin) ? View.VISIBLE : View.GONE;
		holder.btnSet.setVisibility(adminVisibility);
		holder.btnDel.setVisibility(adminVisibility);

		// Each listener captures this row's map and reads mSetTaskListener at click time; with no
		// listener set, the tap does nothing.
		holder.btnStudy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSetTaskListener != null)
					mSetTaskListener.onStudyClick(entity);
			}
		});
		holder.btnNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSetTaskListener != null)
					mSetTaskListener.onNoteClick(entity);
			}
		});
		holder.btnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSetTaskListener != null)
					mSetTaskListener.onViewClick(entity);
			}
		});
		holder.btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSetTaskListener != null)
					mSetTaskListener.onSetClick(entity);
			}
		});
		holder.btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSetTaskListener != null)
					mSetTaskListener.onDelClick(entity);
			}
		});
		return convertView;
	}

	/**
	 * Only the exact string "1" counts as admin; any other value, null included, hides set and
	 * delete.
	 */
	public void setIsAdmin(String isAdmin) {
		this.isAdmin = isAdmin;
	}

	public void setOnSetTaskistener(SetTaskListener listener) {
		this.mSetTaskListener = listener;
	}

	private class ViewHolder {
		ImageView coverImg;
		TextView nameTxt;
		TextView dateTxt;
		Button btnStudy;
		Button btnNote;
		Button btnView;
		Button btnSet;
		Button btnDel;
	}
}

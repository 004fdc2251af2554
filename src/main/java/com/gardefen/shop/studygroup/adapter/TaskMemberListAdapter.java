/*
 * Binds member maps to rows of round photo, name and study minutes, with a note button that passes
 * the row's map to TaskMemberItemListener. Rows are recycled through a ViewHolder kept in the
 * view's tag, and every field and the click listener are rebound on each call.
 */
package com.gardefen.shop.studygroup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.common.CircleImageView;

import java.util.List;
import java.util.Map;

/**
 * 任务概览中的成员列表：每行显示该成员在任务期内学习这本书的分钟数（studyTime），可查看该成员的笔记
 */
public class TaskMemberListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> entities;
	private TaskMemberItemListener mListener;

	public interface TaskMemberItemListener {
		void onViewNoteClick(Map<String, Object> data);
	}

	public TaskMemberListAdapter(Context context, List<Map<String, Object>> entities) {
		this.context = context;
		// Held by reference; change it, then call notifyDataSetChanged.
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
		final Map<String, Object> entity = entities.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.task_member_item, null);
			holder.photoImg = (CircleImageView) convertView.findViewById(R.id.photo);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.name);
			holder.timeTxt = (TextView) convertView.findViewById(R.id.study_time);
			holder.btnNote = (Button) convertView.findViewById(R.id.btn_note);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PicUtil.displayImage(context, "http://www.shop.example" + entity.get("photoPath"), holder.photoImg);
		// equals matches only the String "2"; a number 2 in the map would take the plain-name
		// branch.
		if ("2".equals(entity.get("userType"))) {// 导师
			holder.nameTxt.setText(entity.get("userName") + "(导师)");
		} else {
			holder.nameTxt.setText("" + entity.get("userName"));
		}
		// studyTime is shown as stored, with no conversion; a missing value prints as null.
		holder.timeTxt.setText("已学" + entity.get("studyTime") + "分钟");
		// Rebound each time so a recycled row reports its current member; a click with no listener
		// set does nothing.
		holder.btnNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onViewNoteClick(entity);
			}
		});
		return convertView;
	}

	/**
	 * Replaces any earlier listener; it is read at click time, so it can be set after rows are
	 * shown.
	 */
	public void setOnTaskMemberListener(TaskMemberItemListener listener) {
		this.mListener = listener;
	}

	private class ViewHolder {
		CircleImageView photoImg;
		TextView nameTxt;
		TextView timeTxt;
		Button btnNote;
	}
}

/*
 * Binds study-group forum posts to rows with author, time, text, avatar, approval count and a
 * nested list of replies, recycling rows through a ViewHolder kept in the row tag. Each holder
 * owns a SubListViewAdapter that receives the post's "qaList" on every bind. Reply, pin-to-top and
 * approve clicks call the hosting context, which must be a StudyGroupActivity, and the reply-count
 * link opens AnswerListActivity with the post id. getView never sets the reply-count link's text
 * or visibility, so both come from the layout.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.AnswerListActivity;
import com.gardefen.shop.activity.StudyGroupActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ExpandListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StudyForumListAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * The empty list is replaced by the constructor's argument, and the adapter reads that same
	 * list object afterwards.
	 */
	private List<Map<String,Object>> mList = new ArrayList<Map<String,Object>>();
	public StudyForumListAdapter(Context context,List<Map<String,Object>> list) {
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
        // A fresh row is inflated and its ViewHolder tags itself onto it; recycled rows hand their
        // holder back through getTag.
        if (convertView == null) {
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.studyforum_item, parent,false);
            holder = new ViewHolder(convertView);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        Map<String, Object> map=getItem(position);
        // qaList should be non-null, since the nested adapter counts it.
        List<Map<String,Object>> qalist = (List<Map<String, Object>>) map.get("qaList");
        holder.memberNameTxt.setText((String) map.get("memberName"));
        holder.createTimeTxt.setText((String) map.get("createTime"));
        holder.questionTxt.setText((String) map.get("content"));
        // Avatars here come from photoPath; a missing key puts "null" into the URL.
        PicUtil.displayImage(mContext,"http://www.shop.example" + map.get("photoPath") + "",holder.phoneImg);
        holder.approveNumTxt.setText("" + map.get("approveNum"));
        // The listener reads the post map from the tag set on this bind, so a recycled button acts
        // on its current row.
        holder.replyButtn.setTag(map);
        holder.replyButtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				((StudyGroupActivity) mContext).showPopReply(map);
			}
		});
        // Set visible on every bind, so the pin button shows for every post.
        holder.topButtn.setVisibility(View.VISIBLE);
        holder.topButtn.setTag(map);
        // setForumTop receives the whole post map, not only its id.
        holder.topButtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((StudyGroupActivity) mContext).setForumTop((Map<String, Object>) v.getTag());
			}
		});
        // Points the recycled nested adapter at this post's replies; notify makes it redraw
        // instead of showing the last row's replies.
        holder.adapter.setmList(qalist);
        holder.adapter.notifyDataSetChanged();
        // The approve callback gets the id as a string; a missing id becomes "null".
        holder.zan_linear.setTag(map.get("id"));
        holder.zan_linear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = "" + v.getTag();
				((StudyGroupActivity) mContext).addzan(id);
			}
		});
        holder.totalReplyNumTxt.setTag(map);
        holder.totalReplyNumTxt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				Intent intent = new Intent();
				// The post id travels as a string extra under "subjectID" for AnswerListActivity.
				intent.putExtra("subjectID", "" + map.get("id"));
				intent.setClass(((StudyGroupActivity) mContext), AnswerListActivity.class);
				((StudyGroupActivity) mContext).startActivity(intent);
				((StudyGroupActivity) mContext).overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
			}
		});
		return convertView;
	}
	/**
	 * Looks up each child view once, attaches a nested adapter to the reply list and stores itself
	 * as the row's tag.
	 */
	class ViewHolder {
		TextView questionTxt, memberNameTxt, createTimeTxt;
		CircleImageView phoneImg;
		Button replyButtn, topButtn;
		TextView totalReplyNumTxt;
		ExpandListView listView;
		TextView approveNumTxt;
		LinearLayout zan_linear;
		SubListViewAdapter adapter;
		
		public ViewHolder(View view) {
			questionTxt = (TextView) view.findViewById(R.id.question);
			memberNameTxt = (TextView)view.findViewById(R.id.memberName);
			createTimeTxt = (TextView)view.findViewById(R.id.createTime);
			phoneImg = (CircleImageView) view.findViewById(R.id.phoneImg);
			totalReplyNumTxt = (TextView)view.findViewById(R.id.totalReplyNum);
			approveNumTxt = (TextView) view.findViewById(R.id.approveNum);
			replyButtn = (Button)view.findViewById(R.id.button_reply);
			topButtn = (Button)view.findViewById(R.id.button_top);
			zan_linear = (LinearLayout) view.findViewById(R.id.zan_linear);
			
			listView = (ExpandListView) view.findViewById(R.id.qa_sublistview);
			// The nested adapter starts empty and uses the outer context, so its approve clicks
			// also reach StudyGroupActivity.
			adapter = new SubListViewAdapter(mContext);
			listView.setAdapter(adapter);
			
	        view.setTag(this);
		}
	}
	
	/**
	 * Renders one post's replies inside a row; setmList swaps the list reference and the caller
	 * must notify afterwards.
	 */
	class SubListViewAdapter extends BaseAdapter {
		private Context mContext;
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		
		public SubListViewAdapter(Context context) {
			mContext = context;
		}
		
		public List<Map<String, Object>> getmList() {
			return mList;
		}

		public void setmList(List<Map<String, Object>> mList) {
			this.mList = mList;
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
			GViewHolder holder;
	        if (convertView == null) {
	        	// Reply rows use their own layout, which also shows a creation time.
	        	convertView = LayoutInflater.from(mContext).inflate(R.layout.studyforum_subitem, parent,false);
	            holder = new GViewHolder(convertView);
	        }else {
	            holder = (GViewHolder) convertView.getTag();
	        }
	        
	        Map<String, Object> map=getItem(position);
	        PicUtil.displayImage(mContext,"http://www.shop.example" + map.get("photoPath"),holder.phoneImg);
	        holder.answerTxt.setText((String) map.get("content"));
	        holder.createTimeTxt.setText((String) map.get("createTime"));
	        holder.memberNameTxt.setText((String) map.get("memberName"));
	        holder.approveNumTxt.setText("" + map.get("approveNum"));
	        // Replies use the same addzan callback as posts, identified only by their id.
	        holder.zan_linear.setTag(map.get("id"));
	        holder.zan_linear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String id = "" + v.getTag();
					((StudyGroupActivity) mContext).addzan(id);
				}
			});
			return convertView;
		}
		class GViewHolder {
			TextView answerTxt, memberNameTxt, createTimeTxt;
			LinearLayout zan_linear;
			TextView approveNumTxt;
			CircleImageView phoneImg;
			public GViewHolder(View view) {
				answerTxt = (TextView) view.findViewById(R.id.answer);
				memberNameTxt = (TextView)view.findViewById(R.id.memberName);
				createTimeTxt = (TextView)view.findViewById(R.id.createTime);
				approveNumTxt = (TextView) view.findViewById(R.id.approveNum);
				
				zan_linear = (LinearLayout) view.findViewById(R.id.zan_linear);
				phoneImg = (CircleImageView) view.findViewById(R.id.phoneImg);
		        view.setTag(this);
			}
		}
	}
}

/*
 * Binds a list of question maps to list rows, each showing the author, time, text, avatar and
 * approval count, with a nested list of that question's replies. getView recycles rows through a
 * ViewHolder kept in the row's tag, and each holder owns one SubListViewAdapter that is handed the
 * question's "qaList" on every bind. Reply, approve and reply-count clicks call back into the
 * hosting context, which must be an ExpertViewActivity, or open AnswerListActivity with the
 * question id. The reply-count link appears only when commentNum exceeds the replies carried
 * inline.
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
import com.gardefen.shop.activity.ExpertViewActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ExpandListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QaListAdapter extends BaseAdapter{
	private Context mContext;
	/**
	 * The empty list is replaced by the constructor's argument; the adapter reads that same list
	 * object, so changes to it show after notifyDataSetChanged.
	 */
	private List<Map<String,Object>> mList = new ArrayList<Map<String,Object>>();
	public QaListAdapter(Context context,List<Map<String,Object>> list) {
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
		// Ids are plain positions, so they change when items are inserted or removed.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        // A fresh row is inflated and its ViewHolder tags itself onto it; a recycled row hands its
        // holder back through getTag, so lookups run once per row view.
        if (convertView == null) {
        	convertView = LayoutInflater.from(mContext).inflate(R.layout.qa_item, parent,false);
            holder = new ViewHolder(convertView);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        Map<String, Object> map=getItem(position);
        // qaList must be non-null: the nested adapter counts it and its size is compared with
        // commentNum below.
        List<Map<String,Object>> qalist = (List<Map<String, Object>>) map.get("qaList");
        holder.memberNameTxt.setText((String) map.get("memberName"));
        holder.createTimeTxt.setText((String) map.get("createTime"));
        holder.questionTxt.setText((String) map.get("content"));
        // imgPath is appended to the site host; if the key is missing the URL ends in the text
        // "null".
        PicUtil.displayImage(mContext,"http://www.shop.example" + map.get("imgPath") + "",holder.phoneImg);
        holder.approveNumTxt.setText("" + map.get("approveNum"));
        // The listener is replaced on every bind and reads the row's map from the tag set here, so
        // a recycled button acts on the row it now shows.
        holder.replyButtn.setTag(map);
        holder.replyButtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				((ExpertViewActivity) mContext).showPopReply(map);
			}
		});
        // Swaps the recycled nested adapter over to this question's replies; without the notify
        // call the nested list could keep drawing the previous row's replies.
        holder.adapter.setmList(qalist);
        holder.adapter.notifyDataSetChanged();
        // The approve callback receives the id in string form; a missing id arrives as "null".
        holder.zan_linear.setTag(map.get("id"));
        holder.zan_linear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = "" + v.getTag();
				((ExpertViewActivity) mContext).addqazan(id);
			}
		});
        holder.totalReplyNumTxt.setTag(map);
        holder.totalReplyNumTxt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				Intent intent = new Intent();
				// The id is passed as a string extra, the key AnswerListActivity is given for
				// loading the full reply list.
				intent.putExtra("subjectID", "" + map.get("id"));
				intent.setClass(((ExpertViewActivity) mContext), AnswerListActivity.class);
				((ExpertViewActivity) mContext).startActivity(intent);
				((ExpertViewActivity) mContext).overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
			}
		});
        // commentNum is parsed from its string form, so it must hold an integer. Example:
        // commentNum 5 with 2 inline replies shows "共5条回复 >", while 2 with 2 hides the link.
        int commentNum = Integer.valueOf("" + map.get("commentNum")).intValue();
        if (commentNum > qalist.size()) {
        	holder.totalReplyNumTxt.setText("共" + map.get("commentNum") + "条回复" + " >");
			holder.totalReplyNumTxt.setVisibility(View.VISIBLE);
		}else {
			// Both branches set visibility because recycled rows keep the previous state; GONE
			// also frees the link's space.
			holder.totalReplyNumTxt.setVisibility(View.GONE);
		}
		return convertView;
	}
	/**
	 * Looks up the row's child views once, attaches a nested adapter to the reply list and stores
	 * itself as the row's tag for reuse.
	 */
	class ViewHolder {
		TextView questionTxt, memberNameTxt, createTimeTxt;
		CircleImageView phoneImg;
		Button replyButtn;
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
			zan_linear = (LinearLayout) view.findViewById(R.id.zan_linear);
			
			listView = (ExpandListView) view.findViewById(R.id.qa_sublistview);
			// Starts with an empty list; setmList fills it on each bind. It uses the outer
			// adapter's context, so its callbacks reach the same activity.
			adapter = new SubListViewAdapter(mContext);
			listView.setAdapter(adapter);
			
	        view.setTag(this);
		}
	}
	
	/**
	 * Renders one question's replies inside a row. setmList replaces the list reference wholesale,
	 * and the caller must notify afterwards.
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
	        	convertView = LayoutInflater.from(mContext).inflate(R.layout.qa_subitem, parent,false);
	            holder = new GViewHolder(convertView);
	        }else {
	            holder = (GViewHolder) convertView.getTag();
	        }
	        
	        Map<String, Object> map=getItem(position);
	        // Reply avatars use the same host prefix; a missing imgPath gives a URL ending in
	        // "null".
	        PicUtil.displayImage(mContext,"http://www.shop.example" + map.get("imgPath"),holder.phoneImg);
	        holder.answerTxt.setText((String) map.get("content"));
	        holder.memberNameTxt.setText((String) map.get("memberName"));
	        holder.approveNumTxt.setText("" + map.get("approveNum"));
	        // Each reply's approve click goes to the same addqazan callback as the question,
	        // identified only by the reply's id.
	        holder.zan_linear.setTag(map.get("id"));
	        holder.zan_linear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String id = "" + v.getTag();
					((ExpertViewActivity) mContext).addqazan(id);
				}
			});
	        
			return convertView;
		}
		class GViewHolder {
			TextView answerTxt, memberNameTxt;
			LinearLayout zan_linear;
			TextView approveNumTxt;
			CircleImageView phoneImg;
			public GViewHolder(View view) {
				answerTxt = (TextView) view.findViewById(R.id.answer);
				memberNameTxt = (TextView)view.findViewById(R.id.memberName);
				approveNumTxt = (TextView) view.findViewById(R.id.approveNum);
				zan_linear = (LinearLayout) view.findViewById(R.id.zan_linear);	
				phoneImg = (CircleImageView) view.findViewById(R.id.phoneImg);
		        view.setTag(this);
			}
		}
	}
}

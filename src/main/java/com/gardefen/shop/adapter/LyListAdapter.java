/*
 * Binds a list of message maps to rows that show the author, time, text, an avatar and an approval
 * count, plus a nested list of replies fed by the map's "qaList". The nested list is driven by
 * SubListViewAdapter: each inflated row's ViewHolder creates one, and getView swaps in the current
 * message's replies on every bind. The reply button, the like area and the total-reply label all
 * call into the hosting context cast to AudioPlayerActivity, so clicks throw ClassCastException
 * unless the adapter was built with that activity. Reply rows bind the same way, and their like
 * clicks go to the same activity method.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.AudioPlayerActivity;
import com.gardefen.shop.activity.ReplyListActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ExpandListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: LyListAdapter
 * @Description: 留言列表适配器
 *
 */
public class LyListAdapter extends BaseAdapter{
	
	/**
	 * The empty list is replaced by the constructor argument and the reference is kept as is, so
	 * later changes to the caller's list appear after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	private Context mContext;
	
	public LyListAdapter(Context context, List<Map<String, Object>> list){
		this.mContext = context;
		this.mList = list;
	}
	
	@Override
	public int getCount() {
		return this.mList.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return this.mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// With no recycled row, the layout is inflated against parent with attachToRoot false so
		// its layout params apply, and the ViewHolder constructor stores itself as the tag that
		// the else branch reads back.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.mContext).inflate(R.layout.qa_item, parent, false);
			holder = new ViewHolder(convertView);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		Map<String, Object> item = getItem(position);
		
		// qaList feeds the nested adapter and its size is compared below, so a message without
		// this key fails with NullPointerException at qaList.size().
		List<Map<String, Object>> qaList = (List<Map<String, Object>>)item.get("qaList");
		// 留言
		holder.memberNameTxt.setText((String)item.get("memberName"));
		holder.createTimeTxt.setText((String)item.get("createTime"));
		holder.questionTxt.setText((String)item.get("content"));
		// The avatar URL is the fixed host followed by imgPath exactly as stored; a missing
		// imgPath appends the text "null".
		PicUtil.displayImage(mContext, "http://www.bookstore.example" + item.get("imgPath"), holder.phoneImg);
		// Appending "" turns the numeric count into text; passing an int to setText would instead
		// be read as a string resource id.
		holder.approveNumTxt.setText(item.get("approveNum") + "");
		// 回复
		holder.replyButtn.setTag(item);
		// The listener reads the message from the view's tag rather than from position, and the
		// tag is rewritten on every bind, so a recycled button always acts on the row it currently
		// shows.
		holder.replyButtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> map = (Map<String, Object>)v.getTag();
				((AudioPlayerActivity) mContext).showPopReply(map);
			}
		});
		
		// 有回复
		holder.adapter.setmList(qaList);
		// Without the notify, a recycled row would keep drawing the previous message's replies in
		// its nested list.
		holder.adapter.notifyDataSetChanged();
		
		// 点赞
		holder.zan_linear.setTag(item.get("id"));
		// The message id is read back from the tag and turned into text, so a missing id is sent
		// to addlyzan as "null".
		holder.zan_linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String subjectID = v.getTag() + "";
				((AudioPlayerActivity)mContext).addlyzan(subjectID);
			}
		});
		
		
		holder.totalReplyNumTxt.setTag(item);
		// Tapping the total-reply label opens ReplyListActivity with the message id in the
		// "subjectID" extra and a right-to-left slide transition.
		holder.totalReplyNumTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> map = (Map<String, Object>)v.getTag();
				Intent intent=new Intent();
				intent.putExtra("subjectID", map.get("id") + "");
				intent.setClass(((AudioPlayerActivity) mContext), ReplyListActivity.class);
				((AudioPlayerActivity) mContext).startActivity(intent);
				((AudioPlayerActivity) mContext).overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});
		// The label appears only when the server count exceeds the replies shown inline. For
		// example, commentNum 8 with 3 entries in qaList shows "共8条回复 >", while 3 and 3 hides it.
		// commentNum must parse as a whole number, because Integer.valueOf throws on text such as
		// "8.0".
		if(Integer.valueOf(item.get("commentNum") + "") > qaList.size()){
			holder.totalReplyNumTxt.setText("共"+ item.get("commentNum") +"条回复 >");
			holder.totalReplyNumTxt.setVisibility(View.VISIBLE);
		}else{
			holder.totalReplyNumTxt.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		// 留言
		TextView questionTxt, memberNameTxt, createTimeTxt, totalReplyNumTxt, approveNumTxt;
		CircleImageView phoneImg;
		Button replyButtn;
		SubListViewAdapter adapter;
		LinearLayout zan_linear;
		ExpandListView listView;
		public ViewHolder(View view) {
			questionTxt = (TextView) view.findViewById(R.id.question);
			memberNameTxt = (TextView) view.findViewById(R.id.memberName);
			createTimeTxt = (TextView) view.findViewById(R.id.createTime);
			phoneImg = (CircleImageView)view.findViewById(R.id.phoneImg);
			totalReplyNumTxt = (TextView) view.findViewById(R.id.totalReplyNum);
			approveNumTxt = (TextView) view.findViewById(R.id.approveNum);
			// 回复
			replyButtn = (Button) view.findViewById(R.id.button_reply);
			// 点赞
			zan_linear = (LinearLayout) view.findViewById(R.id.zan_linear);
			// 回复列表
			listView = (ExpandListView)view.findViewById(R.id.qa_sublistview);
			// Each row gets its own reply adapter bound to its own ExpandListView; it starts empty
			// until getView calls setmList.
			adapter = new SubListViewAdapter(mContext);
			listView.setAdapter(adapter);
			view.setTag(this);
		}
	}
	
	/**
	 * Reply-list adapter; it uses the outer adapter's activity context for inflating and for like
	 * callbacks.
	 */
	class SubListViewAdapter extends BaseAdapter{
		
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		private Context mContext;
		
		public List<Map<String, Object>> getmList() {
			return mList;
		}

		/**
		 * Replaces the list reference without notifying, so callers must call
		 * notifyDataSetChanged, as the outer getView does. A null list makes getCount throw.
		 */
		public void setmList(List<Map<String, Object>> mList) {
			this.mList = mList;
		}

		public SubListViewAdapter(Context context){
			this.mContext = context;
		}
		
		@Override
		public int getCount() {
			return this.mList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return this.mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GViewHolder gholder;
			if (convertView == null) {
				convertView = LayoutInflater.from(this.mContext).inflate(R.layout.qa_subitem, parent, false);
				gholder = new GViewHolder(convertView);
			}else{
				gholder = (GViewHolder) convertView.getTag();
			}
			
			Map<String, Object> subItem = getItem(position);
			//　回复
			PicUtil.displayImage(mContext, "http://www.bookstore.example" + subItem.get("imgPath"), gholder.phoneImg);
			gholder.answerTxt.setText((String)subItem.get("content"));
			gholder.memberNameTxt.setText((String)subItem.get("memberName"));
			gholder.approveNumTxt.setText(subItem.get("approveNum") + "");
			// 点赞
			gholder.zan_linear.setTag(subItem.get("id"));
			// Reply likes go through the same addlyzan call as message likes; only the id taken
			// from the tag tells them apart.
			gholder.zan_linear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String subjectID = v.getTag() + "";
					((AudioPlayerActivity)mContext).addlyzan(subjectID);
				}
			});
			return convertView;
		}
		
		class GViewHolder {
			// 子评论
			TextView answerTxt, memberNameTxt, approveNumTxt;
			CircleImageView phoneImg;
			LinearLayout zan_linear;
			public GViewHolder(View view) {
				answerTxt = (TextView) view.findViewById(R.id.answer);
				memberNameTxt = (TextView) view.findViewById(R.id.memberName);
				approveNumTxt = (TextView) view.findViewById(R.id.approveNum);
				zan_linear = (LinearLayout)view.findViewById(R.id.zan_linear);
				phoneImg = (CircleImageView) view.findViewById(R.id.phoneImg);
				view.setTag(this);
			}
		}
		
	}

	
	
}

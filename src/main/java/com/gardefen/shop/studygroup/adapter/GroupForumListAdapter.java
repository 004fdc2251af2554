/*
 * Shows a study group's forum questions. Each row has the creator's name, the time, the text, an
 * avatar, an approve count and a nested list of answers taken from the row's qaList. Creator ids
 * at both levels are turned into display names through the map given to setMemberMap, so that call
 * has to happen before any rows are bound. Taps go to the hosting context, which the handlers cast
 * to TaskOverviewActivity. Reply opens its reply popup, the approve area calls addzan with the
 * record id, and the reply count starts AnswerListActivity for that question.
 */
package com.gardefen.shop.studygroup.adapter;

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
import com.gardefen.shop.activity.AnswerListActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ExpandListView;
import com.gardefen.shop.studygroup.activity.TaskOverviewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupForumListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The constructor replaces this empty list with the caller's list and keeps that list by
     * reference.
     */
    private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
    /**
     * Maps a creator id to a display name. The inner SubListViewAdapter reads it through the outer
     * instance, so both levels share one map.
     */
    private Map<String, String> memberMap;

    public GroupForumListAdapter(Context mContext, List<Map<String, Object>> mList) {
        this.mContext = mContext;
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
        ViewHolder holder;
        if (convertView == null) {
            // Inflating against the parent with attach set to false gives the row layout params
            // for the list without adding it to the list. The ViewHolder constructor caches the
            // children and stores itself as the tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.studyforum_item, parent, false);
            holder = new ViewHolder(convertView);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String,Object> map = getItem(position);
        // qaList is cast to a list of answer maps and handed to this row's nested adapter further
        // down.
        List<Map<String, Object>> subMap = (List<Map<String, Object>>) map.get("qaList");
        // A creator with no entry in memberMap, or with an empty name, gets a fixed fallback label
        // instead, so rows by people missing from the map still render.
        if(memberMap.get((String) map.get("creater")) != null && !"".equals(memberMap.get((String) map.get("creater")))){
            holder.memberNameTxt.setText(memberMap.get((String) map.get("creater")));
        }else{
            holder.memberNameTxt.setText("已退出");
        }
        holder.createTimeTxt.setText((String) map.get("createTime"));
        holder.questionTxt.setText((String) map.get("content"));
        PicUtil.displayImage(mContext,"http://www.shop.example"+map.get("photoPath"),holder.phoneImg);
        // Concatenating with "" turns the count into text whatever its type. A missing key shows
        // "null".
        holder.approveNumTxt.setText(""+map.get("approveNum"));
        // The whole question map is stored in the button's tag, so the handler gets the record
        // bound most recently and not the one from when the row was first made.
        holder.replyButtn.setTag(map);
        holder.replyButtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String ,Object> map = (Map<String ,Object>)v.getTag();
                ((TaskOverviewActivity)mContext).showPopReply(map);
            }
        });

        // Each holder owns one SubListViewAdapter, created with the row. Rebinding swaps in the
        // new question's answers, and notifyDataSetChanged redraws the nested list.
        holder.adapter.setmList(subMap);
        holder.adapter.notifyDataSetChanged();
        // Only the id goes on the approve area. The handler turns it into a string, so a numeric
        // id of 12 reaches addzan as "12".
        holder.zan_linear.setTag(map.get("id"));

        holder.zan_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id=""+v.getTag();
                ((TaskOverviewActivity)mContext).addzan(id);
            }
        });


        holder.totalReplyNumTxt.setTag(map);
        holder.totalReplyNumTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object>  item = (Map<String, Object> )  v.getTag();
                Intent intent = new Intent();
                // The question id is passed in string form as the subjectID extra.
                intent.putExtra("subjectID", item.get("id") + "");
                // The host activity starts the answer list and then applies a slide-in-from-right,
                // slide-out-to-left transition.
                intent.setClass((TaskOverviewActivity)mContext, AnswerListActivity.class);
                ((TaskOverviewActivity)mContext).startActivity(intent);
                ((TaskOverviewActivity)mContext).overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
            }
        });

        return convertView;
    }


    /**
     * Holds one question row's children. It also builds that row's nested answer list and its
     * adapter, once per inflated row.
     */
    class ViewHolder{
        TextView questionTxt;
        TextView memberNameTxt;
        TextView createTimeTxt;
        CircleImageView phoneImg;
        TextView totalReplyNumTxt;
        Button replyButtn;
        TextView approveNumTxt;
        LinearLayout zan_linear;
        ExpandListView listView;
        SubListViewAdapter adapter;

        public ViewHolder(View convertView) {
            this.questionTxt = (TextView) convertView.findViewById(R.id.question);
            this.memberNameTxt = (TextView) convertView.findViewById(R.id.memberName);
            this.createTimeTxt = (TextView) convertView.findViewById(R.id.createTime);
            this.phoneImg = (CircleImageView) convertView.findViewById(R.id.phoneImg);
            this.totalReplyNumTxt = (TextView) convertView.findViewById(R.id.totalReplyNum);
            this.approveNumTxt=(TextView) convertView.findViewById(R.id.approveNum);
            this.replyButtn = (Button) convertView.findViewById(R.id.button_reply);
            this.zan_linear=(LinearLayout)convertView.findViewById(R.id.zan_linear);
            this.listView=(ExpandListView)convertView.findViewById(R.id.qa_sublistview);
            this.adapter=new SubListViewAdapter(mContext);
            listView.setAdapter(adapter);
            // Storing the holder here is what lets getView get it back from a recycled view.
            convertView.setTag(this);
        }
    }

    /**
     * Has to be called before the list is first drawn, because both adapters look up names here on
     * every bind.
     */
    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    /**
     * Adapter for the answers under one question. It starts empty and gets its data through
     * setmList each time the outer row is bound.
     */
    class SubListViewAdapter extends BaseAdapter {
        private Context mContext;
        private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();

        public SubListViewAdapter(Context mContext) {
            this.mContext = mContext;
        }

        public List<Map<String, Object>> getmList() {
            return mList;
        }

        /**
         * Swaps the reference without notifying anyone. The outer getView calls
         * notifyDataSetChanged right after.
         */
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
                convertView = LayoutInflater.from(mContext).inflate(R.layout.studyforum_subitem, parent, false);
                holder = new GViewHolder(convertView);
            } else {
                holder = (GViewHolder) convertView.getTag();

            }
            Map<String, Object> item = getItem(position);
            // The answer avatar uses the same host prefix as the question avatar.
            PicUtil.displayImage(mContext,"http://www.shop.example"+item.get("photoPath"),holder.phoneImg);
            holder.answerTxt.setText((String) item.get("content"));
            holder.createTimeTxt.setText((String) item.get("createTime"));

            // Applies the same fallback-label rule as the question row, using the outer adapter's
            // memberMap.
            if(memberMap.get((String) item.get("creater")) != null&&!"".equals(memberMap.get((String) item.get("creater")))){
                holder.memberNameTxt.setText(memberMap.get((String) item.get("creater")));
            }else{
                holder.memberNameTxt.setText("已退出");
            }
            holder.approveNumTxt.setText(""+item.get("approveNum"));

            // Answers use the same addzan path as questions, keyed by the answer's own id.
            holder.zan_linear.setTag(item.get("id"));
            holder.zan_linear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id=""+v.getTag();
                    ((TaskOverviewActivity)mContext).addzan(id);
                }
            });

            return convertView;
        }

        class GViewHolder {
            TextView answerTxt;
            TextView memberNameTxt;
            TextView createTimeTxt;
            TextView approveNumTxt;
            CircleImageView phoneImg;
            LinearLayout zan_linear;

            public GViewHolder(View view) {
                this.answerTxt = (TextView) view.findViewById(R.id.answer);
                this.memberNameTxt = (TextView) view.findViewById(R.id.memberName);
                this.createTimeTxt = (TextView) view.findViewById(R.id.createTime);
                this.approveNumTxt=(TextView)view.findViewById(R.id.approveNum);
                this.zan_linear=(LinearLayout)view.findViewById(R.id.zan_linear);
                this.phoneImg = (CircleImageView) view.findViewById(R.id.phoneImg);
                view.setTag(this);
            }
        }
    }
}

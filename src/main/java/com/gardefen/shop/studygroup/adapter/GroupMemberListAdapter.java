/*
 * Shows group members with their avatar, name and mobile number, plus agree, reject or
 * remove/leave buttons depending on who is viewing. setIsAdmin and setMemberId describe the
 * viewer, and setOnMemberListener supplies the callbacks. getView and the click handlers read all
 * three, so they need to be set before the list is shown. Each button carries its row position in
 * its tag and reports the map at that position to the matching listener method.
 */
package com.gardefen.shop.studygroup.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.common.CircleImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.Map;

public class GroupMemberListAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, Object>> entities;
    private MemberItemListener mMemberItemListener;
    private String isAdmin;
    private String memberId;
    /**
     * The holder is an adapter field rather than a local variable, so every getView call
     * overwrites it with the row being bound.
     */
    ViewHolder holder;

    public interface MemberItemListener {
        void onAgreeClick(Map<String, Object> entity);

        void onRejectClick(Map<String, Object> entity);

        void onDeleteClick(Map<String, Object> entity);

    }

    public GroupMemberListAdapter(Context context, List<Map<String, Object>> entities) {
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
        final Map<String, Object> entity = this.entities.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater from = LayoutInflater.from(this.context);
            convertView = from.inflate(R.layout.activity_group_memberlist_item, null);
            holder.photoImg = (CircleImageView) convertView.findViewById(R.id.photo);
            holder.nameTxt = (TextView) convertView.findViewById(R.id.name);
            holder.mobileTxt = (TextView) convertView.findViewById(R.id.mobile);
            holder.btnAgree = (Button) convertView.findViewById(R.id.btn_agree);
            holder.btnReject = (Button) convertView.findViewById(R.id.btn_reject);
            holder.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
            holder.toolBar = (LinearLayout) convertView.findViewById(R.id.toolBar);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        String imgUrl = "http://www.shop.example" + entity.get("photoPath");
        // The avatar view is captured in a final local so the anonymous loading listener reaches
        // the view bound in this call.
        final CircleImageView photoImg = holder.photoImg;
        // If the avatar fails to load, a bundled default avatar is shown instead. The other
        // loading callbacks do nothing.
        PicUtil.displayImage(this.context, imgUrl, holder.photoImg, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
               photoImg.setImageResource(R.drawable.rentread_avatar);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        // A userType of "2" adds a fixed suffix after the name. Any other value, including null,
        // shows the bare name.
        if ("2".equals(entity.get("userType"))) {//导师
            holder.nameTxt.setText((String) entity.get("userName") + "(导师)");
        } else {
            holder.nameTxt.setText((String) entity.get("userName"));
        }
        holder.mobileTxt.setText((String) entity.get("userMobile"));
        holder.btnAgree.setTag(position);
        holder.btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is cast straight to Integer here, which works because setTag received
                // the int position autoboxed.
                final int pos = (Integer) v.getTag();
                final Map<String, Object> entity = GroupMemberListAdapter.this.entities.get(pos);
                mMemberItemListener.onAgreeClick(entity);
            }
        });
        holder.btnReject.setTag(position);
        holder.btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = (Integer) v.getTag();
                final Map<String, Object> entity = GroupMemberListAdapter.this.entities.get(pos);
                mMemberItemListener.onRejectClick(entity);
            }
        });
        holder.btnDelete.setTag(position);
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = (Integer) v.getTag();
                final Map<String, Object> entity = GroupMemberListAdapter.this.entities.get(pos);
                mMemberItemListener.onDeleteClick(entity);
            }
        });

        // isAdmin is compared as a string, so null or any value other than "1" takes the non-admin
        // branch. Non-admins never see agree or reject. They see the delete button only on their
        // own row, where it is relabelled as leave.
        if (!"1".equals(this.isAdmin)) {//操作人不是管理员
            holder.btnReject.setVisibility(View.GONE);
            holder.btnAgree.setVisibility(View.GONE);
            // The row's userId is compared with the id given to setMemberId, so the map needs a
            // userId entry.
            if (entity.get("userId").equals(this.memberId)) {//显示自己的退出按钮
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnDelete.setText("退出");
            } else {
                holder.btnDelete.setVisibility(View.GONE);
            }
        } else {//操作人是管理员
            // For admins the same delete button becomes a remove action. Visibility is set in each
            // branch because recycled views carry over the state of other rows.
            holder.btnDelete.setText("移除");
            // An isValid of "0" is a pending join request, which shows only agree and reject. An
            // isValid of "1" is an active member, which shows only remove.
            if ("0".equals(entity.get("isValid"))) {//申请加入的，未同意
                holder.btnDelete.setVisibility(View.GONE);
                holder.btnAgree.setVisibility(View.VISIBLE);//同意
                holder.btnReject.setVisibility(View.VISIBLE);//拒绝
            } else if ("1".equals(entity.get("isValid"))) {//正常群组成员
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnAgree.setVisibility(View.GONE);
                holder.btnReject.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Compared against "1" on each bind, so call notifyDataSetChanged after changing it to refresh
     * the buttons.
     */
    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    private class ViewHolder {
        CircleImageView photoImg;
        TextView nameTxt;
        TextView mobileTxt;
        TextView joinTimeTxt;
        Button btnAgree;
        Button btnReject;
        Button btnDelete;
        LinearLayout toolBar;
    }


    public void setOnMemberListener(MemberItemListener mMemberItemListener) {
        this.mMemberItemListener = mMemberItemListener;
    }

}

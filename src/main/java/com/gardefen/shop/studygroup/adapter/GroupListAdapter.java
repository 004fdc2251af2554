/*
 * Lists groups the user can join. Each row shows the group name with its number in parentheses,
 * the number again on its own, and a join area. Rows reuse a ViewHolder cached in the view's tag.
 * Tapping the join area looks up the map for that row and hands it to the listener set through
 * setOnViewBtnClickListener, which has to be registered before taps arrive.
 */
package com.gardefen.shop.studygroup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardefen.reader.R;

import java.util.List;
import java.util.Map;

public class GroupListAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, Object>> groupList;
    private GroupListBtnListener mBtnListener;

    public GroupListAdapter(Context context, List<Map<String, Object>> groupList) {
        this.context = context;
        this.groupList = groupList;
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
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
            LayoutInflater from = LayoutInflater.from(this.context);
            // A null root means the row uses the list's default layout params instead of its own.
            convertView = from.inflate(R.layout.activity_grouplist_item, null);
            holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
            holder.groupNum = (TextView) convertView.findViewById(R.id.groupNum);
            holder.LinearLayout_join = (LinearLayout) convertView.findViewById(R.id.LinearLayout_join);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String ,Object> map = groupList.get(position);
        // For example, groupName "Math" with groupNum 5 shows as "Math  (5)", with two spaces
        // before the parenthesis. A missing key shows "null".
        holder.groupName.setText(map.get("groupName")+"  ("+map.get("groupNum")+")");
        holder.groupNum.setText(""+map.get("groupNum"));
        // The position tag is rewritten on every bind so a recycled row reports its current index.
        // The handler parses it back through a string to fetch the map.
        holder.LinearLayout_join.setTag(position);
        holder.LinearLayout_join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = Integer.valueOf(""+v.getTag());
                Map<String, Object> item=groupList.get(pos);
                mBtnListener.onViewBtnClick(item);
            }
        });

        return convertView;
    }
    class ViewHolder {
        TextView groupName;
        TextView groupNum;
        LinearLayout LinearLayout_join;
    }

    /**
     * The single callback for the join area. It receives the row's map as it stood when the tap
     * happened.
     */
    public interface GroupListBtnListener{
        void onViewBtnClick(Map<String, Object> item);
    }

    /**
     * Replaces any earlier listener. Only one is held at a time.
     */
    public  void setOnViewBtnClickListener(GroupListBtnListener mBtnListener){
        this.mBtnListener = mBtnListener;


    }
}

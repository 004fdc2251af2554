/*
 * Shows the user's own groups. Each row has the group name followed by its number in parentheses,
 * and the number again in a separate field. There is no click handling, and rows reuse a
 * ViewHolder cached in the view's tag.
 */
package com.gardefen.shop.studygroup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardefen.reader.R;

import java.util.List;
import java.util.Map;

public class MyGroupListAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, Object>> groupList;

    public MyGroupListAdapter(Context context, List<Map<String, Object>> groupList) {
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
        // Inflation and view lookup run only for a new row. A recycled row just gets its holder
        // back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater from = LayoutInflater.from(this.context);
            // A null root means the list supplies default layout params for the row.
            convertView = from.inflate(R.layout.tab_studycenter_group_item, null);
            holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
            holder.groupNum = (TextView) convertView.findViewById(R.id.groupNum);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String ,Object> map = groupList.get(position);
        // For example, groupName "Art" with groupNum 12 shows "Art  (12)" here and "12" in the
        // number field. A missing key shows "null".
        holder.groupName.setText(map.get("groupName")+"  ("+map.get("groupNum")+")");
        holder.groupNum.setText(""+map.get("groupNum"));
        return convertView;
    }
    class ViewHolder {
        TextView groupName;
        TextView groupNum;
    }
}

/*
 * Supplies a list view with timer choices, one row per string in the caller's list. getView reuses
 * rows through a ViewHolder kept in the row's tag and turns each value into a label. "0" and "1"
 * are special codes, and any other value is shown as a number of minutes.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardefen.reader.R;

import java.util.List;

/**
 * Description: 播放时间adapter
 */
public class AudioPlayTimeAdapter extends BaseAdapter {

    /**
     * Kept by reference, so changes to the caller's list appear after notifyDataSetChanged.
     */
    private List<String> timeList;
    private Context context;

    public AudioPlayTimeAdapter(Context context, List<String> timeList) {
        this.context = context;
        this.timeList = timeList;
    }

    @Override
    public int getCount() {
        return timeList.size();
    }

    @Override
    public Object getItem(int position) {
        return timeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView titleTxt; // 名字
        TextView playTimeTxt;
    }

    /**
     * Only a new row is inflated and searched with findViewById; a recycled row gets its holder
     * back from the tag. For example "30" becomes "30" followed by the minute unit, while "0" and
     * "1" get fixed labels.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.audio_timeitem, null);
            holder.titleTxt = (TextView) convertView.findViewById(R.id.name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String time = timeList.get(position);
        if ("0".equals(time)){
            holder.titleTxt.setText("取消定时关闭");
        } else if ("1".equals(time)){
            holder.titleTxt.setText("当前节目播放完毕关闭");
        } else {
            holder.titleTxt.setText(time + "分钟");
        }
        return convertView;
    }
}

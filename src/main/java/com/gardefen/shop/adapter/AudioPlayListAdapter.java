/*
 * Binds a playlist of maps to simple rows that show each entry's title and its length label
 * prefixed with "时长". Row views are inflated once and cached in a holder on the tag.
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
import java.util.Map;

public class AudioPlayListAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> playList;

    public AudioPlayListAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.playList = data;
    }

    public int getCount() {
        return playList.size();
    }

    public Object getItem(int index) {
        return playList.get(index);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.audio_playitem, null);
            holder.titleTxt=(TextView)convertView.findViewById(R.id.name);
            holder.playTimeTxt = (TextView) convertView.findViewById(R.id.playTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The entry is read fresh on each bind, so a recycled row always shows the entry at its
        // current position.
        Map<String, Object> videoPlay=playList.get(position);
        holder.titleTxt.setText((String)videoPlay.get("title"));
        // playTimeLabel is joined into the text as given, so a missing value shows the word
        // "null".
        holder.playTimeTxt.setText("时长"+videoPlay.get("playTimeLabel"));
        
        return convertView;
    }
    
    class ViewHolder{
    	TextView titleTxt;
    	TextView playTimeTxt;
    }
}

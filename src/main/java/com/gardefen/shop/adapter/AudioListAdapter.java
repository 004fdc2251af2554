/*
 * Binds audio entries held as maps to rows showing a cover image, title, author, optional reader,
 * a paid marker and play and episode counts. The white shadowed background on the cover is built
 * only when a row is first inflated, so recycled rows keep it. The cover image is loaded from the
 * store host plus coverPath on every bind. dip2px converts the shadow sizes from dp to pixels
 * using the screen density.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.util.ShadowProperty;
import com.gardefen.shop.util.ShadowViewDrawable;

import java.util.List;
import java.util.Map;

public class AudioListAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> entities;

    public AudioListAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.entities = data;
    }

    public int getCount() {
        return entities.size();
    }

    public Object getItem(int index) {
        return entities.get(index);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Map<String,Object> entity=entities.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.audio_item, null);
            holder.coverImg  = (ImageView) convertView.findViewById(R.id.cover);
            holder.logoImg  = (ImageView) convertView.findViewById(R.id.audio_logo);
            holder.title=(TextView)convertView.findViewById(R.id.name);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.reader = (TextView) convertView.findViewById(R.id.reader);
            holder.playNum = (TextView) convertView.findViewById(R.id.playNum);
            holder.videoNum = (TextView) convertView.findViewById(R.id.videoNum);
            // Shadow radius is 4 dp with zero x and y offset; the shadow parameters are fixed, so
            // they are set once per inflated row.
            ShadowProperty sp = new ShadowProperty().setShadowColor(0x77000000).setShadowDy(dip2px(context, 0))
    				.setShadowDx(dip2px(context, 0)).setShadowRadius(dip2px(context, 4))
    				.setShadowSide(4369);
    		ShadowViewDrawable sd = new ShadowViewDrawable(sp, Color.WHITE, 0, 0);
    		// setBackground exists from API 16; older versions use setBackgroundDrawable instead.
    		if (Build.VERSION.SDK_INT >= 16) {
    			holder.coverImg.setBackground(sd);
			} else {
				holder.coverImg.setBackgroundDrawable(sd);
			}
    		// Makes the cover view draw in software rather than with hardware acceleration.
    		ViewCompat.setLayerType(holder.coverImg, View.LAYER_TYPE_SOFTWARE, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		// The cover URL is the fixed host joined with the entry's coverPath.
		PicUtil.displayImage(context,"http://www.store.example"+entity.get("coverPath"), holder.coverImg);
		
        holder.title.setText((String)entity.get("name"));
        holder.author.setText("作者："+entity.get("authorName"));
        // The reader line is hidden both when the value is absent and when it is the literal
        // string "null".
        if(entity.get("reader")!=null && !"null".equals(entity.get("reader"))){
        	holder.reader.setText("朗读者："+entity.get("reader"));
        	holder.reader.setVisibility(View.VISIBLE);
        }else{
        	holder.reader.setVisibility(View.GONE);
        }
        // The logo only appears when isPayable is exactly the string "1".
        if("1".equals(entity.get("isPayable")))
        	holder.logoImg.setVisibility(View.VISIBLE);
        else
    		holder.logoImg.setVisibility(View.GONE);
        // The counts are joined into the text as they are, so a missing key shows as the word
        // "null".
        holder.playNum.setText("播放"+entity.get("playNum")+"次");
        holder.videoNum.setText("共"+entity.get("videoNum")+"集");
        return convertView;
    }
    private class ViewHolder
    {
    	ImageView coverImg;
    	ImageView logoImg;
    	TextView title;
    	TextView author;
    	TextView reader;
    	TextView playNum;
    	TextView videoNum;
    }
    /**
     * Rounds to nearest pixel by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5 + 0.5
     * = 5.0, so 5 px; any error while reading the density yields 0.
     */
    public static int dip2px(Context context, float dpValue) {
        try {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale + 0.5f);
        } catch (Throwable e) {
            return 0;
        }
    }
}

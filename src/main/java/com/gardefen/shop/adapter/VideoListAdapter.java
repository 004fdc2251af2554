/*
 * Binds video maps to rows of the video_item layout: a cover image loaded by URL, a title, an
 * author line, a cover label and a paid logo. Each newly inflated row gets a shadow drawable
 * behind its cover once, since the shadow does not depend on the entry. The row's views are cached
 * in a ViewHolder on the view's tag.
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

public class VideoListAdapter extends BaseAdapter {
	
	private List<Map<String, Object>> entities;
	private Context context;
	
	public VideoListAdapter(Context context, List<Map<String, Object>> entities) {
		super();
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
		Map<String, Object> entity = entities.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.video_item, null);
			
			holder.coverImg = (ImageView)convertView.findViewById(R.id.cover);
			holder.logoImg= (ImageView) convertView.findViewById(R.id.video_logo);
			holder.title= (TextView) convertView.findViewById(R.id.name);
			holder.author= (TextView) convertView.findViewById(R.id.author);
			holder.coverLogo= (TextView) convertView.findViewById(R.id.cover_logo);
			
			// Built only when a row is first inflated; recycled rows keep the shadow they already
			// have.
			ShadowProperty shadowProperty = new ShadowProperty()
			.setShadowColor(0x77000000)
			.setShadowDy(dip2px(context, 0))
			.setShadowDx(dip2px(context, 0))
			.setShadowRadius(dip2px(context, 4))
			.setShadowSide(4369);
			
			ShadowViewDrawable shadowDrawable = new ShadowViewDrawable(shadowProperty, Color.WHITE, 0, 0);
			// setBackground exists from API 16; older devices take the setBackgroundDrawable path.
			if (Build.VERSION.SDK_INT >= 16) {
			      holder.coverImg.setBackground(shadowDrawable);
			 } else {
				 holder.coverImg.setBackgroundDrawable(shadowDrawable);
			 }
			// the shadow drawable is drawn with a software layer
			ViewCompat.setLayerType(holder.coverImg, View.LAYER_TYPE_SOFTWARE, null);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The entry's coverPath is appended to a fixed host prefix to form the image URL.
		PicUtil.displayImage(context, "http://www.shop-server.example"+entity.get("coverPath"), holder.coverImg);
		holder.title.setText((String)entity.get("name"));
		holder.author.setText("作者："+entity.get("authorName"));
		
		// videoNum is cast to Integer and unboxed, so it must be present. Above 1, for example 3,
		// the label reads "共3集"; otherwise it shows playTimeLabel.
		if((Integer)entity.get("videoNum")>1){
			holder.coverLogo.setText("共"+entity.get("videoNum")+"集");
		}else{
			holder.coverLogo.setText((String)entity.get("playTimeLabel"));
		}

		Object isPayable=entity.get("isPayable");
		// Only the String "1" shows the logo; any other value hides it, which also resets recycled
		// rows.
		if("1".equals(isPayable)){
			holder.logoImg.setVisibility(View.VISIBLE);
		}else{
			holder.logoImg.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Converts dp to pixels, rounding to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 =
	 * 5. Any failure, such as a null context, yields 0.
	 */
	public static int dip2px(Context context, float dpValue) {
	    try {
	        float scale = context.getResources().getDisplayMetrics().density;
	        return (int) (dpValue * scale + 0.5f);
	    } catch (Throwable e) {
	    }
	    return 0;
	}
	
	private class ViewHolder {
		ImageView coverImg;
		ImageView logoImg;
		TextView title;
		TextView author;
		TextView  coverLogo;
	}
}

/*
 * Fills article rows from maps holding an image path, title, styled content and an author id. Each
 * bind loads the author image from the store host plus the entry's imgPath, falling back to a
 * default author drawable when loading fails. Title and summary are rendered as HTML. Tapping the
 * image opens ExpertViewActivity for the entry's authorID, using the row's entity map kept in the
 * image's tag.
 */
package com.gardefen.shop.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.ExpertViewActivity;
import com.gardefen.shop.common.CircleImageView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.Map;

public class ArticleListAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> entities;
    /**
     * A single holder field is reassigned on each getView call, so it always points at the row
     * bound most recently, not at any given row.
     */
    ViewHolder holder;
    private String isMember;

    public ArticleListAdapter(Context context, List<Map<String, Object>> data) {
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
        Map<String,Object> entity=entities.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.article_item, null);
            holder.phoneImg  = (CircleImageView) convertView.findViewById(R.id.phoneImg);
            holder.titleTxt=(TextView)convertView.findViewById(R.id.title);
            holder.summaryTxt = (TextView) convertView.findViewById(R.id.summary);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // the image view of this row, kept for the asynchronous failure callback
        final CircleImageView rowPhoneImg = holder.phoneImg;
        // Only the failure callback acts: it swaps in the default author drawable on the captured
        // row image.
        ImageLoadingListener imgListener = new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				rowPhoneImg.setImageResource(R.drawable.author);
			}
			
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
			
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};
		
		// The image URL is the fixed host joined with the entry's imgPath.
		PicUtil.displayImage(context,"http://www.store.example"+entity.get("imgPath"),holder.phoneImg ,imgListener);
		
        // A non-null title is parsed as HTML; otherwise null is passed on to setText.
        if(entity.get("title")!=null){
            holder.titleTxt.setText(Html.fromHtml((String)entity.get("title")));
        }else{
            holder.titleTxt.setText((String)entity.get("title"));
        }
        // A missing summary shows an empty string, which clears text left over from a recycled
        // row.
        if(entity.get("contentNoStyle")!=null){
            holder.summaryTxt.setText(Html.fromHtml((String)entity.get("contentNoStyle")));
        }else{
            holder.summaryTxt.setText("");
        }
        
        // The entity map is stored on the image so the click listener uses the row's current entry
        // after recycling.
        holder.phoneImg.setTag(entity);
        holder.phoneImg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Map<String,Object> entity=(Map<String,Object>)view.getTag();
				Intent intent = new Intent();
				// The author id is read as a String and passed as the "id" extra; the context must
				// be an Activity for the casts below.
				intent.putExtra("id", (String)entity.get("authorID"));
				intent.setClass(context, ExpertViewActivity.class);
				((Activity) context).startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});
        
        return convertView;
    }
    
    private class ViewHolder
    {
    	CircleImageView phoneImg;
    	TextView titleTxt;
    	TextView summaryTxt;
    }

    /**
     * Holds a membership flag for callers; no code in this adapter reads it.
     */
    public String getIsMember() {
		return isMember;
	}

	public void setIsMember(String isMember) {
		this.isMember = isMember;
	}
}

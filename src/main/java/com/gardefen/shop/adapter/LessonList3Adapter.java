/*
 * Binds lesson maps to lesson_item3 rows showing a cover loaded from a fixed host plus "path", the
 * title, a lesson count ending in "节课" and a "¥" price. Media badges follow "type": "audio" shows
 * the audio and try-listen icons, "video" the video and try-watch icons, and any other value hides
 * them all. A ViewHolder kept in the view tag lets recycled rows be rebound without new lookups.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;

import java.util.List;
import java.util.Map;

public class LessonList3Adapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, Object>> lessonList;
	private LayoutInflater inflater;

	public LessonList3Adapter(Context mContext,
			List<Map<String, Object>> lessonList) {
		super();
		this.mContext = mContext;
		this.lessonList = lessonList;
		this.inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return lessonList.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return lessonList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Map<String, Object> entity = this.lessonList.get(position);

		View view = convertView;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.lesson_item3, null);

			holder.title = (TextView) view.findViewById(R.id.lesson_title);
			holder.image = (ImageView) view.findViewById(R.id.lesson_image);
			holder.lessonNumTxt = (TextView) view.findViewById(R.id.lesson_totalNum);
			// Unlike LessonList2Adapter, the price goes to a view named for it, lesson_price in
			// this layout.
			holder.priceTxt = (TextView) view.findViewById(R.id.lesson_price);
			holder.audioLogo = (ImageView) view.findViewById(R.id.audio_logo);
			holder.videoLogo = (ImageView) view.findViewById(R.id.video_logo);
			holder.tryListenLogo = (ImageView) view.findViewById(R.id.trylisten_logo);
			holder.tryWatchLogo = (ImageView) view.findViewById(R.id.trywatch_logo);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// The relative "path" is joined to a fixed host prefix; without the key the URL ends in
		// "null".
		PicUtil.displayImage(mContext, "http://www.shop-host.example"+entity.get("path"), holder.image);
		holder.title.setText((String) entity.get("title"));
		// The cast needs an Integer or null under "totalNum": 5 shows "5节课", while any other
		// numeric type throws ClassCastException.
		holder.lessonNumTxt.setText((Integer) entity.get("totalNum") + "节课");
		// Plain concatenation: a price of 30 shows "¥30", a missing one "¥null".
		holder.priceTxt.setText("¥" + entity.get("price"));
		
		// A null type becomes the text "null" and so reaches the hide-all branch.
		String type = entity.get("type") + "";
		// Every branch writes all four badge visibilities so nothing carries over from a recycled
		// row.
		if ("audio".equals(type)) {//音频
			holder.videoLogo.setVisibility(View.GONE);
			holder.audioLogo.setVisibility(View.VISIBLE);
			holder.tryListenLogo.setVisibility(View.VISIBLE);
			holder.tryWatchLogo.setVisibility(View.GONE);
		} else if("video".equals(type)){//视频
			holder.videoLogo.setVisibility(View.VISIBLE);
			holder.audioLogo.setVisibility(View.GONE);
			holder.tryListenLogo.setVisibility(View.GONE);
			holder.tryWatchLogo.setVisibility(View.VISIBLE);
		} else {
			holder.videoLogo.setVisibility(View.GONE);
			holder.audioLogo.setVisibility(View.GONE);
			holder.tryListenLogo.setVisibility(View.GONE);
			holder.tryWatchLogo.setVisibility(View.GONE);
		}

		return view;

	}

	/**
	 * Holds the eight row views looked up once when the row is inflated.
	 */
	class ViewHolder {
		public TextView title;
		public ImageView image;
		public TextView lessonNumTxt;
		public TextView priceTxt;
		public ImageView audioLogo;
		public ImageView videoLogo;
		public ImageView tryListenLogo;
		public ImageView tryWatchLogo;
	}

}

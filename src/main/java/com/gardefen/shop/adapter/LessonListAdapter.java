/*
 * Binds lesson maps to lesson_item rows with cover, title, description, lesson count, price, play
 * count and media badges chosen by "type". When a map has been given through setCheckedMap, each
 * row also shows a checked or unchecked box, and tapping the cover toggles that lesson's "videoId"
 * in the map and redraws the list. The map is held by reference, so the caller sees each selection
 * change as it happens.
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

public class LessonListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, Object>> lessonList;
	private LayoutInflater inflater;
	/**
	 * Keys are the "videoId" values of chosen lessons; only presence matters, the stored value is
	 * a marker. Null means no selection handling runs in getView.
	 */
	private Map<String,Object> checkedMap;

	public LessonListAdapter(Context mContext,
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
			view = inflater.inflate(R.layout.lesson_item, null);

			holder.title = (TextView) view.findViewById(R.id.lesson_title);
			holder.desc = (TextView) view.findViewById(R.id.lesson_desc);
			holder.image = (ImageView) view.findViewById(R.id.lesson_image);
			holder.lessonNumTxt = (TextView) view.findViewById(R.id.lesson_totalNum);
			holder.lessonPriceTxt = (TextView) view.findViewById(R.id.lesson_price);
			holder.playNumTxt = (TextView) view.findViewById(R.id.lesson_playnum);
			holder.audioLogo = (ImageView) view.findViewById(R.id.audio_logo);
			holder.videoLogo = (ImageView) view.findViewById(R.id.video_logo);
			holder.tryListenLogo = (ImageView) view.findViewById(R.id.trylisten_logo);
			holder.tryWatchLogo = (ImageView) view.findViewById(R.id.trywatch_logo);
			holder.checkImage = (ImageView) view.findViewById(R.id.itemcheckimg);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		PicUtil.displayImage(mContext, "http://www.shop-host.example"+entity.get("path"), holder.image);
		holder.title.setText((String) entity.get("title"));
		holder.desc.setText((String) entity.get("videoDesc"));
		holder.lessonNumTxt.setText((Integer) entity.get("totalNum") + "节课");
		holder.lessonPriceTxt.setText("¥" + entity.get("price"));
		// The play count is concatenated as-is, so 350 shows "350次".
		holder.playNumTxt.setText(entity.get("playNum") + "次");
		
		// A missing type becomes "null" and falls to the branch that hides every badge.
		String type = entity.get("type") + "";
		// Each branch sets all four badges so a recycled row never keeps the previous lesson's
		// badges.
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

		// Selection only runs once a map is set; checkbox images and cover listeners are left
		// untouched otherwise.
		if(checkedMap!=null){
			// Looks up the raw "videoId" object, while the click handler casts it to String, so
			// ids must be Strings for the two to agree.
			if (checkedMap.containsKey(entity.get("videoId"))) {
				holder.checkImage.setImageResource(R.drawable.checkbox_yesred);
			} else {
				holder.checkImage.setImageResource(R.drawable.checkbox_nogray);
			}
			// The row's id rides on the cover's tag so the listener reads the id of the lesson the
			// row shows now, even after recycling.
			holder.image.setTag(entity.get("videoId"));
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String videoId = (String) v.getTag();
					if (checkedMap.containsKey(videoId)) {
						// Removing an already present id unchecks it, so two taps on the same
						// cover return it to unchecked; notifyDataSetChanged redraws the boxes.
						checkedMap.remove(videoId);
						notifyDataSetChanged();
					} else {
						// "2" is only a marker value; containsKey is all that is checked.
						checkedMap.put(videoId, "2");
						notifyDataSetChanged();
					}
				}
			});
		}

		return view;

	}

	/**
	 * Stores the caller's map by reference; set it before the list draws, or call
	 * notifyDataSetChanged afterwards so rows pick up selection mode.
	 */
	public void setCheckedMap(Map<String,Object> checkedMap) {
		this.checkedMap = checkedMap;
	}

	/**
	 * Caches the eleven views found at inflation so recycled rows are rebound without further
	 * lookups.
	 */
	class ViewHolder {
		public TextView title;
		public TextView desc;
		public ImageView image;
		public TextView lessonNumTxt;
		public TextView lessonPriceTxt;
		public TextView playNumTxt;
		public ImageView audioLogo;
		public ImageView videoLogo;
		public ImageView tryListenLogo;
		public ImageView tryWatchLogo;
		public ImageView checkImage;
	}

}

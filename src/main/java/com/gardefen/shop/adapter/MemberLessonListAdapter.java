/*
 * Binds lesson maps to rows showing an image from the fixed host plus "path", a title, and media
 * logos picked by the "type" value. The inflater is created once in the constructor and reused for
 * every new row, and ViewHolder caches the six child views on the row tag. Every branch of the
 * type check sets all four logo visibilities, so a recycled row never keeps logos from the lesson
 * it showed before.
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

/**
 * @ClassName: MemberLessonListAdapter
 * @Description: 会员的课程列表
 *
 */
public class MemberLessonListAdapter extends BaseAdapter{

	private List<Map<String, Object>> lessonList;
	private LayoutInflater inflater;
	private Context mContext;
	
	public MemberLessonListAdapter(Context context, List<Map<String, Object>> list){
		this.mContext = context;
		this.lessonList = list;
		this.inflater = LayoutInflater.from(this.mContext);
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
		
		ViewHolder holder;
		// The map is fetched before the recycle check, so position must be within the list whether
		// or not a view is reused.
		Map<String, Object> map = lessonList.get(position);
		if(convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the item root's layout params are not taken from the
			// list.
			convertView = inflater.inflate(R.layout.member_lesson_item, null);
			holder.title = (TextView)convertView.findViewById(R.id.lesson_title);
			holder.image = (ImageView)convertView.findViewById(R.id.lesson_image);
			holder.audioLogo = (ImageView)convertView.findViewById(R.id.audio_logo);
			holder.videoLogo = (ImageView)convertView.findViewById(R.id.video_logo);
			holder.tryListenLogo = (ImageView)convertView.findViewById(R.id.trylisten_logo);
			holder.tryWatchLogo = (ImageView)convertView.findViewById(R.id.trywatch_logo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		PicUtil.displayImage(mContext, "http://www.bookstore.example"  + map.get("path"), holder.image);
		holder.title.setText((String)map.get("title"));
		// The literal is compared first, so a null type does not throw. "audio" shows the audio
		// and try-listen logos, "video" shows the video and try-watch logos. Any other value,
		// including "Audio" (equals is case-sensitive) or null, hides all four.
		if("audio".equals(map.get("type"))){
			holder.videoLogo.setVisibility(View.GONE);
			holder.audioLogo.setVisibility(View.VISIBLE);
			holder.tryListenLogo.setVisibility(View.VISIBLE);
			holder.tryWatchLogo.setVisibility(View.GONE);
		}else if("video".equals(map.get("type"))){
			holder.videoLogo.setVisibility(View.VISIBLE);
			holder.audioLogo.setVisibility(View.GONE);
			holder.tryListenLogo.setVisibility(View.GONE);
			holder.tryWatchLogo.setVisibility(View.VISIBLE);
		}else{
			holder.videoLogo.setVisibility(View.GONE);
			holder.audioLogo.setVisibility(View.GONE);
			holder.tryListenLogo.setVisibility(View.GONE);
			holder.tryWatchLogo.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		public TextView title;
		public ImageView image;
		public ImageView audioLogo;
		public ImageView videoLogo;
		public ImageView tryListenLogo;
		public ImageView tryWatchLogo;
	}
}

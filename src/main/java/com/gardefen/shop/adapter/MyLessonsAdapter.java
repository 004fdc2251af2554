/*
 * Shows the user's lessons as list rows, each map giving a title, an image path, a total lesson
 * count, a studied count and a media type. getView recycles rows through a ViewHolder stored in
 * the row's tag and sets every field on each bind. The inflater is created once in the constructor
 * and reused for every new row. This adapter has no click handling.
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

public class MyLessonsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Map<String, Object>> lessonList;
    private Context mContext;

    public MyLessonsAdapter(Context context, List<Map<String, Object>> lessonList) {
        mContext = context;
        this.lessonList = lessonList;
        inflater = LayoutInflater.from(mContext);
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
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder = null;
        Map<String, Object> entity = lessonList.get(position);
        // Only a fresh row is inflated and looked up; a recycled row gets its holder back from the
        // tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.mylesson_item, null);

            viewHolder.title = (TextView) convertView.findViewById(R.id.lesson_title);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.lesson_image);
            viewHolder.lessonNumTxt = (TextView) convertView.findViewById(R.id.lesson_totalNum);
            viewHolder.studyedNumTxt = (TextView) convertView.findViewById(R.id.lesson_studyNum);
            viewHolder.audioLogo = (ImageView)convertView.findViewById(R.id.audio_logo);
            viewHolder.videoLogo = (ImageView)convertView.findViewById(R.id.video_logo);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The relative path from the map is appended to a fixed host prefix before loading; a
        // missing key ends the URL with "null".
        PicUtil.displayImage(mContext, "http://www.bookshop.example" + entity.get("path"), viewHolder.image);
        viewHolder.title.setText((String)entity.get("title"));
        // totalNum and studyNum must be Integer values or absent: another type fails the cast with
        // ClassCastException, an absent key prints "null", and 12 gives "12节课".
        viewHolder.lessonNumTxt.setText((Integer)entity.get("totalNum")+"节课");
        viewHolder.studyedNumTxt.setText("已学习"+(Integer)entity.get("studyNum")+"节");
        // Each branch sets both icons because a recycled row keeps the visibility of its previous
        // bind. "audio" shows only the audio icon, "video" only the video icon, and any other or
        // missing type hides both.
        if("audio".equals(entity.get("type"))){
            viewHolder.videoLogo.setVisibility(View.GONE);
            viewHolder.audioLogo.setVisibility(View.VISIBLE);
        }
        else if("video".equals(entity.get("type"))){
            viewHolder.videoLogo.setVisibility(View.VISIBLE);
            viewHolder.audioLogo.setVisibility(View.GONE);
        }
        else {
            viewHolder.videoLogo.setVisibility(View.GONE);
            viewHolder.audioLogo.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        public TextView title;
        public ImageView image;
        public TextView lessonNumTxt;//课程总数
        public TextView studyedNumTxt;//已学习多少课程
        public ImageView audioLogo;
        public ImageView videoLogo;
    }

}

/*
 * Binds a list of expert records, each a map, into rows showing an avatar, a name and a trimmed
 * introduction, and passes taps back to the host. Each row is inflated once and then reused
 * through a ViewHolder kept in the row's tag. Tapping the avatar calls onViewBtnClick and tapping
 * the row button calls onCheckBtnClick, each with the map at the tapped position, so a listener
 * has to be registered with setOnCheckBtnClickListener before the user can tap.
 */
package com.gardefen.shop.studygroup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.common.CircleImageView;

import java.util.List;
import java.util.Map;

public class GroupExpertListAdapter extends BaseAdapter {

    private Context  context;

    /**
     * The list is kept by reference, so changes the caller makes to it show up after
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> entities;

    private GroupExpertListBtnListener mBtnListener;

    /**
     * Both click handlers in getView look up the map for the tapped row and pass it to one of
     * these methods.
     */
    public interface GroupExpertListBtnListener {
        void onViewBtnClick(Map<String, Object> item);

        void onCheckBtnClick(Map<String, Object> item);
    }

    public GroupExpertListAdapter(Context context, List<Map<String, Object>> entities) {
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
        // The id is only the position, so ids change whenever items are inserted, removed or
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Map<String, Object> entity = this.entities.get(position);
        // A view is inflated only when there is no recycled one. The four child views are looked
        // up once and cached in a ViewHolder stored as the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater from = LayoutInflater.from(this.context);
            // Inflating with a null root ignores the layout root's own layout params, so the list
            // supplies its defaults.
            convertView = from.inflate(R.layout.activity_group_searchexpert_item, null);
            holder.phoneImg = (CircleImageView) convertView.findViewById(R.id.phoneImg);
            holder.titleTxt = (TextView) convertView.findViewById(R.id.title);
            holder.summaryTxt = (TextView) convertView.findViewById(R.id.summary);
            holder.btnExpert = (Button) convertView.findViewById(R.id.btn_setexpert);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();
        // The map's imgPath is appended to a fixed host prefix. A missing imgPath appends the text
        // "null".
        String photoPath = "http://www.shop.example" + entity.get("imgPath");
        PicUtil.displayImage(this.context, photoPath, holder.phoneImg);
        holder.titleTxt.setText((String) entity.get("authorName"));
        String summary = (String) entity.get("introduction");
        // Leading and trailing whitespace in the introduction is stripped before it is shown.
        summary = summary.trim();
        holder.summaryTxt.setText(summary);
        // The tag holds the position rather than the map, and it is rewritten on every bind so a
        // recycled row reports its current index. The handler turns it back into an int through a
        // string: tag 3 becomes "3" and then 3.
        holder.phoneImg.setTag(position);
        holder.phoneImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = Integer.valueOf("" + v.getTag());
                Map<String, Object> entity = GroupExpertListAdapter.this.entities.get(pos);
                mBtnListener.onViewBtnClick(entity);
            }
        });
        // Uses the same position-tag scheme as the avatar, but ends in onCheckBtnClick.
        holder.btnExpert.setTag(position);
        holder.btnExpert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = Integer.valueOf("" + v.getTag());
                        Map<String, Object> entity = GroupExpertListAdapter.this.entities.get(pos);
                        mBtnListener.onCheckBtnClick(entity);
                    }
                });
        return convertView;
    }

    private class ViewHolder {
        CircleImageView phoneImg;
        TextView titleTxt;
        TextView summaryTxt;
        Button btnExpert;
    }

    /**
     * Registers the one listener used by both click paths. Despite the method's name, this
     * listener also receives onViewBtnClick.
     */
    public void setOnCheckBtnClickListener(GroupExpertListBtnListener mBtnListener) {
        this.mBtnListener = mBtnListener;
    }
}

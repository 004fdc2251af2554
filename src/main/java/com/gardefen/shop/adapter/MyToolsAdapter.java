/*
 * Lists downloadable tool files: each row shows a title, a file-type icon chosen from the
 * "affixType" suffix, and two buttons. Both buttons forward the row's map to one ToolBtnListener,
 * passing "view" or "mail" to tell them apart. The listener must be set through
 * setOnViewBtnClickListener before any button is clicked, since the handlers call it without a
 * null check. Rows are recycled through a ViewHolder held in the row's tag.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.reader.R;

import java.util.List;
import java.util.Map;

public class MyToolsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Map<String, Object>> toolsList;
    private Context mContext;
    /**
     * Set only by setOnViewBtnClickListener and null until then; both button handlers dereference
     * it.
     */
    private ToolBtnListener mBtnListener;

    public MyToolsAdapter(Context context, List<Map<String, Object>> toolsList) {
        this.mContext = context;
        this.toolsList = toolsList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return toolsList.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return toolsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder = null;
        Map<String, Object> item = toolsList.get(position);
        // Only a fresh row is inflated; a recycled row gets its holder back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.mytool_item, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tool_title);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.tool_image);
            viewHolder.viewButton = (Button) convertView.findViewById(R.id.button_view);
            viewHolder.sendmailButton = (Button) convertView.findViewById(R.id.button_sendmail);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText((String) item.get("title"));

        // affixType must be a String or absent; the comparisons below treat a missing value as
        // unknown.
        String suffix = (String) item.get("affixType");
        // Suffixes are compared including the leading dot and with exact case, so ".DOC" or "doc"
        // fall through to the last branch.
        if (".doc".equals(suffix) || ".docx".equals(suffix)) {
            viewHolder.image.setImageResource(R.drawable.tool_doc);
        } else if (".xls".equals(suffix) || ".xlsx".equals(suffix)) {
            viewHolder.image.setImageResource(R.drawable.tool_xls);
        } else if (".ppt".equals(suffix) || ".pptx".equals(suffix)) {
            viewHolder.image.setImageResource(R.drawable.tool_ppt);
        } else {
            // Clearing the image keeps a recycled row from showing the previous file's icon when
            // the type is unknown or missing.
            viewHolder.image.setImageDrawable(null);
        }

        viewHolder.viewButton.setTag(position);
        viewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the tag written at this bind and is resolved through
                // getItem, so the map sent is the one currently shown.
                Integer index = (Integer)v.getTag();
                Map<String, Object> item = getItem(index);
                mBtnListener.onViewBtnClick("view", item);
            }
        });

        viewHolder.sendmailButton.setTag(position);
        viewHolder.sendmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer index = (Integer)v.getTag();
                Map<String, Object> item = getItem(index);
                // Same lookup as the view button; only the type string differs, so the listener
                // alone decides what each action does.
                mBtnListener.onViewBtnClick("mail", item);
            }
        });
        return convertView;
    }

    public void setOnViewBtnClickListener(ToolBtnListener listener){
        this.mBtnListener = listener;
    }

    /**
     * Callback shared by both row buttons: type is "view" or "mail", and entity is the row's map
     * taken from toolsList.
     */
    public interface ToolBtnListener{
        void onViewBtnClick(String type, Map<String,Object> entity);
    }

    class ViewHolder {
        public TextView title;
        public ImageView image;
        public Button viewButton;
        public Button sendmailButton;
    }

}

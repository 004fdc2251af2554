/*
 * Binds each exchange-code record, a map from the list passed in, to one list row showing the
 * cover, book name, code and creation time. It also routes the row's two buttons back to the
 * hosting activity. getView reuses recycled rows through a ViewHolder kept in the row's tag and
 * rewrites every field on each bind. It stores the row position in each button's tag so the click
 * handler can look up the entry. The context must be a MyExchangeListActivity, because both click
 * handlers cast it to call continueExchange or shareCode.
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
import com.gardefen.shop.activity.MyExchangeListActivity;

import java.util.List;
import java.util.Map;

/**
 * 我的兑换码列表适配器
 */
public class MyExchangeListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference as passed in; getCount, getView and the click handlers all read it live,
     * so changes to the caller's list must be followed by notifyDataSetChanged.
     */
    private List<Map<String, Object>> entities;

    public MyExchangeListAdapter(Context context, List<Map<String, Object>> entities) {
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
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;
        Map<String, Object> entity = entities.get(position);
        // Only a fresh row pays for inflation and the six findViewById lookups; a recycled row
        // gets its holder back from the tag set below.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_exchangelist_item,null);
            holder.coverImg = (ImageView) convertView.findViewById(R.id.cover);
            holder.bookName = (TextView) convertView.findViewById(R.id.bookName);
            holder.ggkCode = (TextView) convertView.findViewById(R.id.ggkCode);
            holder.exchangeDate = (TextView) convertView.findViewById(R.id.exchangeDate);
            holder.btn_continue = (TextView) convertView.findViewById(R.id.btn_continue);
            holder.btn_share = (TextView) convertView.findViewById(R.id.btn_share);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // The map's relative coverImgPath is appended to a fixed host prefix; a missing key puts
        // the text "null" at the end of the URL.
        PicUtil.displayImage(context, "http://www.bookshop.example" + entity.get("coverImgPath"), holder.coverImg);
        holder.bookName.setText((String)entity.get("bookName"));
        // The code is shown after a fixed label; a missing ggkCode shows the label followed by
        // "null".
        holder.ggkCode.setText("兑换码："+(String)entity.get("ggkCode"));
        holder.exchangeDate.setText((String)entity.get("exchgCreateTime"));

        holder.btn_continue.setTag(position);
        holder.btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the position set at this bind; turning it to a string and back
                // yields an int, so a click on a recycled row uses the position of its latest
                // bind.
                int p = Integer.valueOf(v.getTag()+"");
                final Map<String,Object> entity = entities.get(p);

                ((MyExchangeListActivity)context).continueExchange(entity);
            }
        });

        holder.btn_share.setTag(position);
        holder.btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = Integer.valueOf(v.getTag()+"");
                final Map<String,Object> entity = entities.get(p);

                ((MyExchangeListActivity)context).shareCode(entity);
            }
        });

        return convertView;
    }

    private class ViewHolder{
        ImageView coverImg;
        TextView bookName;
        TextView ggkCode;
        TextView exchangeDate;
        TextView btn_continue;
        TextView btn_share;
    }
}

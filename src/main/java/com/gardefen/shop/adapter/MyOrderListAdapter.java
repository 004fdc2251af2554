/*
 * Renders one order per row: a header with status name, order number and total, a strip of
 * inflated sub-rows (one per entry in the order's itemList), and two action buttons. getView sets
 * up the buttons from the order status and from whether items are paper (isRealBook "1") or
 * electronic. The refund/cancel button calls the activity's delete, and the other button opens
 * MainActivity. Tapping the order number, status or item areas calls view with the orderID.
 * Handlers read the position back from view tags, and the context must be a MyOrderListActivity,
 * since they cast it.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.activity.MyOrderListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的订单列表适配器
 */
public class MyOrderListAdapter extends BaseAdapter {
    private Context context;
	private List<Map<String, Object>> orderList;
    /**
     * Shared field reassigned at the start of every getView call; the click handlers never read it
     * and work only from view tags and orderList.
     */
    private ViewHolder holder;

	public MyOrderListAdapter(Context context, List<Map<String, Object>> orderList) {
		this.context = context;
		this.orderList = orderList;
	}

	@Override
	public int getCount() {
		return orderList.size();
	}

	@Override
	public Object getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder
    {
		TextView text_orderdate;
		TextView text_orderstatnm;
		TextView text_orderno;
		TextView text_orderamo;
		LinearLayout order_frame;
		LinearLayout order_items;
		LinearLayout text_orderstat_layout;
		LinearLayout linear_orderno;
        Button text_orders_army;
        Button text_orders_bkm;
		/**
		 * Item maps of the order being bound, taken from its "itemList" entry; null or empty means
		 * no sub-rows and no item-area listeners are set.
		 */
		List<Map<String, String>> holdList;
    }

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
        final Map<String, Object> dataSource = orderList.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_myorderlist_item, null);
		    holder.text_orderstatnm = (TextView) convertView.findViewById(R.id.text_orderstatnm);
		    holder.text_orderamo = (TextView) convertView.findViewById(R.id.text_orderamo);
            holder.text_orderno = (TextView) convertView.findViewById(R.id.text_orderno);
		    holder.order_frame = (LinearLayout)convertView.findViewById(R.id.order_frame);
			holder.order_items = (LinearLayout)convertView.findViewById(R.id.order_items);
			holder.text_orderstat_layout = (LinearLayout)convertView.findViewById(R.id.text_orderstat_layout);
			holder.linear_orderno = (LinearLayout)convertView.findViewById(R.id.linear_orderno);
            holder.text_orders_army = (Button) convertView.findViewById(R.id.text_orders_army);
            holder.text_orders_bkm = (Button) convertView.findViewById(R.id.text_orders_bkm);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Unchecked cast: the itemList value must be a list of string maps or null, or a later
		// read fails.
		holder.holdList = (List<Map<String, String>>)orderList.get(position).get("itemList");
        final String orderstats = (String) dataSource.get("orderStat");

	    // orderStat must be non-null, since equals is called on it. For "1", "2" and "9" the
	    // button starts hidden and the status is shown black. Any other status, such as "3", shows
	    // the button as "取消订单" with the status in red. The item loop below may still reveal or
	    // relabel the button.
	    if(orderstats.equals("1") || orderstats.equals("2") || orderstats.equals("9")){
            holder.text_orders_bkm.setVisibility(View.GONE);
	    	holder.text_orderstatnm.setText((String) dataSource.get("orderStatName"));
			holder.text_orderstatnm.setTextColor(context.getResources().getColor(R.color.black));
	    }else{
            holder.text_orders_bkm.setVisibility(View.VISIBLE);
            holder.text_orders_bkm.setText("取消订单");
	    	holder.text_orderstatnm.setText((String) dataSource.get("orderStatName"));
			holder.text_orderstatnm.setTextColor(context.getResources().getColor(R.color.red));
	    }
		
	    holder.text_orderno.setText(""+dataSource.get("orderNo"));
		holder.text_orderamo.setText(""+dataSource.get("orderSum"));

        // Both the order-number row and the status block open the order's detail through view,
        // using the position stored in their tag.
        holder.linear_orderno.setTag(position);
        holder.linear_orderno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer r = (Integer) v.getTag();
                Map<String,Object> map = orderList.get(r);
                String orderid = (String) map.get("orderID");
                ((MyOrderListActivity)context).view(orderid);
			}
		});

        holder.text_orderstat_layout.setTag(position);
        holder.text_orderstat_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer r = (Integer) v.getTag();
                Map<String,Object> map = orderList.get(r);
                String orderid = (String) map.get("orderID");
                ((MyOrderListActivity)context).view(orderid);
			}
		});
        // Sub-rows from the previous bind of a recycled row are dropped before this order's items
        // are inflated, so items never pile up.
        holder.order_frame.removeAllViews();
        // The loop sets these when it meets at least one electronic item (isshowarmy) or paper
        // item (isshowbkm); after the loop they decide the button states.
        boolean isshowarmy = false;
        boolean isshowbkm = false;


        LayoutInflater inflater = LayoutInflater.from(context);
        // Clearing the tag and listener first means an order with a null or empty item list keeps
        // no handler from an earlier bind of this row.
        holder.text_orders_bkm.setTag(null);
        holder.text_orders_bkm.setOnClickListener(null);
        if(holder.holdList != null){
            if(holder.holdList.size() > 0){
                for(int j = 0 ; j < holder.holdList.size(); j++){
                    Map<String, String> itemMap = holder.holdList.get(j);
                    // Inflated against order_frame with attachToRoot false so the frame's layout
                    // params apply, then attached explicitly by addView.
                    final View v = inflater.inflate(R.layout.activity_myorderlist_subitem, holder.order_frame, false);
                    ImageView img = (ImageView)v.findViewById(R.id.cargo_img_list_item);
                    PicUtil.displayImage(context, "http://www.bookshop.example" + itemMap.get("coverImgPath"), img);
                    TextView tt = (TextView)v.findViewById(R.id.cargo_detail_booklogo);
                    // Any value other than "1", including a missing key, counts as electronic;
                    // both kinds use the same orange badge and differ only in their one-character
                    // text.
                    if("1".equals(itemMap.get("isRealBook"))){
                        isshowbkm = true;
                        tt.setText("纸");
                        tt.setBackgroundResource(R.drawable.round_bgorange);
                    }else{
                        isshowarmy = true;
                        tt.setText("电");
                        tt.setBackgroundResource(R.drawable.round_bgorange);
                    }
                    holder.order_frame.addView(v);
                }

                // Status "1" with a paper item switches the button to "申请退款" and passes iscancel
                // false. Status "3" keeps "取消订单" with iscancel true. Status "2" with a paper item
                // leaves the button hidden even though a handler is attached.
                boolean isCancel = true;
                if(isshowbkm && orderstats.equals("1")){
                    holder.text_orders_bkm.setText("申请退款");
                    holder.text_orders_bkm.setVisibility(View.VISIBLE);
                    isCancel = false;
                }

                // The tag bundles position, the cancel flag and the item list, so the handler
                // passes all three to delete without depending on adapter state at click time.
                Map<String,Object> dataMap = new HashMap<String, Object>();
                dataMap.put("position",position);
                dataMap.put("iscancel",isCancel);
                dataMap.put("list",holder.holdList);
                holder.text_orders_bkm.setTag(dataMap);
                holder.text_orders_bkm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String,Object> dataMap = (Map<String, Object>) v.getTag();
                        int positionInt = (Integer) dataMap.get("position");
                        boolean iscancel = (Boolean) dataMap.get("iscancel");
                        List<Map<String,String >> listStr = (List<Map<String, String>>) dataMap.get("list");
                        Map<String,Object> map = orderList.get(positionInt);
                        String orderid = (String) map.get("orderID");
                        ((MyOrderListActivity)context).delete(orderid,iscancel,listStr);
                    }
                });
                // The item area and frame are only made clickable when the order has items; both
                // open the order's detail with its orderID.
                holder.order_items.setTag(position);
                holder.order_items.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer r = (Integer) v.getTag();
                        Map<String,Object> map = orderList.get(r);
                        String orderid = (String) map.get("orderID");
                        ((MyOrderListActivity)context).view(orderid);
                    }
                });
                holder.order_frame.setTag(position);
                holder.order_frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer r = (Integer) v.getTag();
                        Map<String,Object> map = orderList.get(r);
                        String orderid = (String) map.get("orderID");
                        ((MyOrderListActivity)context).view(orderid);
                    }
                });

            }
        }

        // Only orders with an electronic item show this button, and it is enabled only for status
        // "1" or "2"; status "9" with an electronic item shows it disabled.
        if(isshowarmy){
            holder.text_orders_army.setVisibility(View.VISIBLE);
            if(orderstats.equals("1") || orderstats.equals("2")){
                holder.text_orders_army.setEnabled(true);
            }else{
                holder.text_orders_army.setEnabled(false);
            }
        }else{
            holder.text_orders_army.setVisibility(View.GONE);
        }

        holder.text_orders_army.setTag(position);
        // The handler ignores the tag and position. It starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing MainActivity in the task are
        // closed, and passes extra "index" as "2".
        holder.text_orders_army.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("index", "2");
                context.startActivity(intent);
            }
        });

		return convertView;
	}
}

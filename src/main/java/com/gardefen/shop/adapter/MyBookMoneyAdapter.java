/*
 * Binds account transaction maps to rows showing the "optTime" time, the "dealTypeForApp" label
 * and a signed amount. The sign and colour depend only on "dealTypeCode": "10", "11" and "12"
 * count as spending and every other code counts as income.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardefen.reader.R;

import java.util.List;
import java.util.Map;

/**
 * @ClassName: MyBookMoneyAdapter
 * @Description: 我的账户中我的书币的适配器
 *
 */
public class MyBookMoneyAdapter extends BaseAdapter {
	
	private Context context;
	private List<Map<String, Object>> entities;
	

	public MyBookMoneyAdapter(Context context, List<Map<String, Object>> entites) {
		this.context = context;
		this.entities = entites;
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_mybookmoney_item, null);
			holder.tradeTime = (TextView)convertView.findViewById(R.id.tradeTime);
			holder.tradeType = (TextView)convertView.findViewById(R.id.tradeType);
			holder.tradeSum = (TextView)convertView.findViewById(R.id.tradeSum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Map<String, Object> entity = entities.get(position);
		holder.tradeTime.setText((String)entity.get("optTime"));
		holder.tradeType.setText((String)entity.get("dealTypeForApp"));
		// Codes are compared as strings, so an Integer 10 in the map would not match and would
		// show as income. For example, code "11" with dealAmount 5 shows "-5" in black_333333,
		// while code "1" shows "+5" in text_orange.
		if("10".equals(entity.get("dealTypeCode")) || "11".equals(entity.get("dealTypeCode")) || "12".equals(entity.get("dealTypeCode"))){
			// 支出
			holder.tradeSum.setText("-" + entity.get("dealAmount"));
			// Both branches set the colour, so a recycled row never keeps the previous row's
			// colour.
			holder.tradeSum.setTextColor(context.getResources().getColor(R.color.black_333333));
		}else{
			// 收入
			holder.tradeSum.setText("+" + entity.get("dealAmount"));
			holder.tradeSum.setTextColor(context.getResources().getColor(R.color.text_orange));
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView tradeTime, tradeType, tradeSum;
	}
	
	

}

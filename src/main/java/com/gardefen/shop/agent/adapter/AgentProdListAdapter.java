/*
 * Turns a list of product maps into list rows, reusing recycled row views through a holder stored
 * in each view's tag. getView reads the keys coverImgPath, prodName, price, prodRemark, adDesc and
 * agentName from the map at each position. It fills the text views directly and starts an
 * asynchronous cover load through PicUtil, showing the nobook drawable if that load fails.
 */
package com.gardefen.shop.agent.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.util.StringUtil;
import com.gardefen.shop.util.ToolUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.Map;

public class AgentProdListAdapter extends BaseAdapter
{
	private Context context;
	private List<Map<String,Object>> entities;
	/**
	 * Shared by every getView call and reassigned on each one, so it only holds the holder of the
	 * row being bound at that moment.
	 */
	ViewHolder holder;

	@SuppressWarnings("rawtypes")
	public AgentProdListAdapter(Context context,List<Map<String,Object>> entities){
		this.context = context;
		this.entities = entities;
	}
	
	@Override
	public int getCount()
	{
		return entities.size();
	}

	@Override
	public Object getItem(int position)
	{
		return entities.get(position);
	}


	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids shift whenever the backing list is reordered or
		// changed.
		return position;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Map entity = (Map) getItem(position);
		// A new row is inflated and its views looked up only when there is no recycled view; a
		// recycled view already carries its holder as the tag.
		if (convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.activity_agent_proditem, null);// 得到item的view
				holder.coverImg = (ImageView) convertView.findViewById(R.id.cover);
				holder.prodName = (TextView) convertView.findViewById(R.id.prodName);
				holder.prodPrice = (TextView) convertView.findViewById(R.id.price);
				holder.prodRemark = (TextView) convertView.findViewById(R.id.prodRemark);
				holder.adDesc = (TextView) convertView.findViewById(R.id.adDesc);
				holder.agentName = (TextView) convertView.findViewById(R.id.agentName);
				convertView.setTag(holder);
		}
		else{
				holder = (ViewHolder) convertView.getTag();
		}
		// Captured in a final local because the listener may run after holder has been reassigned
		// to another row.
		final ImageView coverImg = holder.coverImg;
		PicUtil.displayImage(context, "http://www.estore.example"+ entity.get("coverImgPath")+"?id="+ToolUtil.getCurrentTime(), holder.coverImg, new ImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view){
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason){
					coverImg.setImageResource(R.drawable.nobook);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage){
						}
				@Override
				public void onLoadingCancelled(String imageUri, View view){
				}
		});

		
		holder.prodName.setText((String)entity.get("prodName"));
		// Concatenating with an empty string turns any value into text before parsing, e.g.
		// Integer 12 becomes "12" and then 12.0; a missing price becomes "null", which
		// Double.valueOf rejects with NumberFormatException.
		holder.prodPrice.setText("¥ "+StringUtil.formatDouble(Double.valueOf(""+entity.get("price"))));
		holder.prodRemark.setText((String)entity.get("prodRemark"));
		holder.adDesc.setText((String)entity.get("adDesc"));
		// A missing agentName is appended by string concatenation as the text null.
		holder.agentName.setText("提供方："+(String)entity.get("agentName"));
		return convertView;
	}

	private class ViewHolder {
		ImageView coverImg;
		TextView prodName;
		TextView prodPrice;
		TextView prodRemark;
		TextView adDesc;
		TextView agentName;
	}


}

/*
 * Binds favourite-book maps to rows with a shadowed cover, title, "作者：" plus author, a trimmed
 * summary and a delete control. The shadow background and software layer are set only when a row
 * is first inflated, because recycled rows keep them. Tapping delete sends the row's "favID" to
 * MyCollectionListActivity.delete, so the context must be that activity. dip2px turns the shadow's
 * dp sizes into pixels for the current screen density.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.MyCollectionListActivity;
import com.gardefen.shop.util.ShadowProperty;
import com.gardefen.shop.util.ShadowViewDrawable;

import java.util.List;
import java.util.Map;

/**
 * 
 * @ClassName: MyCollectionListAdapter
 *
 */
public class MyCollectionListAdapter extends BaseAdapter {
	
	private Context context;
	private List<Map<String, String>> entities;

	public MyCollectionListAdapter(Context context, List<Map<String, String>> entites) {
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
			// Inflated with a null parent, so the list does not apply the row root's layout
			// params.
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_mycollection_item, null);
			holder.coverImg = (ImageView)convertView.findViewById(R.id.cover);
			holder.bookTitle = (TextView)convertView.findViewById(R.id.name);
			holder.bookAuthor = (TextView)convertView.findViewById(R.id.author);
			holder.bookDesc = (TextView)convertView.findViewById(R.id.intro);
			holder.linear_delete = (LinearLayout)convertView.findViewById(R.id.linear_delete);
			
			// 封面阴影，4369 为四边都有阴影
			ShadowProperty shadowProperty_store = new ShadowProperty().setShadowColor(0x77000000).setShadowDy(dip2px(context, 0.f))
					.setShadowDx(dip2px(context, 0.f)).setShadowRadius(dip2px(context, 4.f)).setShadowSide(4369);
			ShadowViewDrawable shadowViewDrawable_store = new ShadowViewDrawable(shadowProperty_store, Color.WHITE, 0, 0);
			// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use
			// setBackgroundDrawable with the same drawable.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				holder.coverImg.setBackground(shadowViewDrawable_store);	
			}else {
				holder.coverImg.setBackgroundDrawable(shadowViewDrawable_store);
			}
			// The cover view and its shadow background are drawn in a software layer, set once per
			// inflated row.
			ViewCompat.setLayerType(holder.coverImg, ViewCompat.LAYER_TYPE_SOFTWARE, null);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Map<String, String> entity = entities.get(position);
		PicUtil.displayImage(context, "http://www.bookstore.example" + entity.get("coverImgPath"), holder.coverImg);
		holder.bookTitle.setText((String)entity.get("bookName"));
		holder.bookAuthor.setText("作者：" + entity.get("author"));
		// The summary is trimmed of surrounding whitespace, and a missing "summary" key makes trim
		// throw NullPointerException.
		holder.bookDesc.setText(entity.get("summary").trim());
		
		holder.linear_delete.setTag(entity);
		// The listener reads the map back from the tag, which is rewritten on each bind, so a
		// recycled row deletes the favourite it currently shows.
		holder.linear_delete.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {

				Map<String, String> map = (Map<String, String>)v.getTag();
				((MyCollectionListActivity)context).delete(map.get("favID"));
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder {
		ImageView coverImg;
		LinearLayout linear_delete;
		TextView bookTitle, bookAuthor, bookDesc;
	}
	
	 /**
	  * Pixels are dp times density, plus 0.5 and truncated to round to the nearest pixel. For
	  * example, 4 dp at density 2.75 gives 11.0 + 0.5 = 11.5, which becomes 11, and at density 1.5
	  * gives 6.5, which becomes 6.
	  */
	 public static int dip2px(Context context, float dpValue) {
			
			// Starts at 0 and is returned unchanged if anything in the try throws, so a failure
			// gives zero-size shadow values instead of an exception.
			int pxValue = 0;
			try {
				final float scale = context.getResources().getDisplayMetrics().density;
				pxValue = (int) (dpValue * scale + 0.5f);				
			} catch (Throwable t) {	}
			
			return pxValue;
			
		}

}

/*
 * Binds shopping-cart entries to rows showing cover, a sale-type prefix on the title, a red price,
 * a paper or electronic badge and the quantity, recycling rows through a ViewHolder kept in the
 * view tag. One tag map per bind, holding the row position and quantity TextView, is shared by the
 * minus, add and delete controls. Their listeners fetch the entry by that position, change bookNum
 * on the entry itself, update the text and report to the context, which must be a ShopCarActivity.
 * Gift entries hide every editing control.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.ShopCarActivity;
import com.gardefen.shop.common.ShopCarVo;
import com.gardefen.shop.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopCarListAdapter extends BaseAdapter {

	private Context context;
	private List<ShopCarVo> bookList;

	public ShopCarListAdapter(Context context,List<ShopCarVo> bookList) {
		this.context = context;
		this.bookList = bookList;
	}

	@Override
	public int getCount() {
		return bookList.size();
	}

	@Override
	public Object getItem(int position) {
		return bookList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			v = (View) LayoutInflater.from(context).inflate(R.layout.activity_shopcar_item,null);
			holder.coverImgView = (ImageView) v.findViewById(R.id.cargo_detail_itmbookimg);
			holder.booklogoTxt = (TextView) v.findViewById(R.id.cargo_detail_booklogo);
			holder.bookTitleTxt = (TextView) v.findViewById(R.id.cargo_booktitle);
			holder.bookPriceTxt = (TextView) v.findViewById(R.id.cargo_eprice);
			holder.ebookInfo=(LinearLayout) v.findViewById(R.id.cargo_ebook_info);
			holder.cargo_gift_info=(LinearLayout) v.findViewById(R.id.cargo_gift_info);
			holder.cargo_del=(LinearLayout) v.findViewById(R.id.LinearLayout_delete);
			holder.cargo_minus=(ImageView)v.findViewById(R.id.cargo_minus);
			holder.cargo_add=(ImageView)v.findViewById(R.id.cargo_add);
			holder.buyNumTxt=(TextView) v.findViewById(R.id.cargo_buynum_txt);
			holder.cargo_add_minus=(LinearLayout)v.findViewById(R.id.cargo_add_minus);
			// The holder is stored on the view so recycled rows skip the findViewById lookups.
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		ShopCarVo bookinfo = bookList.get(position);
		PicUtil.displayImage(context, "http://www.shop.example" + bookinfo.getCoverImgPath(), holder.coverImgView);
		// isSelfSale "0" prefixes 【严选】; any other value, null included, prefixes 【自营】.
		if("0".equals(bookinfo.getIsSelfSale())){
			holder.bookTitleTxt.setText("【严选】" + bookinfo.getTitle());
		}else{
			holder.bookTitleTxt.setText("【自营】" + bookinfo.getTitle());
		}
		// Price goes through StringUtil.formatDouble and gets a yuan sign.
		holder.bookPriceTxt.setText("￥" + StringUtil.formatDouble(bookinfo.getPrice()));
		holder.bookPriceTxt.setTextColor(Color.RED);
		holder.buyNumTxt.setText(bookinfo.getBookNum() + "");
		// Book type "1" gets the badge "纸", every other type "电"; both use the same orange
		// background.
		if ("1".equals(bookinfo.getBookType())){//纸版
			holder.booklogoTxt.setText("纸");
			holder.booklogoTxt.setBackgroundResource(R.drawable.round_bgorange);
			
		} else {
			holder.booklogoTxt.setBackgroundResource(R.drawable.round_bgorange);
			holder.booklogoTxt.setText("电");	
		}
		
		//调整图书购买数量
		Map<String,Object> map=new HashMap<String,Object>();
		// Storing the TextView lets the listeners update the quantity text in place without
		// rebinding the whole list.
		map.put("buyNumTxt", holder.buyNumTxt);
		map.put("position",position);
		holder.cargo_minus.setTag(map);
		holder.cargo_minus.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				Map<String,Object> tag=(Map<String, Object>)v.getTag();
				ShopCarVo bookinfo = bookList.get(Integer.valueOf(tag.get("position").toString()));
				// Quantity never drops below 1. Example: bookNum 3 becomes 2, the text shows "2"
				// and updateItemNum gets (bookId, 2); at 1 the click does nothing.
				if(bookinfo.getBookNum()>1){
					((TextView)tag.get("buyNumTxt")).setText((bookinfo.getBookNum()-1)+"");
					bookinfo.setBookNum(bookinfo.getBookNum()-1);
					//更新图书数量
					((ShopCarActivity) context).updateItemNum(bookinfo.getBookId(),bookinfo.getBookNum());
					
				}
			}
		});		
		holder.cargo_add.setTag(map);
		holder.cargo_add.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				Map<String,Object> tag=(Map<String, Object>)v.getTag();
				// No upper bound here. Example: bookNum 2 becomes 3, the text shows "3" and
				// updateItemNum gets (bookId, 3).
				ShopCarVo bookinfo = bookList.get(Integer.valueOf(tag.get("position").toString()));
				((TextView)tag.get("buyNumTxt")).setText((bookinfo.getBookNum()+1)+"");;
				bookinfo.setBookNum(bookinfo.getBookNum()+1);
				//更新图书数量
				((ShopCarActivity) context).updateItemNum(bookinfo.getBookId(),bookinfo.getBookNum());
				
			}
		});	
		
		// Any isGift value other than "1" counts as an ordinary item: paper items get quantity
		// controls, other types show ebookInfo instead.
		if(!"1".equals(bookinfo.getIsGift())){
			//不是赠品，显示删除按钮
			holder.cargo_gift_info.setVisibility(View.GONE);
			if("1".equals(bookinfo.getBookType())){//纸版
				holder.cargo_add_minus.setVisibility(View.VISIBLE);
				holder.ebookInfo.setVisibility(View.GONE);
			}else{
				holder.ebookInfo.setVisibility(View.VISIBLE);
				holder.cargo_add_minus.setVisibility(View.GONE);
			}
			holder.cargo_del.setVisibility(View.VISIBLE);
			holder.cargo_del.setTag(map);
			// Only the bookId is passed on; this adapter does not remove the entry from bookList
			// itself.
			holder.cargo_del.setOnClickListener(new OnClickListener() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					Map<String,Object> tag=(Map<String, Object>)v.getTag();
					ShopCarVo bookinfo = bookList.get(Integer.parseInt(tag.get("position").toString()));
					//删除
					((ShopCarActivity) context).deleteItem(bookinfo.getBookId());
				}
			});	
			
		}else{
			// Every visibility is set in both branches because a recycled row may last have shown
			// the other kind of entry.
			holder.cargo_gift_info.setVisibility(View.VISIBLE);
			holder.ebookInfo.setVisibility(View.GONE);
			holder.cargo_add_minus.setVisibility(View.GONE);
			holder.cargo_del.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * Filled once in getView when a row is inflated; the fields set there are the ones getView
	 * reads back.
	 */
	class ViewHolder {
		ImageView coverImgView;
		TextView booklogoTxt;
		TextView bookTitleTxt, bookAuthorTxt, bookPriceTxt;
		LinearLayout ebookInfo,cargo_gift_info,cargo_del,cargo_add_minus;
		TextView buyNumTxt;
		ImageView cargo_minus,cargo_add;
	}
}

/*
 * Binds store book maps to rows that show a cover, title, price, a sale tag, a summary and a "new"
 * badge, plus a read button and VIP badge for members and an optional selection checkbox. Before
 * the list is shown, the caller sets isMember, the read listener and the checked map, and getView
 * reads them on every bind. When a checked map is set, tapping a cover toggles that book's id in
 * the caller's own map and redraws the list, so the caller sees the selection directly.
 */
package com.gardefen.shop.adapter;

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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.Map;

public class BookListAdapter extends BaseAdapter {

	private List<Map<String, Object>> entities;
	private Context context;
	private String isMember;

	public BookListAdapter(Context context, List<Map<String, Object>> entities) {
		this.context = context;
		this.entities = entities;

	}

	public int getCount() {
		return entities.size();
	}

	public Object getItem(int position) {
		return entities.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView coverLogo;
		ImageView coverImg;
		TextView bookTag;//编辑严选自营图书
		TextView bookTitle;//名称
		TextView bookPrice;//价格
		TextView bookDesc;//书籍描述
		ImageView btnRead;
		ImageView vipLogo;
		ImageView checkImage;

	}

	/**
	 * The holder is a field rather than a local; each getView call reassigns it before using it.
	 */
	ViewHolder holder;
	public View getView(final int position, View convertView, ViewGroup parent) {
		Map<String, Object> entity = entities.get(position);
		String saleType = (String)entity.get("saleType");
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.book_item, null);
			holder.coverImg = (ImageView) convertView
					.findViewById(R.id.cover);
			holder.bookTitle = (TextView) convertView.findViewById(R.id.name);
			holder.bookPrice = (TextView) convertView.findViewById(R.id.price);
			holder.bookDesc = (TextView) convertView.findViewById(R.id.intro);
			holder.coverLogo = (TextView) convertView.findViewById(R.id.cover_logo);
			holder.btnRead = (ImageView) convertView.findViewById(R.id.btn_read);
			holder.vipLogo = (ImageView) convertView.findViewById(R.id.vip_logo);
			holder.checkImage = (ImageView) convertView.findViewById(R.id.itemcheckimg);
			holder.bookTag = (TextView)convertView.findViewById(R.id.book_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String bookCover = "http://www.bookstore.example"+entity.get("coverImgPath");
		final ImageView coverImg = holder.coverImg;
		// The listener captures this row's ImageView, so a failed load puts the placeholder
		// drawable there; the other callbacks do nothing.
		PicUtil.displayImage(context, bookCover, holder.coverImg, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String s, View view) {

			}

			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason) {
				coverImg.setImageResource(R.drawable.nobook);
			}

			@Override
			public void onLoadingComplete(String s, View view, Bitmap bitmap) {

			}

			@Override
			public void onLoadingCancelled(String s, View view) {

			}
		});
		holder.bookTitle.setText((String) entity.get("bookName"));
		// The price is read through its string form, so numbers and numeric strings both work. For
		// example 12.5 becomes "12.5", then 12.5, and is formatted by StringUtil.formatDouble. A
		// non-numeric string throws NumberFormatException, and a missing price shows zero.
		if(entity.get("disPrice")!=null)
		{
			double price = Double.valueOf(entity.get("disPrice")+"");
			holder.bookPrice.setText("¥ " + StringUtil.formatDouble(price));
		}
		else
		{
			holder.bookPrice.setText("¥ 0");
		}

		// Only "0" picks the first label; any other value, including a missing key, picks the
		// second.
		if("0".equals(entity.get("ifSelfSale"))){
			holder.bookTag.setText("编辑严选");
		}else{
			holder.bookTag.setText("本店自营");
		}

		// A missing summary is cleared to empty text so a recycled row does not show another
		// book's summary.
		if(entity.get("summaryView")!=null)
			holder.bookDesc.setText((String) entity.get("summaryView"));
		else
			holder.bookDesc.setText("");
		if ("1".equals(entity.get("ifNew"))) {
			holder.coverLogo.setVisibility(View.VISIBLE);
		}else{
			holder.coverLogo.setVisibility(View.GONE);
		}

		// The click handler reads the position back from the tag and looks up the entity at click
		// time, so it always matches the row's latest bind.
		holder.btnRead.setTag(position);//将position保存在tag里
		holder.btnRead.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				int pos = (int)v.getTag();
				Map<String, Object> entity = entities.get(pos);
				// setOnReadClickListener must be called before a read button can be tapped.
				mReadListener.onReadClick(entity);
			}
		});
		// Both appear only when isMember is "1" and the entry's saleType is not "1". For example,
		// a member viewing saleType "2" sees them, but the same member viewing saleType "1" does
		// not.
		if("1".equals(isMember)&&!"1".equals(saleType)){
			holder.btnRead.setVisibility(View.VISIBLE);//是否是会员
			holder.vipLogo.setVisibility(View.VISIBLE);
		}
		else {
			holder.btnRead.setVisibility(View.GONE);
			holder.vipLogo.setVisibility(View.GONE);
		}

		//生成bookId为key的HashMap
		if(checkedMap != null){
			// Only the presence of bookID as a key matters; the stored value is ignored.
			if(checkedMap.containsKey(entity.get("bookID"))){
				holder.checkImage.setImageResource(R.drawable.checkbox_yesred);
			}else{
				holder.checkImage.setImageResource(R.drawable.checkbox_nogray);
			}
			// The cover's tag holds the book id and is cast back to String on click, so bookID
			// values must be Strings.
			holder.coverImg.setTag(entity.get("bookID"));
			holder.coverImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tempbookiId = (String)v.getTag();
					// Toggles the selection: an id that is present is removed, otherwise it is
					// added with "1". notifyDataSetChanged then redraws every checkbox image.
					if(checkedMap.containsKey(tempbookiId)){
						checkedMap.remove(tempbookiId);
						BookListAdapter.this.notifyDataSetChanged();
					}else{
						checkedMap.put(tempbookiId, "1");
						BookListAdapter.this.notifyDataSetChanged();
					}
				}
			});
		}

		return convertView;

	}

	/**
	 * Multiplies dp by screen density and adds 0.5 before truncating, which rounds to the nearest
	 * pixel; for example 10 dp at density 2.75 gives 27.5 + 0.5, which is 28. If reading the
	 * density throws, it returns 0.
	 */
	public static int dip2px(Context ctx, float dpValue){
		float scale = 0;
		try{
			scale = ctx.getResources().getDisplayMetrics().density;
		}catch(Throwable e){
			return 0;
		}
		return (int) (dpValue * scale + 0.5f);
	}

	//定义接口
	public interface ReadListener {
		/**
		 * Receives the map of the row whose read button was tapped.
		 */
		void onReadClick(Map<String, Object> entity);
	}

	// 接口
	private ReadListener mReadListener;

	//初始化接口
	public void setOnReadClickListener(ReadListener listener) {
		this.mReadListener = listener;
	}


	//要可以批量添加，在外面生成bookId为key的HashMap
	private Map<String, Object> checkedMap;
	/**
	 * The map is kept by reference and is changed in place by cover taps; with null, the checkbox
	 * and cover-click handling is skipped.
	 */
	public void setCheckedMap(Map<String, Object> checkedMap) {
		this.checkedMap = checkedMap;
	}

	public String getIsMember() {
		return isMember;
	}

	public void setIsMember(String isMember) {
		this.isMember = isMember;
	}
}

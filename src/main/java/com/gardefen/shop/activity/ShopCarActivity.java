/*
 * Shows the shopping cart and turns it into an order. onCreate reads the stored cart entries
 * through ShopCarManager, asks the server for each book's current title, cover and price, and
 * fills bookList. The delete and quantity callbacks, the clear button and a successful order all
 * write to the stored cart and post "shopcar_changed" on EventBus. checkRealBook sets the
 * isRealBook flag, which sends the buy button either to CheckInActivity for a physical book or
 * straight to order creation for e-books only.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.ShopCarListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ExitApplication;
import com.gardefen.shop.common.ShopCarManager;
import com.gardefen.shop.common.ShopCarVo;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.StringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购物车页
 */
public class ShopCarActivity extends BaseActivity {
	private ShopCarListAdapter adapter;
	private ListView bookListView;
	private Button checkin_button;
	
	private ShopCarManager shopCarManager;
	/**
	 * Every entry read from ShopCarManager, kept so the server response can be matched back to
	 * local entries in updateCartList.
	 */
	private List<ShopCarVo> carList;
	
	/**
	 * Only entries the server response matched; this list is handed to the adapter, so every
	 * change is followed by notifyDataSetChanged.
	 */
	private List<ShopCarVo> bookList = new ArrayList<ShopCarVo>();
	private TextView orderSumTxt;
	private boolean isRealBook = false;// 是否有实体书，若有，再次点击时进入确认订单页，否则调用接口，进入支付页

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopcar);

		// Created before the listeners and loadCarList run; the null checks elsewhere rebuild it
		// if it is ever missing.
		shopCarManager = new ShopCarManager(this);
		
		ExitApplication.getInstance().addActivity(ShopCarActivity.class.getName(), this);

		LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
		checkin_button = (Button) findViewById(R.id.button_buy);
		LinearLayout clearLayout = (LinearLayout) findViewById(R.id.LinearLayout_clear);
		orderSumTxt = (TextView) findViewById(R.id.cargo_order_ordsum);
		
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopCarActivity.this.finish();
				ShopCarActivity.this.overridePendingTransition(
						R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		clearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shopCarManager==null){
					shopCarManager = new ShopCarManager(ShopCarActivity.this);
				}
				// Empties the stored cart first, then the on-screen list, total and button, so the
				// screen and storage stay in step.
				shopCarManager.clear();
				
				bookList.clear();
				adapter.notifyDataSetChanged();
				orderSumTxt.setText("￥0.00");
				checkin_button.setEnabled(false);
				
				// Tells any EventBus subscriber for this string that the cart contents changed.
				EventBus.getDefault().post("shopcar_changed");
			}
		});
		
		checkin_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored login flag must be exactly "1"; a missing or other value sends the
				// user to UserLoginActivity instead.
				if ("1".equals(PreferenceUtil.getString(ShopCarActivity.this, "user_islogin"))) {
					if(isRealBook){//若有实体书，进行填写地址操作
						checkin();
					}else{
						submit();
					}
				} else {
					tologin();
				}
			}
		});
		
		bookListView = (ListView) findViewById(R.id.listview_cargo);
		
		adapter = new ShopCarListAdapter(this, bookList);
		bookListView.setAdapter(adapter);
		
		loadCarList();
	}

	/**
	 * 进入结算页
	 */
	private void checkin() {
		Intent intent = new Intent();
		intent.setClass(this, CheckInActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
				R.anim.umeng_fb_slide_out_from_left);
	}
	
	/**
	 * 提交订单
	 */
	@SuppressWarnings("deprecation")
	private void submit(){
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String memberId = PreferenceUtil.getString(ShopCarActivity.this, "user_memberid");
		RequestParams params = new RequestParams();
		params.put("memberID", memberId);
		// The products field is bookList serialized by ShopCarManager.bookListToJson, so only
		// entries the server matched are ordered.
		params.put("products", ShopCarManager.bookListToJson(bookList));
		HttpUtil.post("http://www.bookshop.example/app/order_createOrderForAndroid.action", params,
				new JsonHttpResponseHandler() {
						private LoadDialog loadDialog = new LoadDialog(ShopCarActivity.this);
						@Override
						public void onStart() {
							super.onStart();
							loadDialog.show("处理中...");
							loadDialog.setCanceledOnTouchOutside(false);
						}
						@Override
						public void onSuccess(JSONObject result) {
							super.onSuccess(result);
							if(loadDialog!=null){ loadDialog.dismiss(); }
							try {
								// Only an err_msg of "success" clears the cart, drops this
								// activity from the ExitApplication registry and opens
								// OrderPayActivity with the returned orderID; a missing result or
								// orderID falls into the catch and shows the failure toast.
								if("success".equals(result.get("err_msg"))){
									shopCarManager.clear();
									EventBus.getDefault().post("shopcar_changed");
									ExitApplication.getInstance().remove(ShopCarActivity.class.getName());
									JSONObject resultJson = result.getJSONObject("result");
									Intent intent = new Intent();
									intent.putExtra("order_id", resultJson.getString("orderID"));
									intent.setClass(ShopCarActivity.this, OrderPayActivity.class);
									startActivity(intent);
									overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
											R.anim.umeng_fb_slide_out_from_left);
								}else{
									Toast.makeText(ShopCarActivity.this, "提交失败，稍后再试", Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								Toast.makeText(ShopCarActivity.this, "提交失败，请稍后再试", Toast.LENGTH_LONG).show();
							}
						}
						@Override
						public void onFailure(Throwable e, String s) {
							// Only closes the loading dialog.
							super.onFailure(e, s);
							if(loadDialog!=null){ loadDialog.dismiss(); }
						}					
					});
	}
	
	private void tologin(){
		Intent intent = new Intent();
		intent.setClass(this, UserLoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
				R.anim.umeng_fb_slide_out_from_left);
	}
	
	/**
	 * 加载购物车中书籍信息
	 */
	private void loadCarList() {
		if(shopCarManager==null){
			shopCarManager = new ShopCarManager(this);
		}
		this.carList = shopCarManager.getList();
		
		if(carList!=null){
			String bookIds = "";
			for (ShopCarVo shopCarVo : carList) {
				// Wrapping both sides in commas keeps ids unique without matching a prefix: for
				// ids 12, 12, 3 the string grows "" to "12," and then, because ",12," is already
				// in ",12,", the second 12 is skipped, ending as "12,3," with a trailing comma.
				if((","+bookIds).indexOf(","+shopCarVo.getBookId()+",")==-1){
					bookIds += shopCarVo.getBookId()+",";
				}
			}
			updateCartList(bookIds);
		}
	}
	
	/**
	 * 补充书籍信息
	 * @param bookIds
	 */
	private void updateCartList(String bookIds) {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		HttpUtil.get("http://www.bookshop.example/app/book_getBuyBookList.action?ids="+bookIds,
				null, new JsonHttpResponseHandler() {
					private LoadDialog loadDialog = new LoadDialog(ShopCarActivity.this);
					@Override
					public void onStart() {
						super.onStart();
						// The dialog appears only while the list is empty, so it is shown on the
						// first load.
						if(bookList.size()==0){
							loadDialog.show("加载中...");
							loadDialog.setCanceledOnTouchOutside(false);
						}
					}
					@Override
					public void onSuccess(JSONObject result) {
						super.onSuccess(result);
						if (loadDialog != null) { loadDialog.dismiss(); }
						try {
							String errMsg = result.getString("err_msg");
							if("success".equals(errMsg)){
								JSONArray dataArray = result.getJSONArray("dataList");
								if(dataArray!=null){
									bookList.clear();
									for (int i = 0; i < dataArray.length(); i++) {
										JSONObject dataObject = dataArray.getJSONObject(i);
										// Each returned record is matched against every cart
										// entry, so two cart entries with the same bookId are both
										// filled and both added to bookList.
										for (ShopCarVo vo : carList) {
											if(vo.getBookId().equals(dataObject.getString("bookID"))){
												// A physical book (type "1") takes bookPrice, a
												// non-gift e-book takes ebookPrice, and a gift
												// e-book keeps the price it already had.
												if("1".equals(vo.getBookType())){
													vo.setPrice(dataObject.getDouble("bookPrice"));//实体书时取实体书价格
												}else if(!"1".equals(vo.getIsGift())){
													vo.setPrice(dataObject.getDouble("ebookPrice"));//电子书且非赠送时取电子书价格
												}
												if("1".equals(vo.getBookType())){
													isRealBook = true;
												}
												vo.setTitle(dataObject.getString("bookName"));
												vo.setCoverImgPath(dataObject.getString("coverImgPath"));
												bookList.add(vo);
											}
										}
									}

									// Writes the rebuilt list back under SHOPCAR_KEY, so cart
									// entries that no returned record matched are left out of what
									// is stored.
									PreferenceUtil.putString(ShopCarActivity.this, Constant.SHOPCAR_KEY, ShopCarManager.bookListToJson(bookList));
									adapter.notifyDataSetChanged();
									countOrderSum();
									checkRealBook();//检测是否有实体书，更新页面按钮名称
								}
							}
						} catch (Exception e) {
							Toast.makeText(ShopCarActivity.this, "加载失败，请稍后再试", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(Throwable e, String s) {
						super.onFailure(e, s);
						if (loadDialog != null) { loadDialog.dismiss(); }
					}
				});
	}
	
	/**
	 * Multiplies each non-gift entry's price by its book count converted to double and sums them:
	 * prices 12.5 × 2 and 8.0 × 1 with one gift give ￥33.00 after StringUtil.formatDouble.
	 */
	public void countOrderSum(){
		if(bookList!=null && bookList.size()>0){
			double total = 0.0d;
			for (ShopCarVo shopCarVo : bookList) {
				if(!"1".equals(shopCarVo.getIsGift())){
					total += shopCarVo.getPrice()*Double.valueOf(shopCarVo.getBookNum());
				}
			}
			orderSumTxt.setText("￥"+StringUtil.formatDouble(total));
		}else{
			orderSumTxt.setText("￥0.00");
		}
	}
	
	public void deleteItem(String bookId){
		if(shopCarManager==null){
			shopCarManager = new ShopCarManager(this);
		}
		shopCarManager.delete(bookId);
		    
		List<ShopCarVo> delList = new ArrayList<ShopCarVo>();
		delList.addAll(bookList);
		// Iterates over a copy so removing from bookList does not throw
		// ConcurrentModificationException; every entry with this bookId is removed.
		for (ShopCarVo vo : delList) {
			if(bookId.equals(vo.getBookId())){
				bookList.remove(vo);
			}
		}
		checkRealBook();
		countOrderSum();
		adapter.notifyDataSetChanged();
		
		EventBus.getDefault().post("shopcar_changed");
	}
	
	/**
	 * Enables the buy button only when bookList has entries, and sets isRealBook to true if any
	 * entry has type "1". The label reads "结算" when a physical book is present and "提交订单"
	 * otherwise.
	 */
	private void checkRealBook(){
		if(bookList==null || bookList.size()==0){
			checkin_button.setEnabled(false);
		}else{
			checkin_button.setEnabled(true);
			// Reset before the scan so a deletion that removes the last physical book clears the
			// flag.
			isRealBook = false;
			for (ShopCarVo vo : bookList) {
				if("1".equals(vo.getBookType())){
					isRealBook = true;
					break;
				}
			}
			if(!isRealBook){
				checkin_button.setText("提交订单");
			}else{
				checkin_button.setText("结算");
			}
		}
	}
	
	public void updateItemNum(String bookId, Integer num){
		if(shopCarManager==null){
			shopCarManager = new ShopCarManager(this);
		}
		shopCarManager.update(bookId, num);
		
		countOrderSum();
		
		EventBus.getDefault().post("shopcar_changed");
	}
}

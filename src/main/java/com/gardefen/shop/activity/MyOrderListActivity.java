/*
 * Lists the logged-in member's orders in a pull-to-refresh list, paged by the page total the
 * server reports, and offers public entry points to cancel an order or open it for payment.
 * loadList fetches the page in currentPage into orderList and then advances the page. execDelete
 * is reached through the confirmation in delete; it calls the cancel endpoint and then patches
 * orderList. For a cancel with refund it also removes items whose isRealBook is "0" from the
 * locally stored bookshelf and broadcasts a reload event.
 */
package com.gardefen.shop.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.MyOrderListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MyOrderListActivity extends BaseActivity {
	private PullToRefreshListView listView;
	private MyOrderListAdapter adapter;
	/**
	 * Order rows shared with the adapter; page 1 replaces them and later pages append.
	 */
	private List<Map<String,Object>> orderList =new ArrayList<Map<String,Object>>();
	/**
	 * currentPage is the next page to request and pageCount the server's page total; starting
	 * pageCount at 1 lets the first pull-up through.
	 */
	private int currentPage=1,perPage=10, pageCount =1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorderlist);

		listView=(PullToRefreshListView) this.findViewById(R.id.orders_orderlist);

		((LinearLayout)findViewById(R.id.LinearLayout_back)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				MyOrderListActivity.this.finish();
				MyOrderListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only the page is reset; old rows stay visible until the first page arrives and
				// clears them in onSuccess.
				currentPage=1;
				MyOrderListActivity.this.loadList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With pages 3, loading page 3 raises currentPage to 4, so 4 <= 3 fails and
				// pull-up only ends the refresh.
				if(currentPage<= pageCount){
					MyOrderListActivity.this.loadList();
				}else{
					listView.setIsComplete(true);
					listView.onRefreshComplete();
				}
			}
		});
		// The request starts before the adapter exists, and onSuccess calls
		// adapter.notifyDataSetChanged, so it relies on the adapter being set by the time the
		// response is handled.
		this.loadList();

		adapter=new MyOrderListAdapter(this,orderList);
		listView.setAdapter(adapter);
	}

	private void loadList(){
		if(!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
			return;
		}
		// Only a stored flag of "1" counts as logged in; otherwise a prompt is shown and the
		// refresh ended without a request.
		String islogin= PreferenceUtil.getString(this,"user_islogin");
		if(!"1".equals(islogin)) {
			Toast.makeText(this, "请您登陆后查看", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
			return;
		}
		String memberID= PreferenceUtil.getString(this,"user_memberid");
		String url="http://www.readershop.example/app/order_list.action?"+
				"memberID="+memberID+
				"&pageCurrent="+this.currentPage+
				"&size="+this.perPage;
		HttpUtil.get(url,null,new JsonHttpResponseHandler(){

			private LoadDialog loadDialog =new LoadDialog(MyOrderListActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){loadDialog.dismiss();}

				try{
					// err_msg serves as the status: "success" goes on, and any other text is shown
					// to the user as is.
					String err_msg=response.get("err_msg").toString();
					if("success".equals(err_msg)){
						Map<String,Object> pager=new JSONDeserializer<Map<String,Object>>().deserialize(
								response.get("pager").toString());
						// A missing pager, a missing pages key or a failed cast throws into the
						// empty catch, leaving the list and page unchanged.
						pageCount=(Integer)pager.get("pages");
						List<Map<String,Object>> datas = new JSONDeserializer<List<Map<String,Object>>>().deserialize(
								response.get("dataList").toString());
						// Clearing here rather than on pull-down keeps the old rows on screen
						// until their replacements arrive.
						if(currentPage==1){
							orderList.clear();
						}
						orderList.addAll(datas);
						// Marked complete when the page just loaded is the last; currentPage is
						// advanced either way.
						if(currentPage== pageCount){
							listView.setIsComplete(true);
						}else{
							listView.setIsComplete(false);
						}
						currentPage++;
						adapter.notifyDataSetChanged();
					}else{
						Toast.makeText(MyOrderListActivity.this, err_msg, Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
				}
				// Runs whatever happened in the try, so the refresh indicator stops after every
				// response.
				listView.onRefreshComplete();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(loadDialog!=null){loadDialog.dismiss();}
				listView.onRefreshComplete();
			}
		});
	}

	/**
	 * Confirms before calling execDelete: iscancel false words the prompt as cancel plus refund
	 * request, true as a plain cancel. The positive button only dismisses; the negative one
	 * performs the cancellation.
	 */
	public void delete(final String orderid,final boolean iscancel,final List<Map<String,String>> itemList) {
		String message="";
		if(!iscancel){
			message="您确认要取消该订单，并申请退款吗？";
		}else{
			message="您确认要取消该订单吗？";
		}
		final CustomDialog.Builder builder=new CustomDialog.Builder(this);
		builder.setType("confirm").setTitle("确认信息").setMessage(message)
				.setPositiveButton("取消",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("确定",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyOrderListActivity.this.execDelete(orderid,iscancel,itemList);
				dialog.dismiss();
			}
		});

		builder.create().show();
	}


	public void execDelete(final String orderid, final boolean iscancel, final List<Map<String, String>> itemList) {
		if(!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// Both cases use the same cancel endpoint; they differ only in the local handling in
		// onSuccess.
		String url="http://www.readershop.example/app/order_cancel.action?"+
				"order_id="+orderid;
		HttpUtil.get(url,null,new JsonHttpResponseHandler(){

			private LoadDialog loadDialog =new LoadDialog(MyOrderListActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("处理中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){loadDialog.dismiss();}

				try{
					String err_msg=response.get("err_msg").toString();
					// Any other err_msg leaves the list unchanged and shows nothing.
					if("success".equals(err_msg)){
						// Works on a copy and then refills orderList, so the adapter keeps the
						// same list object.
						List<Map<String,Object>> newList=new ArrayList<Map<String,Object>>();
						newList.addAll(orderList);
						for (Map<String,Object> order:newList) {
							if(orderid.equals(order.get("orderID"))){
								// Refund path: the row stays but shows status "9", its
								// non-physical books leave the shelf and a notice is shown. Plain
								// cancel: the row is removed.
								if(!iscancel) {
									order.put("orderStat", "9");
									order.put("orderStatName", "审核中");
									MyOrderListActivity.this.deleteBooks(itemList);
									MyOrderListActivity.this.showInfo();
								}else{
									newList.remove(order);
								}
								// The break is needed after remove, since continuing the for-each
								// over newList after a structural change would throw
								// ConcurrentModificationException.
								break;
							}
						}
						orderList.clear();
						orderList.addAll(newList);
						adapter.notifyDataSetChanged();
					}
				}catch(Exception e){
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(loadDialog!=null){loadDialog.dismiss();}
			}
		});
	}

	/**
	 * Collects the bookIDs of items whose isRealBook is "0", keyed by ID so duplicates collapse.
	 * With none, the stored shelf is left alone. Otherwise the shelf JSON is decoded, filtered,
	 * re-encoded and saved, and "bookshelf_reload" is posted on the default EventBus for its
	 * subscribers.
	 */
	private void deleteBooks(List<Map<String,String>> itemList){
		Map<String,String> selectMap=new HashMap<String,String>();
		for (Map<String,String> item:itemList) {
			if(("0").equals(item.get("isRealBook"))){
				selectMap.put(item.get("bookID"),item.get("bookID"));
			}
		}
		if(selectMap.size()>0){
			String jsonData=PreferenceUtil.getString(this, Constant.BOOKSHELF_KEY);
			List bookList=BookShelfManager.jsonToBookList(jsonData);
			bookList=BookShelfManager.deleteBooksByIds(bookList,selectMap);
			jsonData=BookShelfManager.bookListToJson(bookList);
			PreferenceUtil.putString(this, Constant.BOOKSHELF_KEY,jsonData);
			EventBus.getDefault().post("bookshelf_reload");
		}

	}

	private void showInfo(){
		CustomDialog.Builder builder=new CustomDialog.Builder(this);
		builder.setType("info").setTitle("提示信息").setMessage("您的退款请求已收到，待卖家审核通过后会直接将退款打入您的付款账号")
				.setPositiveButton("关闭",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}


	/**
	 * Opens the order in OrderPayActivity, passing its ID as extra order_id.
	 */
	public void view(String orderId){
		Intent intent=new Intent();
		intent.putExtra("order_id",orderId);
		intent.setClass(this,OrderPayActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
	}
}

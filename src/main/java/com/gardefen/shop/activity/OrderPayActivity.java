/*
 * Loads one order from the server by its id, shows it, and lets the user pay whatever the account
 * balance does not cover. The three payment paths are a balance-only server call, the Alipay SDK
 * and WeChat Pay. onCreate wires the views and starts initOrderInfo. Its response fills the shared
 * fields orderNo, needPaySum, freightSum, orderType, items, suitItem and hasEBook, which pay() and
 * the later steps read. On success, each path calls addBookToShelf and then paySuccess: the
 * balance path from its HTTP callback, Alipay from alipayHandler, and WeChat from an EventBus
 * string event. The activity registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.gardefen.shop.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.alipay.PayResult;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one order. pay() and addBookToShelf() depend on fields that are filled only after the
 * order request has returned successfully.
 */
public class OrderPayActivity extends BaseActivity{

	private LinearLayout linear_payinfo,linear_receiverinfo,linear_balanceinfo,linear_bottom_bar,linear_expressinfo;
	private TextView order_account_balance_txt,navigation_title,
	order_orderno_txt,order_orderdate_txt,order_ordersum_txt,order_orderstatus_txt,addr_name_txt,addr_mobile_txt,addr_add_txt,
	order_senddate_txt,order_express_txt,order_waybill_txt,order_paysum_txt;
	private Button payButton,trackButton;
	private LinearLayout zfbPayView,wxPayView;
	private ImageView zfbImage,wxImage,order_balance_check;
	private String order_id;
	private JSONArray items;
	private JSONObject suitItem;
	private String orderNo;
	/**
	 * needPaySum is the amount still owed in yuan, set only for orders in state "0". pay()
	 * compares it with 0.0 to choose the balance-only path.
	 */
	private Double needPaySum,freightSum;
	/**
	 * Holds "zfb" or "wx", set by the two method rows. It stays null until one of them is tapped.
	 */
	private String payManner;
	/**
	 * Created in pay() just before wxpay(); invokeWxpay sends the payment request through it.
	 */
	private IWXAPI wxapi;
	/**
	 * When orderType is "1", the receiver block stays hidden and paySuccess shows the e-book-only
	 * message.
	 */
	private String orderType;
	/**是否包含电子书：1-是*/
	private String hasEBook;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_order_pay);
		
		//注册Eventbus
		EventBus.getDefault().register(this);
		
		// order_id comes from the launching Intent and is a query parameter for both the order
		// lookup and the balance payment. balancePay refuses to call the server when it is null or
		// empty.
		order_id = this.getIntent().getStringExtra("order_id");
		
		LinearLayout back = (LinearLayout)findViewById(R.id.LinearLayout_back);
		
		payButton = (Button)findViewById(R.id.button_pay_order);
		trackButton = (Button)findViewById(R.id.button_track_order);
		zfbPayView = (LinearLayout)findViewById(R.id.order_pay_zfb);
		wxPayView = (LinearLayout)findViewById(R.id.order_pay_wx);
		zfbImage = (ImageView)findViewById(R.id.orderpay_zfbcheck);
		wxImage = (ImageView)findViewById(R.id.orderpay_wxcheck);
		order_balance_check = (ImageView)findViewById(R.id.order_balance_check);
		
		linear_payinfo = (LinearLayout)findViewById(R.id.LinearLayout_payinfo);
		linear_receiverinfo = (LinearLayout)findViewById(R.id.LinearLayout_receiverinfo);
		linear_balanceinfo = (LinearLayout)findViewById(R.id.LinearLayout_balanceinfo);
		linear_bottom_bar = (LinearLayout)findViewById(R.id.LinearLayout_bottom_bar);
		linear_expressinfo = (LinearLayout)findViewById(R.id.LinearLayout_expressinfo);
		
		navigation_title = (TextView)findViewById(R.id.navigation_title);
		order_orderno_txt = (TextView)findViewById(R.id.order_orderno);
		order_orderdate_txt = (TextView)findViewById(R.id.order_orderdate);
		order_ordersum_txt = (TextView)findViewById(R.id.order_ordersum);
		order_orderstatus_txt = (TextView)findViewById(R.id.order_orderstatus);
		addr_name_txt = (TextView)findViewById(R.id.order_receiver);
		addr_mobile_txt = (TextView)findViewById(R.id.order_addr_mobile);
		addr_add_txt = (TextView)findViewById(R.id.order_address);
		order_senddate_txt = (TextView)findViewById(R.id.order_senddate);
		order_express_txt = (TextView)findViewById(R.id.order_express);
		order_waybill_txt = (TextView)findViewById(R.id.order_waybill);
		order_paysum_txt = (TextView)findViewById(R.id.order_paysum);
		order_account_balance_txt = (TextView)findViewById(R.id.order_account_balance);
		
		// Back closes the screen with the reverse of the slide used when opening the track screen.
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				OrderPayActivity.this.finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			} 
		});
		payButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				pay();
			}
		});
		trackButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				Intent intent = new Intent(OrderPayActivity.this, OrderTrackActivity.class);
				intent.putExtra("orderId", order_id);
				startActivity(intent);
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});
		// Each method row sets its own checkbox image and clears the other, so only one shows as
		// chosen; payManner records the choice.
		zfbPayView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				zfbImage.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_yesbig));
				wxImage.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_nobig));
				payManner = "zfb";
			}
		});
		wxPayView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				wxImage.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_yesbig));
				zfbImage.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_nobig));
				payManner = "wx";
			}
		});
		
		// The request is asynchronous, so every order field is still null when onCreate returns.
		initOrderInfo();
	}
	
	/**
	 * Needs a network; it builds a GET URL from the stored member id and order_id. On err_msg
	 * "success" it stores suitItem and items, then passes orderInfo and balance to
	 * initOrderInfoView and the details array to initOrderItemListView. Any exception thrown while
	 * reading or binding, including from those two methods, shows the load-failure toast.
	 */
	public void initOrderInfo(){
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		String url = "http://www.store.example/app/order_view.action"+"?memberID="+memberID+"&order_id="+order_id;
		
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){
			// Each request gets its own loading dialog. It cannot be dismissed by touching outside
			// and is closed in both onSuccess and onFailure.
			private LoadDialog loadDialog = new LoadDialog(OrderPayActivity.this);
			@Override
			public void onStart(){
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			
			@Override
			public void onSuccess(JSONObject resp){
				super.onSuccess(resp);
				if (loadDialog != null){
					loadDialog.dismiss();
				}
				try {
					// Any other err_msg leaves the page unfilled and shows no message.
					if("success".equals(resp.get("err_msg"))){
						JSONObject result = (JSONObject)resp.get("result");
						JSONObject orderInfo = result.getJSONObject("orderInfo");
						suitItem = result.getJSONObject("suitItem");
						Double balance = result.getDouble("balance");
						items = result.getJSONArray("details");
						
						initOrderInfoView(orderInfo, balance);
						initOrderItemListView(items);
					}
				}catch(Exception e){
					Toast.makeText(OrderPayActivity.this, "订单信息加载失败", Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String m) {  
				super.onFailure(arg0, m);
				if (loadDialog != null){
					loadDialog.dismiss();
				}
			}
		});
	}
	
	/**页面数据绑定*/
	private void initOrderInfoView(JSONObject orderInfo,Double balance){
		// A missing key throws JSONException, which is swallowed here. Fields and views that come
		// after the failing key therefore keep their earlier values, and needPaySum may stay null.
		try{
			orderNo = orderInfo.getString("orderNo");
			
			// The pattern "##0.00" always gives two decimals and at least one integer digit, so 5
			// becomes "5.00" and 0.5 becomes "0.50".
			DecimalFormat personLongDF = new DecimalFormat("##0.00");
			Double orderSum = orderInfo.getDouble("orderSum");
			Double nonSelfSum = orderInfo.getDouble("nonSelfSum");
			freightSum = orderInfo.getDouble("freightFee");
			
			order_orderno_txt.setText("订单号："+orderNo);
			// Keeps the first ten characters of orderTime. A shorter value throws
			// StringIndexOutOfBoundsException, which the catch below does not take; it reaches
			// onSuccess and shows the load-failure toast.
			order_orderdate_txt.setText("订购日期："+orderInfo.getString("orderTime").substring(0,10));
			// The freight note is added only when freight is positive.
			if(freightSum > 0.0){
				order_ordersum_txt.setText("金额："+personLongDF.format(orderSum)+"元(含运费"+personLongDF.format(freightSum)+"元)");
			}else{
				order_ordersum_txt.setText("金额："+personLongDF.format(orderSum)+"元");
			}
			
			order_orderstatus_txt.setText("订单状态："+orderInfo.getString("orderStateNameNoStyle"));
			
			orderType = orderInfo.getString("orderType");
			// The receiver name, phone and address are shown for any orderType other than "1".
			if(!"1".equals(orderInfo.getString("orderType"))){
				addr_name_txt.setText("收货人："+orderInfo.getString("receiver"));
				addr_mobile_txt.setText("联系电话："+orderInfo.getString("linkPhone"));
				addr_add_txt.setText("邮寄地址："+orderInfo.getString("address"));
				linear_receiverinfo.setVisibility(View.VISIBLE);
			}
			
			//订单待支付时，显示支付总额和书币账户余额
			if("0".equals(orderInfo.getString("orderState"))){
				// Only an order in state "0" gets needPaySum, the enabled pay button and the
				// balance and bottom bars; other states just get the info title.
				navigation_title.setText("订单支付");
				//待支付金额
				if(balance >= (orderSum-nonSelfSum-freightSum)){//余额够支付自营商品
					needPaySum = nonSelfSum + freightSum;
				}else{
					needPaySum = orderSum - balance;
				}
				// The method choice is shown only when something is owed. At 0, pay() takes the
				// balance path and ignores payManner.
				if(needPaySum > 0.0){
					linear_payinfo.setVisibility(View.VISIBLE);
				}
				order_paysum_txt.setText(personLongDF.format(needPaySum)+"元");
				order_account_balance_txt.setText(personLongDF.format(balance)+"书币（1书币等于1元，只能用于自营商品）");
				payButton.setEnabled(true);
				linear_bottom_bar.setVisibility(View.VISIBLE);
				linear_balanceinfo.setVisibility(View.VISIBLE);
				// When the whole sum is non-self-operated, the balance checkbox is drawn
				// unchecked.
				if(orderSum.doubleValue() == nonSelfSum.doubleValue()){
					order_balance_check.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_nobig));
				}
			}else{
				navigation_title.setText("订单信息");
			}
			
			// A JSON null comes back from getString as the text "null", hence the third check.
			// Express details appear only for a real waybill.
			if (orderInfo.getString("waybill") != null 
					&& !"".equals(orderInfo.getString("waybill")) 
					&& !"null".equals(orderInfo.getString("waybill"))) {
				linear_expressinfo.setVisibility(View.VISIBLE);
				order_senddate_txt.setText("发货日期："+orderInfo.getString("sendDate"));
				order_express_txt.setText("快递公司："+orderInfo.getString("expressName"));
				order_waybill_txt.setText("快递单号："+orderInfo.getString("waybill"));
			}	
		}catch(JSONException e){
			
		}
	}
	
	/**订单项数据绑定*/
	private void initOrderItemListView(JSONArray items){
		// Old rows are cleared so that a repeated load does not duplicate items.
		LinearLayout itemsLayout = (LinearLayout)findViewById(R.id.order_products);
		itemsLayout.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		for(int i=0;i<items.length();i++){
			try {
				// Each item has its own try, so a malformed entry is skipped and the others still
				// render.
				JSONObject bookInfo = (JSONObject)items.get(i);
				//调入item布局文件
				View itemView = inflater.inflate(R.layout.activity_order_pay_item, itemsLayout, false);

				//获得控件
				TextView booklogo = (TextView)itemView.findViewById(R.id.cargo_detail_booklogo);
				TextView bookName = (TextView)itemView.findViewById(R.id.bookname);
				TextView bookNum = (TextView)itemView.findViewById(R.id.booknum);
				TextView price = (TextView)itemView.findViewById(R.id.price);
				
				ImageView imgView = (ImageView)itemView.findViewById(R.id.cargo_img_list_item);
				
				//绑定数据
				if("0".equals(bookInfo.getString("isSelfSale"))){
					bookName.setText("【严选】"+bookInfo.getString("bookName"));
				}else{
					bookName.setText("【自营】"+bookInfo.getString("bookName"));
				}
				bookNum.setText("数量："+bookInfo.getInt("itemNum"));
				// The price uses Double's own text, not the two-decimal format, so 12.5 shows as
				// "￥12.5".
				price.setText("￥"+bookInfo.getDouble("itemPrice"));
				
				//通过地址显示图片
				PicUtil.displayImage(this, "http://www.store.example"+bookInfo.getString("coverImgPath"), imgView);
				
				// Any value other than "实体书" counts as an e-book and sets hasEBook. Both branches
				// use the same badge background and differ only in the letter.
				if("实体书".equals(bookInfo.getString("isRealBookName"))){
					booklogo.setText("纸");
					booklogo.setBackgroundResource(R.drawable.round_bgorange);
				}else {
					hasEBook = "1";
					booklogo.setText("电");
					booklogo.setBackgroundResource(R.drawable.round_bgorange);
				}
				//向LinearLayout添加条目
				itemsLayout.addView(itemView);
			}catch(JSONException e){
				
			}
		}
	}

	/**
	 * needPaySum is read here, so the order must have loaded in state "0" first.
	 */
	private void pay(){
		if(needPaySum == 0.0){
			balancePay();
		}else{
			// With money owed, a method is required; otherwise only a toast is shown.
			if (payManner == null || "".equals(payManner)) {
				Toast.makeText(this, "请选择支付方式", Toast.LENGTH_LONG).show();
				return;
			}else if ("zfb".equals(payManner)) {		//支付宝支付
				alipay();
		    }else if ("wx".equals(payManner)) {		//微信支付
		    	//创建微信APi对象
		    	wxapi =WXAPIFactory.createWXAPI(OrderPayActivity.this,"YOUR_WX_APP_ID");
		    	//注册微信api
		    	wxapi.registerApp("YOUR_WX_APP_ID");
		    	wxpay();
		    }
		}
	}

	/**
	 * 	余额支付
	 */
	private void balancePay(){
		// Like the other paths, it stops early without a network and shows a toast.
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// The server identifies the order solely by order_id here, so an empty id would pay
		// nothing meaningful.
		if(order_id == null || "".equals(order_id)){
			Toast.makeText(this, "支付失败，请重新进入订单支付", Toast.LENGTH_LONG).show();
			return ;
		}
		
		// Sends only the order id; the server settles the order from the balance without any
		// third-party payment.
		HttpUtil.get("http://www.store.example/app/jpay_nopay.action"+"?order_id="+order_id, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(OrderPayActivity.this);
			@Override
			public void onStart(){
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			
			@Override
			public void onSuccess(JSONObject resp){
				super.onSuccess(resp);
				if (loadDialog != null){
					loadDialog.dismiss();
				}
				try{
					// Both err_msg and result must be "success". A wrong result gives a retry
					// hint, and a parsing exception reports the outcome as unknown rather than
					// failed.
					if("success".equals(resp.getString("err_msg"))){
						if("success".equals(resp.getString("result"))){
							//支付成功
							//1.添加商品到书架
							addBookToShelf();

							//2.支付成功处理、提示
							paySuccess();
						}else{
							Toast.makeText(OrderPayActivity.this, "支付失败，请从我的订单中重新进入再试", Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(OrderPayActivity.this, "支付失败", Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					Toast.makeText(OrderPayActivity.this, "支付结果未知，请在我的订单中查看", Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String m) {  
				super.onFailure(arg0, m);
				if (loadDialog != null){
					loadDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Hides the pay, balance and bottom sections so the paid order cannot be paid again from this
	 * screen, and marks it paid locally without reloading.
	 */
	private void paySuccess(){
		linear_balanceinfo.setVisibility(View.GONE);
		linear_payinfo.setVisibility(View.GONE);
		linear_bottom_bar.setVisibility(View.GONE);
		order_orderstatus_txt.setText("订单状态："+"已付款");
		navigation_title.setText("订单信息");
		
		String infoStr = "订单成功，我们将于每个工作日的下午统一发货。您的订单在【个人-我的订单】处查询。";
		// Message choice: orderType "1" gets the e-book message; any other type with hasEBook "1"
		// gets the mixed message; otherwise the shipping message stays.
		if("1".equals(orderType)){
			infoStr = "订单成功，您购买的电子书已经放置到您的书架。";
		}else if(!"1".equals(orderType) && "1".equals(hasEBook)){
			infoStr = "订单成功，我们将于每个工作日的下午统一发货。纸质书订单在【个人-我的订单】处查询。赠送您本书的全文电子版已经放置到您的书架。";
		}
		
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// "订单查看" reopens MainActivity with index 3. CLEAR_TOP removes the activities above an
		// existing MainActivity, including this one.
		builder.setType("info").setTitle("提示信息").setMessage(infoStr).setPositiveButton("订单查看", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int which){
				dialog.dismiss();
				//跳转至MainActivity
				Intent intent = new Intent(OrderPayActivity.this, MainActivity.class);
				intent.putExtra("index", 3);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				OrderPayActivity.this.startActivity(intent);
			}
		});
		// && binds tighter than ||, so this is true when orderType is "1" or hasEBook is "1"; only
		// then is a read-e-book button offered.
		if(!"1".equals(orderType) && "1".equals(hasEBook) || "1".equals(orderType)){
			builder.setNegativeButton("阅读电子书", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					//跳转至MainActivity
					Intent intent = new Intent(OrderPayActivity.this, MainActivity.class);
					// The index is put here as the String "2", while the other button puts the int
					// 3.
					intent.putExtra("index", "2");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					OrderPayActivity.this.startActivity(intent);
				}
			});
		}
		builder.create().show();
	}

	/**
	 * 	支付宝支付
	 */
	private void alipay(){
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// The amount is sent in yuan with two decimals, so a needPaySum of 40 becomes "40.00".
		DecimalFormat personLongDF = new DecimalFormat("##0.00");
		String amount = personLongDF.format(needPaySum);//保留两位小数
		
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		RequestParams params = new RequestParams();
		params.put("memberID", memberID);
		// tradeNo is the orderNo from the order view, so this must run after initOrderInfoView has
		// set it.
		params.put("tradeNo", orderNo);
		params.put("productName", "示例书店");
		params.put("productDescription", "示例书店");
		params.put("amount", amount);
		
		HttpUtil.post("http://www.store.example/app/jpay_alipay.action", params, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(OrderPayActivity.this);
			@Override
			public void onStart(){
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			
			@Override
			public void onSuccess(JSONObject resp){
				super.onSuccess(resp);
				if (loadDialog != null){
					loadDialog.dismiss();
				}
				try{
					// Signing happens on the server. The app only joins orderSpec, the quoted
					// signature and sign_type into the string for the SDK. A missing key throws
					// and shows the Alipay failure toast.
					String signedOrderInfo = (String)resp.get("orderSpec")+"&sign=\""+(String)resp.get("signedString")+"\"&sign_type=\"RSA\"";
					
					OrderPayActivity.this.invokeAlipay(signedOrderInfo);
					
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(OrderPayActivity.this, "调用支付宝支付失败", Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, String m) {  
				super.onFailure(throwable, m);
				if (loadDialog != null){
					loadDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * 	调起支付宝支付
	 * @param payInfo
	 */
	private void invokeAlipay(final String payInfo){
		// PayTask.pay blocks until the user finishes in the Alipay flow, so it runs on a new
		// thread. Its raw result goes back as message 1 so the UI is touched only via the handler.
		Runnable payRunnable = new Runnable(){
	        @Override
	        public void run() {
	            PayTask alipay = new PayTask(OrderPayActivity.this);
	            //调用支付接口，获取支付结果
	            String result = alipay.pay(payInfo, true);

	            Message msg = new Message();
	            msg.what = 1;
	            msg.obj = result;
	            alipayHandler.sendMessage(msg);
	        }
	    };

	    Thread payThread = new Thread(payRunnable);
	    payThread.start();
	}
	
	/**
	 * The handler is built during field initialisation without a Looper argument, so it binds to
	 * the thread creating the activity, the main thread. Message 1 carries the Alipay result;
	 * message 2 only toasts its object.
	 */
	private Handler alipayHandler = new Handler(){
		public void handleMessage(Message msg) {
		    switch (msg.what) {
		        case 1:{
		            // PayResult parses the raw SDK string; only its resultStatus drives the
		            // outcome here.
		            PayResult payResult = new PayResult((String) msg.obj);

		            String resultStatus = payResult.getResultStatus();

		            // 判断resultStatus 为“9000”则代表支付成功
		            if (TextUtils.equals(resultStatus, "9000")) {
		            	//支付成功
		            	//1.添加商品到书架
						addBookToShelf();
		            	//2.支付成功处理、提示
		            	paySuccess();
		            } else {
		                // 判断resultStatus 为非"9000"则代表可能支付失败
		                // "8000"代表支付结果还在等待确认
		                if (TextUtils.equals(resultStatus, "8000")) {
		                    // Neither pending nor failure updates the page; the order stays
		                    // payable on screen.
		                    Toast.makeText(OrderPayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
		                }
		                // 其他值判断为支付失败
		                else if (TextUtils.equals(resultStatus, "4000")) {
		                	Toast.makeText(OrderPayActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
		                }else {
		                    // Any other status is shown with its raw code appended.
		                    Toast.makeText(OrderPayActivity.this, "支付失败-"+resultStatus, Toast.LENGTH_SHORT).show();
		                }
		            }
				    break;
		        }
				case 2:{
				    Toast.makeText(OrderPayActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				    break;
				}
		        default:
		            break;
		    }
		}
	};
	
	/**
	 * 微信支付
	 */
	private void wxpay(){
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// WeChat takes the amount in fen as a whole number. "###" rounds needPaySum*100, so 40.5
		// yuan becomes "4050".
		DecimalFormat personLongDF = new DecimalFormat("###");
		String amountFen = personLongDF.format(needPaySum*100);//以分为单位
		
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		RequestParams params = new RequestParams();
		params.put("memberID", memberID);
		params.put("order_no", orderNo);
		params.put("product_name", "示例书店");
		params.put("order_price", amountFen);
		
		// The whole response object is passed on; invokeWxpay reads the prepay fields from it.
		HttpUtil.post("http://www.store.example/app/jpay_wxpay.action", params, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(OrderPayActivity.this);
			@Override
			public void onStart(){
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			
			@Override
			public void onSuccess(JSONObject resp){
				super.onSuccess(resp);
				if (loadDialog != null){
					loadDialog.dismiss();
				}
				// invokeWxpay catches its own exceptions, so this catch only prints.
				try{
					OrderPayActivity.this.invokeWxpay(resp);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, String m) {  
				super.onFailure(throwable, m);
				if (loadDialog != null){
					loadDialog.dismiss();
				}
			}
		});
	}
	
	private void invokeWxpay(JSONObject resp){
		try{
			// Every field is read before retcode is checked. A failure response that lacks them
			// falls into the catch and shows the generic toast instead of the prepay message.
			int retcode = resp.getInt("retcode");
			String appid = resp.getString("appid");
			String partnerid = resp.getString("partnerid");
			String noncestr = resp.getString("noncestr");
			String pkg = resp.getString("package");
			String prepayid = resp.getString("prepayid");
			String timestamp = resp.getString("timestamp");
			String sign = resp.getString("sign");
			if(retcode == 0){
				PayReq req = new PayReq();
				req.appId			= appid;
				req.partnerId		= partnerid;
				req.prepayId		= prepayid;
				req.nonceStr		= noncestr;
				req.timeStamp		= timestamp;
				req.packageValue	= pkg;
				req.sign			= sign;
				// sendReq only hands the request to WeChat. Success is reported later by the
				// "wxpay_success" string event handled in onEventMainThread.
				wxapi.sendReq(req);
			}else{
				Toast.makeText(OrderPayActivity.this, "微信预支付单号获得失败", Toast.LENGTH_LONG).show();
			}
		}catch(Exception e){
			Toast.makeText(OrderPayActivity.this, "调用微信支付失败", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Eventbus 事件接收器： 表示微信支付成功
	 */
	@Subscribe
	public void onEventMainThread(String str){
		// Every String posted on the default bus arrives here, including the "bookshelf_reload"
		// this class posts itself; only "wxpay_success" acts.
		if("wxpay_success".equals(str)){
			//1.添加商品到书架
			addBookToShelf();
			//2.订单支付成功后处理数据
			paySuccess();
		}
	}
	
	/**
	 * 	添加商品书籍到用户的书架
	 */
	public void addBookToShelf(){
		// Without loaded items, for example after a failed order load, the shelf is left untouched
		// and no reload event is sent.
		if(items == null || items.length() <= 0){
			return;
		}
		// The shelf is one JSON string in preferences. Null, "null", empty or an unparseable
		// result all start a new empty list.
		String bookShelfStr = PreferenceUtil.getString(this, Constant.BOOKSHELF_KEY);
		List<BookShelfVo> bookList=null;
		if (null == bookShelfStr || "null".equals(bookShelfStr) || "".equals(bookShelfStr)) {
			bookList = new ArrayList<BookShelfVo>();
		} else {
			bookList = BookShelfManager.jsonToBookList(bookShelfStr);
		}
		if(bookList == null){
			bookList = new ArrayList<BookShelfVo>();
		}
		//添加套装图书
		if(suitItem != null){
			// Each value in suitItem is read as a book object and added as an owned e-book. A bad
			// entry is skipped and the loop continues.
			Iterator<String> keys = suitItem.keys();
			while (keys.hasNext()) {
				try {
					String key = (String) keys.next();
					
					JSONObject temp = (JSONObject) suitItem.get(key);
					
					BookShelfVo bookShelf = new BookShelfVo();
					bookShelf.setId(temp.getString("bookID"));
					bookShelf.setImgurl(temp.getString("coverImgPath"));
					bookShelf.setName(temp.getString("bookName"));
					bookShelf.setType("f");
					// The local file path is the save directory plus "<bookID>.epub"; single
					// e-books below use the same layout.
					bookShelf.setFilePath(Constant.getSavePath()+File.separator+bookShelf.getId()+".epub");
					bookShelf.setIsTryRead("0");
					
					BookShelfManager.addBookToShelf(bookList, bookShelf);
				}catch(JSONException e){
							
				}
			}
		}
		//添加非套装单本电子书到书架
		for(int i=0;i<items.length();i++){
			try {
				JSONObject bookInfo = (JSONObject)items.get(i);
				// Only e-book items not flagged ifSuit "1" are added here; books of a set come
				// from suitItem above.
				if("电子书".equals(bookInfo.getString("isRealBookName")) && !"1".equals(bookInfo.getString("ifSuit"))){
					BookShelfVo bookShelf = new BookShelfVo();
					bookShelf.setId(bookInfo.getString("bookID"));
					bookShelf.setImgurl(bookInfo.getString("coverImgPath"));
					bookShelf.setName(bookInfo.getString("bookName"));
					bookShelf.setType("f");
					bookShelf.setIsTryRead("0");
					bookShelf.setFilePath(Constant.getSavePath()+File.separator+bookShelf.getId()+".epub");
					BookShelfManager.addBookToShelf(bookList, bookShelf);
				}
			} catch (JSONException e) {
			}
		}
		// The full list is written back as JSON and then announced on the bus so shelf views can
		// reload.
		String bookList_json = BookShelfManager.bookListToJson(bookList);
		PreferenceUtil.putString(this, Constant.BOOKSHELF_KEY, bookList_json);

		//发送eventbus事件，将书架重新加载
		EventBus.getDefault().post("bookshelf_reload");
	}
	@Override
	public void onDestroy(){
		// Unregistering pairs with the register in onCreate, so the bus stops delivering events to
		// a destroyed screen.
		super.onDestroy();		
		
		//取消注册
		EventBus.getDefault().unregister(this);
	}
}

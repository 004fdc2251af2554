/*
 * Shows a lesson's checkout screen and takes payment through Alipay or WeChat Pay. onCreate reads
 * the "param" extra into videoMap and orderMap and fills the views, and the two payment rows set
 * payManner, which pay() dispatches on. Each route first posts the order to the shop server, which
 * returns signed payment data. Alipay then runs on a worker thread and reports back through
 * alipayHandler, while the WeChat result arrives as an EventBus string. Both success paths end in
 * paySuccess, and the EventBus registration made in onCreate is removed in onDestroy.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.gardefen.platform.base.BaseApplication;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.alipay.PayResult;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.SerializableMap;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class LessonPayActivity extends BaseActivity{
	private TextView videoNameTxt;			//视频名称	 
	private TextView videoDescTxt;			//课程子标题名称
	private TextView videoPriceTxt;			//视频价格
	private ImageView coverimgView;			//视频封面图片
	private ImageView logoImg;				//视频样式
	private LinearLayout zfbPayView;		//支付宝支付方式
	private LinearLayout wxPayView;			//微信支付
	private ImageView zfbImage;				//支付宝支付确认图片
	private ImageView wxImage;				//微信支付确认图片
	private Button button_pay;				//支付按钮
	
	/**
	 * Lesson fields read by initBaseInfo: name, videoDesc, price, coverPath, id and type.
	 */
	private Map<String, Object> videoMap;
	/**
	 * Null until a payment row is tapped, then "zfb" or "wx", the only two values pay() acts on.
	 */
	private String payManner;			//支付方式
	/**
	 * Source of orderNo and orderMoney; it is read only in onCreate.
	 */
	private Map<String, Object> orderMap;
	private String orderNo;				//订单号
	/**
	 * Set to 0.00 when orderMoney is absent; alipay sends it with two decimals and wxpay sends it
	 * multiplied by 100.
	 */
	private Double needPaySum;			//订单金额
	
	/**
	 * Created only when WeChat is chosen in pay(), just before wxpay runs; invokeWxpay sends the
	 * request through it.
	 */
	private IWXAPI wxapi;				//微信支付

	@SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_pay);
        BaseApplication.getInstance().addActivity(this);
        // Needed so that onEventMainThread receives the WeChat result string; onDestroy undoes it.
        EventBus.getDefault().register(this);
        
        videoNameTxt = (TextView) this.findViewById(R.id.name);
        videoDescTxt = (TextView) this.findViewById(R.id.videoDesc);
        videoPriceTxt = (TextView) this.findViewById(R.id.price);
        coverimgView = (ImageView) this.findViewById(R.id.coverimg);
        logoImg = (ImageView) this.findViewById(R.id.lesson_logo);
        zfbPayView = (LinearLayout) this.findViewById(R.id.order_pay_zfb);
        wxPayView = (LinearLayout) this.findViewById(R.id.order_pay_wx);
        zfbImage = (ImageView) this.findViewById(R.id.orderpay_zfbcheck);
        wxImage = (ImageView) this.findViewById(R.id.orderpay_wxcheck);
        
		LinearLayout back_layout = (LinearLayout) this.findViewById(R.id.LinearLayout_back);
		back_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						// Uses a slide-out animation instead of the default close transition.
						overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, 
								R.anim.umeng_fb_slide_out_from_right);
					}
		        });
		
		button_pay = (Button) this.findViewById(R.id.button_pay);
		button_pay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		        	pay();
				}
		});
		
		zfbPayView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both check images are set on every tap so only the chosen row appears
					// selected; the choice holds until the other row is tapped.
					zfbImage.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_yesbig));
					wxImage.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_nobig));
					payManner = "zfb";
				}
		});
		
		wxPayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wxImage.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_yesbig));
				zfbImage.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_nobig));
				payManner = "wx";
			}
		});
		
		// Expects an extra "param" holding a SerializableMap whose map has "videoMap" and
		// "orderMap" entries.
		SerializableMap serMap = (SerializableMap) this.getIntent().getExtras().get("param");
		Map<String, Object> map = serMap.getMap();
		videoMap = (Map<String, Object>) map.get("videoMap");
		orderMap = (Map<String, Object>) map.get("orderMap");
		orderNo = (String) orderMap.get("orderNo");
		// Concatenating with "" first lets both a number and a numeric string parse, e.g. 12.5 or
		// "12.5" both give 12.5.
		needPaySum = orderMap.get("orderMoney") == null ? 0.00 : Double.valueOf("" + orderMap.get("orderMoney"));
		
		//初始化显示基本信息
        initBaseInfo(videoMap);
	}
	
	private void initBaseInfo(Map<String, Object> videoMap) {
		videoNameTxt.setText((String) videoMap.get("name"));
		videoDescTxt.setText((String) videoMap.get("videoDesc"));
		// The shown price comes from videoMap, not from the needPaySum that is actually charged.
		videoPriceTxt.setText("¥" + videoMap.get("price"));
		button_pay.setText("¥" + videoMap.get("price") + "  立即支付");
		// Cover URL is the host plus coverPath, a slash, the id and ".jpg", e.g. coverPath "/c"
		// and id 7 end in "/c/7.jpg".
		PicUtil.displayImage(this, "http://www.shop.example" +
				videoMap.get("coverPath") + "/" + videoMap.get("id") + ".jpg", coverimgView);
		String type = (String) videoMap.get("type");
		// Any other type leaves the logo the layout already shows.
		if("video".equals(type)) {
			logoImg.setImageResource(R.drawable.lesson_video);
		} else if("audio".equals(type)) {
			logoImg.setImageResource(R.drawable.lesson_audio);
		}
	}


	private void pay() {
		// No row tapped yet, so a toast is shown and nothing is sent.
		if(this.payManner == null || "".equals(this.payManner)) {
			Toast.makeText(this, "请选择支付方式", Toast.LENGTH_LONG).show();
			return;
		}
		if("zfb".equals(this.payManner)) {		//支付宝支付
			alipay();
		} else if("wx".equals(this.payManner)) {	//微信支付
			// The API object is created and registered again on each WeChat attempt, before wxpay
			// needs it.
			wxapi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
			wxapi.registerApp("WX_APP_ID_PLACEHOLDER");
			wxpay();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**-----------------支付宝支付-------------------------*/
	private void alipay() {
		if(!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// "##0.00" always gives two decimals and at least one integer digit: 12.5 becomes "12.50",
		// 0 becomes "0.00".
		DecimalFormat df = new DecimalFormat("##0.00");
		String amount = df.format(needPaySum);
		String memberid = PreferenceUtil.getString(this, "user_memberid");
        RequestParams params = new RequestParams();
        params.put("memberID", memberid);
        params.put("tradeNo", orderNo);
        params.put("productName", "青禾好课");
        params.put("productDescription", "青禾好课");
        params.put("amount", amount);
        // The server answers with orderSpec and signedString, which are combined into the order
        // string passed to the Alipay SDK.
        HttpUtil.post("http://www.shop.example/app/jvideo_alipay.action", params, new JsonHttpResponseHandler() {
        	// A dialog is made per request, shown in onStart and dismissed on either success or
        	// failure.
        	private LoadDialog loadDialog = new LoadDialog(LessonPayActivity.this);
        	@Override
        	public void onStart() {
        		super.onStart();
        		loadDialog.show("加载中...");
        		loadDialog.setCanceledOnTouchOutside(false);
        	}
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if(loadDialog != null) {
                	loadDialog.dismiss();
                }							
                try {
                    String orderSpec = (String) response.get("orderSpec");
                    String signedString = (String) response.get("signedString");
                    // Appends the signature and sign type as quoted pairs, e.g. a="1" becomes
                    // a="1"&sign="…"&sign_type="RSA".
                    final String payInfo = orderSpec + "&sign=\"" + 
                    		signedString + "\"&sign_type=\"RSA\"";
                    invokeAlipay(payInfo);
                } catch(Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LessonPayActivity.this, "调用支付宝支付失败", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
                if(loadDialog != null) {
                	loadDialog.dismiss();
                }	
            }
        });
	}
	//支付宝回调
	private Handler alipayHandler = new Handler() {
		// The handler was created with the activity, so the toasts and paySuccess after the worker
		// thread's pay call run on the UI thread.
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// Carries the raw result string from invokeAlipay, parsed by PayResult.
				case 1: {
						PayResult payResult = new PayResult((String) msg.obj);
						String resultStatus = payResult.getResultStatus();
						// Only "9000" leads to paySuccess; "8000" and "4000" get their own
						// messages, and any other status is shown with its code.
						if (TextUtils.equals(resultStatus, "9000")) {
							paySuccess();
						} else {
							if (TextUtils.equals(resultStatus, "8000")) {
								Toast.makeText(LessonPayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
							} else if (TextUtils.equals(resultStatus, "4000")) {
								Toast.makeText(LessonPayActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(LessonPayActivity.this, "支付失败-" + resultStatus, Toast.LENGTH_SHORT).show();
							}
						}
					}
					break;
				case 2:
						Toast.makeText(LessonPayActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
						break;
			}
		}
	};
	/**
	 * 调用支付宝进行支付
	 */
	private void invokeAlipay(final String payInfo) {
		Runnable runnable = new Runnable() {
			public void run() {
				// PayTask.pay blocks until the Alipay flow ends, so it must run off the UI thread;
				// true asks the SDK to show its own loading view.
				PayTask alipay = new PayTask(LessonPayActivity.this);
				String result = alipay.pay(payInfo, true);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				// Hands the result back as what 1, which alipayHandler turns into UI feedback.
				alipayHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(runnable);
		payThread.start();
	}
	
	/*---------------------------微信支付------------------------------*/
	private void wxpay() {
		if(!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// "###" drops decimals, so 12.5 becomes 1250 after multiplying by 100.
		DecimalFormat df = new DecimalFormat("###");
		String amount = df.format(needPaySum * 100);
		String memberid = PreferenceUtil.getString(this, "user_memberid");
        RequestParams params = new RequestParams();
        params.put("memberID", memberid);
        params.put("order_no", orderNo);
        params.put("product_name", "青禾好课");
        params.put("order_price", amount);
        HttpUtil.post("http://www.shop.example/app/jvideo_wxpay.action", params, new JsonHttpResponseHandler() {
        	private LoadDialog loadDialog = new LoadDialog(LessonPayActivity.this);
        	@Override
        	public void onStart() {
        		super.onStart();
        		loadDialog.show("加载中...");
        		loadDialog.setCanceledOnTouchOutside(false);
        	}
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if(loadDialog != null) {
                	loadDialog.dismiss();
                }							
                try {
                	// The whole server reply is passed on; invokeWxpay reads the prepay fields
                	// from it.
                	invokeWxpay(response);
                } catch(Exception e) {
                    // invokeWxpay catches its own exceptions and toasts, so this catch only logs.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
                if(loadDialog != null) {
                	loadDialog.dismiss();
                }	
            }
        });
	}
	
	private void invokeWxpay(JSONObject jsonObject) {
		try {
			// Every key is read before retcode is checked, so a reply missing any of them lands in
			// the catch toast even when retcode is non-zero.
			int retcode = jsonObject.getInt("retcode");
			String appid = jsonObject.getString("appid");
			String partnerid = jsonObject.getString("partnerid");
			String noncestr = jsonObject.getString("noncestr");
			String packagestr = jsonObject.getString("package");
			String prepayid = jsonObject.getString("prepayid");
			String timestamp = jsonObject.getString("timestamp");
			String sign = jsonObject.getString("sign");
			// With retcode 0 the reply fields are copied one for one into PayReq.
			if (retcode == 0) {
				PayReq request = new PayReq();
				request.appId = appid;
				request.partnerId = partnerid;
				request.prepayId = prepayid;
				request.nonceStr = noncestr;
				request.timeStamp = timestamp;
				request.packageValue = packagestr;
				request.sign = sign; 
				// Opens WeChat; the outcome comes back later as an EventBus string handled by
				// onEventMainThread.
				wxapi.sendReq(request);
			} else {
				Toast.makeText(this, "微信预支付单号获得失败", Toast.LENGTH_LONG).show();
			}
		} catch(Exception e) {
			Toast.makeText(this, "调用微信支付失败", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 通知中心微信支付回调
	 */
	@Subscribe
	public void onEventMainThread(String string) {
		// Only "wxpay_success" acts; any other string posted on the bus is ignored here.
		if("wxpay_success".equals(string)) {
			paySuccess();
		}
	}
	
	/**
	 * 支付成功
	 */
	private void paySuccess() {
		Toast.makeText(this, "课程已经添加到我的书架", Toast.LENGTH_LONG).show();
		// Posted as a plain string on the default bus.
		EventBus.getDefault().post("bookshelf_mylesson_reload");	//触发我的好课重新刷新
		Intent intent = new Intent(LessonPayActivity.this, MainActivity.class);
		intent.putExtra("index", 2);	//选择第三个tab
		// If MainActivity is already in the task, the activities above it, this one included, are
		// finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}

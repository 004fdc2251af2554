/*
 * Shows one agent course product fetched from the server by its id and lets the user share it or
 * buy it with Alipay or WeChat Pay. onCreate wires the buttons and calls loadData, whose response
 * is stored in prod and drawn by initView, which also fills serviceTip. The buy button opens a
 * bottom popup through showPay, where choosing a row sets payManner, and its confirm button calls
 * pay to create the order on the server. The server reply goes to invokeAlipay, whose result
 * returns through alipayHandler, or to invokeWxpay, whose result arrives as an EventBus string.
 * Either success path ends in showConfirmDialog.
 */
package com.gardefen.shop.agent.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.alipay.sdk.app.PayTask;
import com.gardefen.onekeyshare.OnekeyShare;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.alipay.PayResult;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.StringUtil;
import com.gardefen.shop.util.ToolUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 代理课程详细页面
 * 
 */
@SuppressWarnings("deprecation")
public class AgentProdViewActivity extends BaseActivity {
	/**
	 * Product JSON taken from the "agentProd" key of the load response. It stays null until
	 * loadData succeeds, and the share handler reads it directly.
	 */
	private JSONObject prod;
	
	private String prodId;
	/**
	 * Share id regenerated on every share click and put into the shared URL. The completion
	 * callback passes this field, not a local copy, to addShareUrl.
	 */
	private String sid;
	/**
	 * Filled from "serviceDesc" in initView and copied into the popup's tipTxt each time showPay
	 * runs.
	 */
	private String serviceTip;//购买说明
	
	private LinearLayout LinearLayout_sharebut;
	
	//支付相关
	private LinearLayout order_pay_zfb;//支付宝
	private ImageView orderpay_zfbcheck;
	private LinearLayout order_pay_wx;//微信
	private ImageView orderpay_wxcheck;
	
	/**
	 * Built lazily on the first showPay call and reused afterwards, together with contentView and
	 * the views found inside it.
	 */
	private PopupWindow popupJoinWindow;
	private View contentView;
	/**
	 * Created only in the WeChat branch of the pay response, just before invokeWxpay calls sendReq
	 * on it.
	 */
	private IWXAPI wxapi;
	/**
	 * Either "alipay" or "wx", set by the popup rows. pay refuses to send a request while it is
	 * null or empty.
	 */
	private String payManner;
	private TextView tipTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent_prodview);
		
		// Used in the load URL, both share URLs and the pay request, so all of them refer to the
		// same product.
		prodId = getIntent().getStringExtra("prodId");

		// 返回上一页
		LinearLayout layout_back = (LinearLayout) this
				.findViewById(R.id.LinearLayout_back);
		layout_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AgentProdViewActivity.this.finish();
				AgentProdViewActivity.this.overridePendingTransition(
						R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		LinearLayout_sharebut = (LinearLayout)findViewById(R.id.LinearLayout_sharebut);
		LinearLayout_sharebut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Toast.makeText(AgentProdViewActivity.this, "分享......", 5).show();
					sid = ToolUtil.makeUUID();
					String newsUrl = "http://www.appshop.example/m/agentlesson/detail?from=share&id="+prodId+"&sid="+sid;
					
					OnekeyShare oks = new OnekeyShare();
					oks.disableSSOWhenAuthorize();
					// getString throws when a key is missing, and the catch below turns that into
					// a toast showing the exception message.
					oks.setTitle(prod.getString("prodName"));
					oks.setTitleUrl(newsUrl);
					oks.setText(prod.getString("prodRemark")+"\r\n"+prod.getString("adDesc"));
					oks.setImageUrl("http://www.appshop.example"+prod.getString("coverImgPath"));
					oks.setUrl(newsUrl);
					// 分享回调
					oks.setCallback(new PlatformActionListener(){

						@Override
						public void onError(Platform arg0, int arg1, Throwable arg2) {
							Toast.makeText(AgentProdViewActivity.this, "分享失败", 5).show();
						}

						@Override
						public void onComplete(Platform arg0, int arg1,
								HashMap<String, Object> arg2) {
							// Only a completed share is reported to the server. Errors and cancels
							// just show a toast.
							AgentProdViewActivity.this.addShareUrl(sid);
							
						}

						@Override
						public void onCancel(Platform arg0, int arg1) {
							Toast.makeText(AgentProdViewActivity.this, "分享取消", 5).show();
						}});
					
					// 启动分享GUI
					oks.show(AgentProdViewActivity.this);
					
					
					
				} catch (Exception e) {
					Toast.makeText(AgentProdViewActivity.this, e.getMessage(), 5).show();
				}
				
			}
		});
		
		Button bt_buy = (Button)findViewById(R.id.detail_buy);
		bt_buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				showPay();
				
			}
			
		});	
		
		loadData();
	}
	
	private void addShareUrl(String sid){
		// Quietly skips reporting when offline or not logged in. The response callbacks only call
		// their super methods, so the outcome is never shown to the user.
		if (NetStateUtil.isNetworkAvailable(this) == false) {
			return;
		};
		if (!"1".equals(PreferenceUtil.getString(this, "user_islogin"))){
			return ;
		}
		String memberId = PreferenceUtil.getString(this, "user_memberid");
		RequestParams params = new RequestParams();
		params.put("memberId", memberId);
		params.put("sid", sid);
		
		// Rebuilt with the same pattern as the URL handed to the share dialog, so the server
		// records exactly the link that was shared.
		params.put("url", "http://www.appshop.example/m/agentlesson/detail?from=share&id="+prodId+"&sid="+sid);
		
		HttpUtil.post("http://www.appshop.example/app/jarticle_share.action", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
					}
					@Override
					public void onFailure(Throwable e, String s) {
						super.onFailure(e, s);
					}
				});
	}
	
	private void showPay() {
		
		// Everything inside this block runs once. Later calls only refresh the tip text and show
		// the existing window again.
		if (popupJoinWindow == null) {
			contentView = LayoutInflater.from(this).inflate(
					R.layout.activity_agent_prodpay, null);
			
			tipTxt = (TextView) contentView.findViewById(R.id.tipTxt);
			
			LinearLayout buy_confirm = (LinearLayout) contentView.findViewById(R.id.save);
			buy_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AgentProdViewActivity.this.pay();
				}
			});
			
			//支付宝
			order_pay_zfb= (LinearLayout) contentView.findViewById(R.id.order_pay_zfb);
			orderpay_zfbcheck= (ImageView) contentView.findViewById(R.id.orderpay_zfbcheck);
			order_pay_zfb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The two rows act as a radio pair: each click resets the other row's image to
					// unchecked before marking its own row and recording the choice.
					orderpay_wxcheck.setImageResource(R.drawable.checkbox_nobig);
					orderpay_zfbcheck.setImageResource(R.drawable.checkbox_yesbig);
					AgentProdViewActivity.this.payManner = "alipay";
				}
			});
			
			//微信
			order_pay_wx= (LinearLayout) contentView.findViewById(R.id.order_pay_wx);
			orderpay_wxcheck= (ImageView) contentView.findViewById(R.id.orderpay_wxcheck);
			order_pay_wx.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderpay_zfbcheck.setImageResource(R.drawable.checkbox_nobig);
					orderpay_wxcheck.setImageResource(R.drawable.checkbox_yesbig);
					AgentProdViewActivity.this.payManner = "wx";
				}
			});
			

			// The WRAP_CONTENT height set here is replaced by the fixed pixel height applied a few
			// lines below.
			popupJoinWindow = new PopupWindow(contentView,
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// 监听窗口关闭
			popupJoinWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					// 窗口关闭时让背景透明度恢复
					AgentProdViewActivity.this.setBackgroundAlpha(1f);
				}
			});
			popupJoinWindow.setHeight(600);
			popupJoinWindow.setFocusable(true);// 加上这个popupwindow中的EditText才能获取到焦点
			popupJoinWindow.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.popwindow_round_bgwhite));
			// Together with the background drawable, this lets a tap outside the popup close it,
			// which also triggers the dismiss listener above.
			popupJoinWindow.setOutsideTouchable(true); // 设置popupwindow外部可点击
			popupJoinWindow.setTouchable(true); // 设置popupwindow可点击 
		}
		
		// Set on every show, because serviceTip only gets a value after the product has loaded,
		// which can be after the popup was first built.
		tipTxt.setText(this.serviceTip);
		// Dims the whole activity window while the popup is shown.
		this.setBackgroundAlpha(0.5f);
		popupJoinWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupJoinWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);

	}

	private void loadData() {
		// With no network, the page stays unfilled and there is no retry.
		if (NetStateUtil.isNetworkAvailable(this) == false) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		};
		// Sent as it is stored, even when the user is not logged in.
		String memberId = PreferenceUtil.getString(this, "user_memberid");
		
		HttpUtil.get("http://www.appshop.example/app/jagent_getAgentProd.action?prodId="+prodId+"&memberID="+memberId,
				null, new JsonHttpResponseHandler() {
					
					// Each handler instance owns its own dialog, created together with the
					// handler. onStart shows it and both outcomes dismiss it.
					private LoadDialog loadDialog = new LoadDialog(AgentProdViewActivity.this);
					@Override
					public void onStart() {
						super.onStart();
						loadDialog.show("加载中...");
						loadDialog.setCanceledOnTouchOutside(false);
					}
					@Override
					public void onSuccess(JSONObject json) {
						super.onSuccess(json);
						if(loadDialog!=null){
							loadDialog.dismiss();
						}
						try {
							// A reply without an "agentProd" object throws here, so initView only
							// ever receives a real object, and the user sees the load-failed toast
							// instead.
							prod = json.getJSONObject("agentProd");
							initView(prod);
						} catch (Exception e) {
							Toast.makeText(AgentProdViewActivity.this, "加载失败", Toast.LENGTH_LONG).show();
						}
					}
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);
						// A network failure only closes the dialog. No message is shown and prod
						// stays null.
						if(loadDialog!=null){
							loadDialog.dismiss();
						}
					}
				});

	}
	/**
	 * Reads fields with optString and optDouble, so a missing key yields an empty string or a
	 * default number rather than an exception.
	 */
	private void initView(JSONObject prod){

		// 产品主图
		ImageView banner_Img = (ImageView) findViewById(R.id.banner_Img);
		
		TextView prodName = (TextView) findViewById(R.id.prodName);
		
		TextView prodRemark = (TextView) findViewById(R.id.prodRemark);
		TextView adDesc = (TextView) findViewById(R.id.adDesc);
		//提供方
		TextView agentName = (TextView) findViewById(R.id.agentName);
		
		TextView primePrice =(TextView) findViewById(R.id.primePrice);
		TextView price =(TextView) findViewById(R.id.price);
		TextView agentDesc =(TextView) findViewById(R.id.agentDesc);
		
		LinearLayout prodDescView = (LinearLayout) findViewById(R.id.prodDescView);
				

		try {	
			
			//设置课程图
			PicUtil.displayImage(this, "http://www.appshop.example" + prod.optString("coverImgPath"
					)+"?id="+ToolUtil.getCurrentTime(), banner_Img);

			prodName.setText(prod.optString("prodName"));
			prodRemark.setText(prod.optString("prodRemark"));
			adDesc.setText(prod.optString("adDesc"));
			agentName.setText("提供方："+prod.optString("agentName"));
			
			primePrice.setText(StringUtil.formatDouble(prod.optDouble("primePrice")));
			// ORing the flag keeps the paint's existing flags and adds a strike-through to the
			// original price.
			primePrice.getPaint().setFlags(primePrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			price.setText("¥"+StringUtil.formatDouble(prod.optDouble("price")));
			agentDesc.setText(prod.optString("agentDesc"));
						
			//购买说明
			this.serviceTip = prod.optString("serviceDesc");
			

			// 使用webview显示
			WebView webView = new WebView(this);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setDefaultFontSize(14);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.loadDataWithBaseURL(
					"about:blank",
					"<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">"
							+ "<style type=\"text/css\">body {text-align:justify;color:#666666; font-size: 14px;line-height:30px;padding:0 10px;} "
							+ "img{max-width: 90%; height:auto;}"
							+ "</style></head>"
							+ "<body>" + prod.optString("prodDesc")
							+ "</body></html>", "text/html", "UTF-8",
					"about:blank");
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true stops the WebView from following any link tapped inside the
					// description.
					return true;
				}
			});
			prodDescView.addView(webView);
			
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Checks run in this order: login, then payment method, then network. A user who is not logged
	 * in is sent to the login screen before the other checks are made.
	 */
	private void pay() {

		if (!"1".equals(PreferenceUtil.getString(this, "user_islogin"))){
			SvoToast.showHint(this, "请您先登录后再支付", 5);
			
			Intent intent = new Intent();
			intent.setClass(this, UserLoginActivity.class);
			startActivity(intent);
			AgentProdViewActivity.this.overridePendingTransition(
					R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
			
			return ;
		}
		String memberId = PreferenceUtil.getString(this, "user_memberid");
		
		if(payManner == null || "".equals(payManner)){
			Toast.makeText(this, "请选择支付方式", Toast.LENGTH_LONG).show();
			return;
		};
		if (NetStateUtil.isNetworkAvailable(this) == false) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		};
		RequestParams params = new RequestParams();
		params.put("payManner", payManner);
		
		params.put("memberID", memberId);
		params.put("prodId", prodId);
		
		// The server creates the order for this member and product and answers with "err_msg". On
		// "success" the reply also carries the data for the chosen payment method.
		HttpUtil.post("http://www.appshop.example/app/jagent_topay.action", params,
				new JsonHttpResponseHandler() {
					private LoadDialog loadDialog = new LoadDialog(AgentProdViewActivity.this);
					@Override
					public void onStart() {
						super.onStart();
						loadDialog.show("加载中...");
						loadDialog.setCanceledOnTouchOutside(false);
					}
					@Override
					public void onSuccess(JSONObject json) {
						super.onSuccess(json);
						if(loadDialog!=null){
							loadDialog.dismiss();
						}
						try {
							if ("success".equals(json.getString("err_msg"))) {
								if ("wx".equals(payManner)) {
									// The API must be created and registered before invokeWxpay,
									// because that method sends its request through this field.
									wxapi = WXAPIFactory.createWXAPI(AgentProdViewActivity.this, "YOUR_WX_APP_ID");
									
									wxapi.registerApp("YOUR_WX_APP_ID");// 送appid 到微信
									
									invokeWxpay(json);
								} else if ("alipay".equals(payManner)) {
									try {
										// "reval" is the signed order string passed unchanged to
										// the Alipay PayTask.
										String reval = json.getString("reval");
										invokeAlipay(reval);
										
									} catch (Exception e) {
										e.printStackTrace();
										SvoToast.showHint(AgentProdViewActivity.this, "支付宝签名失败", 5);
									}
								}
							} else {
								SvoToast.showHint(AgentProdViewActivity.this, "支付订单生成失败", 5);
								
							}
						} catch (Exception e) {
							// Any exception while reading the reply, such as a missing "err_msg",
							// is reported as an order-creation failure.
							SvoToast.showHint(AgentProdViewActivity.this, "支付订单生成失败", 5);
							
						}
					}
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);
						if(loadDialog!=null){
							loadDialog.dismiss();
						}
					}
				});
	}
	
	private static final int SDK_PAY_FLAG = 1;

	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * This handler is created during construction on the main thread, so handleMessage runs there.
	 * That lets the result from the pay thread show toasts and dialogs.
	 */
	private Handler alipayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// msg.obj is the raw result string that PayTask.pay returned on the worker thread.
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {

					showConfirmDialog();
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(AgentProdViewActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					} else if (TextUtils.equals(resultStatus, "4000")) {
						Toast.makeText(AgentProdViewActivity.this, "系统繁忙，请稍候再试",
								Toast.LENGTH_SHORT).show();
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Toast.makeText(AgentProdViewActivity.this, "支付失败-"+resultStatus, Toast.LENGTH_SHORT)
								.show();

					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(AgentProdViewActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};
	/**
	 * PayTask.pay blocks until the payment flow finishes, so it runs on a new thread and hands its
	 * result to alipayHandler with what = SDK_PAY_FLAG.
	 */
	private void invokeAlipay(final String payInfo){
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(AgentProdViewActivity.this);
				String result = alipay.pay(payInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
		
	};
	/**
	 * Reads all fields before checking retcode, so a missing key throws first and shows the
	 * generic call-failed toast rather than the prepay-id message.
	 */
	private void invokeWxpay(JSONObject params) {
		String appid;
		String partnerid;
		String noncestr;
		String packageName;
		String prepayid;
		String timestamp;
		String sign;
		int retcode;

		try {
			retcode = params.getInt("retcode");
			appid = params.getString("appid");
			partnerid = params.getString("partnerid");
			noncestr = params.getString("noncestr");
			packageName = params.getString("package");
			prepayid = params.getString("prepayid");
			timestamp = params.getString("timestamp");
			sign = params.getString("sign");

			// A retcode of 0 is the only value that goes on to build and send the request.
			if (retcode != 0) {
				Toast.makeText(this, "微信预支付单号获得失败", Toast.LENGTH_LONG).show();
				return;
			}

			PayReq req = new PayReq();
			req.appId = appid;
			req.partnerId = partnerid;
			req.prepayId = prepayid;
			req.nonceStr = noncestr;
			req.timeStamp = timestamp;
			req.packageValue = packageName;
			req.sign = sign;

			
			// The payment outcome is not returned here. Success arrives later as a "wxpay_success"
			// string event, which onEventMainThread handles.
			wxapi.sendReq(req);
		} catch (Exception e) {
			Toast.makeText(this, "调用微信支付失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receives every String event on the default bus. Only "wxpay_success" does anything, and the
	 * "login" string that showConfirmDialog posts is ignored here.
	 */
	@Subscribe
	public void onEventMainThread(String status) {
		if ("wxpay_success".equals(status)) {
			showConfirmDialog();
		}
	}
	
	private void showConfirmDialog() {
		// Posts "login" before the dialog appears, for other subscribers of String events on the
		// default bus.
		EventBus.getDefault().post("login");
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setType("info").setTitle("提示信息")
				.setMessage("您已成功购买，有任何问题与客服联系！")
				.setNegativeButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								// Confirming closes the page with the same slide animation as the
								// back button.
								AgentProdViewActivity.this.finish();
								AgentProdViewActivity.this.overridePendingTransition(
										R.anim.umeng_fb_slide_in_from_left,
										R.anim.umeng_fb_slide_out_from_right);
							}
						});

		builder.create().show();
	}
	
    /**
     * 设置添加屏幕的背景透明度
     * @param bgAlpha 透明度
     */
    public void setBackgroundAlpha(float bgAlpha)
    {
        // Changes the alpha of the whole activity window: 0.5 while the pay popup is open, and 1
        // after it is dismissed.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }
	
}

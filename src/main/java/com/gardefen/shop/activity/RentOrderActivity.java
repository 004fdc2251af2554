/*
 * Sells a 30-day or 365-day rental membership. On creation it fetches both prices; the user then
 * taps a period tile and a payment method, and submit asks the server for an order. Depending on
 * payManner, the reply goes to a background Alipay PayTask or to the WeChat API. Alipay results
 * come back through alipayHandler, and this screen listens on EventBus for the string
 * "wxpay_success"; either success path calls showConfirmDialog. priceMap, period, payMoney and
 * payManner are shared between the click listeners and submit. The EventBus registration made in
 * onCreate is released in onDestroy.
 */
package com.gardefen.shop.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.alipay.PayResult;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import flexjson.JSONDeserializer;

import java.text.DecimalFormat;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * 包期订阅
 * 
 */
public class RentOrderActivity extends BaseActivity {
	private LinearLayout linear_date_30;
	private LinearLayout linear_date_365;
	/**
	 * Null until a period tile is tapped after prices have loaded; clearChecked does not reset it,
	 * so it keeps the last chosen period.
	 */
	private String period;// 期限，目前为30、365天
	private TextView order_paysum;
	/**
	 * Maps "30" and "365" to price strings from the server's dataList; null until loadRentPeriod
	 * succeeds, and while null the period tiles select nothing.
	 */
	private Map<String, String> priceMap;
	private TextView period_30_price_txt;
	private TextView period_365_price_txt;
	private TextView period_30_oldprice_txt;
	private TextView period_365_oldprice_txt;

	/**
	 * Only shown in order_paysum; the order request sends period, not this amount.
	 */
	private String payMoney;
	private String payManner;// 支付方式-wx、alipay
	private LinearLayout order_pay_zfb;
	private ImageView orderpay_zfbcheck;
	private LinearLayout order_pay_wx;
	private ImageView orderpay_wxcheck;

	// for wx pay
	private IWXAPI wxapi;
	// for ali Pay
	private Handler alipayHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// what = 1 is the message sent by invokeAlipay, carrying the raw result string
			// returned by PayTask.pay.
			case 1: {
				PayResult payResult = new PayResult((String) msg.obj);// 同步返回需要验证的信息
				String resultInfo = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultInfo, "9000")) {
					// 充值成功
					showConfirmDialog();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultInfo, "8000")) {
						Toast.makeText(RentOrderActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					}
					if (TextUtils.equals(resultInfo, "4000")) {
						Toast.makeText(RentOrderActivity.this, "系统繁忙，请稍候再试",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(RentOrderActivity.this,
								"支付失败-" + resultInfo, Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			}
			// Shows whatever object the message carries, prefixed with a label.
			case 2: {
				Toast.makeText(RentOrderActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rentorder);
		EventBus.getDefault().register(this);// 注册事件总线

		order_paysum = (TextView) findViewById(R.id.order_paysum);
		period_30_price_txt = (TextView) findViewById(R.id.period_30_price);
		period_365_price_txt = (TextView) findViewById(R.id.period_365_price);
		period_30_oldprice_txt = (TextView) findViewById(R.id.period_30_oldprice);
		period_365_oldprice_txt = (TextView) findViewById(R.id.period_365_oldprice);

		// 返回键监听
		LinearLayout linear_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
		linear_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 销毁当前Activity,结束当前Activity生命周期
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});

		// 点击包月套餐
		linear_date_30 = (LinearLayout) findViewById(R.id.date_30);
		linear_date_30.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clears both tiles first, so only the tapped one is highlighted; if prices have
				// not loaded, payMoney stays blank and period is left unchanged.
				clearChecked();
				if (priceMap != null) {
					payMoney = priceMap.get("30");
					period = "30";
					order_paysum.setText(payMoney + "元");
					linear_date_30
							.setBackgroundResource(R.drawable.buttonyellow);
				}
			}
		});

		// 点击包年套餐
		linear_date_365 = (LinearLayout) findViewById(R.id.date_365);
		linear_date_365.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clearChecked();
				if (priceMap != null) {
					payMoney = priceMap.get("365");
					period = "365";
					order_paysum.setText(payMoney + "元");
					linear_date_365
							.setBackgroundResource(R.drawable.buttonyellow);
				}
			}
		});

		// 支付宝支付
		order_pay_zfb = (LinearLayout) findViewById(R.id.order_pay_zfb);
		orderpay_zfbcheck = (ImageView) findViewById(R.id.orderpay_zfbcheck);
		order_pay_zfb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Unticks both methods before ticking the tapped one, so payManner always matches
				// the single ticked box.
				clearPayChecked();
				payManner = "alipay";
				orderpay_zfbcheck.setImageResource(R.drawable.checkbox_yesbig);
			}
		});

		// 微信支付
		order_pay_wx = (LinearLayout) findViewById(R.id.order_pay_wx);
		orderpay_wxcheck = (ImageView) findViewById(R.id.orderpay_wxcheck);
		order_pay_wx.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clearPayChecked();
				payManner = "wx";
				orderpay_wxcheck.setImageResource(R.drawable.checkbox_yesbig);
			}
		});

		// 立即支付
		Button button_pay = (Button) findViewById(R.id.button_pay_order);
		button_pay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});

		// 加载包期价格
		loadRentPeriod();

	}

	/**
	 * 加载包期价格
	 */
	private void loadRentPeriod() {
		// Expects a JSON reply whose err_msg is "success", with dataList holding the current
		// prices and descList holding the old prices, each keyed by "30" and "365".
		HttpUtil.get("http://www.store.example/app/jrent_getRentPeriod.action", null,
				new JsonHttpResponseHandler() {
					private LoadDialog loadDialog = new LoadDialog(
							RentOrderActivity.this);

					@Override
					public void onStart() {
						super.onStart();
						loadDialog.show("加载中...");
						loadDialog.setCanceledOnTouchOutside(false);
					}

					@Override
					public void onSuccess(JSONObject arg0) {
						super.onSuccess(arg0);
						if (null != loadDialog) {
							loadDialog.dismiss();
						}
						try {
							String err_msg = arg0.getString("err_msg");
							if ("success".equals(err_msg)) {
								// 解析列表
								JSONObject dataList = (JSONObject) arg0
										.get("dataList");
								// Deserialising the same dataList into a plain map gives the tile
								// click handlers their prices without keeping the JSONObject.
								priceMap = new JSONDeserializer<Map<String, String>>()
										.deserialize(arg0.get("dataList")
												.toString());
								JSONObject descList = (JSONObject) arg0
										.get("descList");
								if (dataList != null) {
									DecimalFormat df = new DecimalFormat();
									String style = "###";
									df.applyPattern(style);
									period_30_price_txt.setText(dataList
											.getString("30") + "元");
									period_365_price_txt.setText(dataList
											.getString("365") + "元");

									// An old price is shown, struck through, only when descList
									// has a non-empty value for that period; otherwise that text
									// view is left as the layout set it.
									if (descList.getString("30") != null
											&& !""
													.equals(descList
															.getString("30"))) {
										period_30_oldprice_txt.setText(descList
												.getString("30") + "元");
										period_30_oldprice_txt.getPaint()
												.setFlags(
														Paint.STRIKE_THRU_TEXT_FLAG); // 给老的价格加个删除线
									}

									if (descList.getString("365") != null
											&& !""
													.equals(descList
															.getString("365"))) {
										period_365_oldprice_txt
												.setText(descList
														.getString("365") + "元");
										period_365_oldprice_txt
												.getPaint()
												.setFlags(
														Paint.STRIKE_THRU_TEXT_FLAG); // 给老的价格加个删除线
									}

								}

							} else {
								SvoToast.showHint(RentOrderActivity.this,
										"数据加载失败", 5);
							}
						} catch (Exception e) {
							SvoToast.showHint(RentOrderActivity.this, "数据加载失败",
									5);
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						// On network failure the loading dialog is closed, and no price is shown
						// or stored.
						super.onFailure(arg0, arg1);
						if (null != loadDialog) {
							loadDialog.dismiss();
						}
					}
				});
	}

	/**
	 * 判断用户是否已经登录
	 */
	private boolean checkLogin() {
		// Only the stored value "1" counts as logged in; otherwise the login screen opens and
		// submit stops, so the user must tap pay again after logging in.
		String islogin = PreferenceUtil.getString(this,
				"user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您先登录后再支付", 5);
			Intent intent = new Intent();
			intent.setClass(this, UserLoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}

	/**
	 * 清空选择
	 */
	private void clearChecked() {
		payMoney = "";
		linear_date_30.setBackgroundResource(R.drawable.border_round);
		linear_date_365.setBackgroundResource(R.drawable.border_round);
	}

	/**
	 * 清空支付方式选择
	 */
	private void clearPayChecked() {
		payManner = "";
		orderpay_zfbcheck.setImageResource(R.drawable.checkbox_nobig);
		orderpay_wxcheck.setImageResource(R.drawable.checkbox_nobig);
	}

	/**
	 * 提交订单
	 */
	private void submit() {
		// Checks run in this order: login, period, payment method, network; the first failure
		// shows its message and no request is sent.
		if (!checkLogin()) {
			return;
		}
		if (period == null || "".equals(period)) {
			Toast.makeText(this, "请选择会员套餐", Toast.LENGTH_LONG).show();
			return;
		} else if (payManner == null || "".equals(payManner)) {
			Toast.makeText(this, "请选择支付方式", Toast.LENGTH_LONG).show();
			return;
		}
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// 发起请求
		HttpUtil.get("http://www.store.example/app/jrent_topay.action?memberID="
				+ PreferenceUtil.getString(this, "user_memberid")
				+ "&payManner=" + payManner + "&period=" + period, null,
				new JsonHttpResponseHandler() {
					private LoadDialog loadDialog = new LoadDialog(
							RentOrderActivity.this);

					@Override
					public void onStart() {
						super.onStart();
						loadDialog.show("加载中...");
						loadDialog.setCanceledOnTouchOutside(false);
					}

					@Override
					public void onSuccess(JSONObject arg0) {
						super.onSuccess(arg0);
						if (null != loadDialog) {
							loadDialog.dismiss();
						}
						try {
							String err_msg = arg0.getString("err_msg");
							if ("success".equals(err_msg)) {
								// The branch is chosen by the payManner field's value when the
								// reply arrives.
								if ("wx".equals(payManner)) { // 调用微信支付
									// wxapi is created and registered here, just before
									// invokeWxpay, which sends its request through it.
									wxapi = WXAPIFactory
											.createWXAPI(
													RentOrderActivity.this,
													"YOUR_WX_APP_ID");
									wxapi.registerApp("YOUR_WX_APP_ID");
									invokeWxpay(arg0);
								}

								else if ("alipay".equals(payManner)) { // 调用支付宝
									try {
										// The "reval" value is the order string handed unchanged
										// to PayTask.
										String payInfo = arg0
												.getString("reval");
										invokeAlipay(payInfo);
									} catch (Exception e) {
										e.printStackTrace();
										SvoToast.showHint(
												RentOrderActivity.this,
												"支付宝签名失败", 5);
									}
								}

							} else {
								SvoToast.showHint(RentOrderActivity.this,
										"充值订单生成失败", 5);
							}
						} catch (Exception e) {
							SvoToast.showHint(RentOrderActivity.this,
									"充值订单生成失败", 5);
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						if (null != loadDialog) {
							loadDialog.dismiss();
						}
					}
				});
	}

	/**
	 * 调用支付宝进行支付
	 * 
	 * @param payInfo
	 */
	private void invokeAlipay(final String payInfo) {
		// PayTask.pay waits for the payment to finish, so it runs on a new thread and hands its
		// result string back through alipayHandler as what = 1.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(RentOrderActivity.this);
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
	 * 调用微信进行支付
	 */
	private void invokeWxpay(JSONObject arg0) {
		// Every field is read before retcode is checked, so a missing field ends in the catch with
		// the generic failure toast.
		try {
			int retcode = arg0.getInt("retcode");
			String appId = arg0.getString("appid");
			String partnerId = arg0.getString("partnerid");
			String noncesStr = arg0.getString("noncestr");
			String packageValue = arg0.getString("package");
			String prepayId = arg0.getString("prepayid");
			String timeStamp = arg0.getString("timestamp");
			String sign = arg0.getString("sign");
			// Any non-zero retcode means the server got no prepay order, and no request is sent.
			if (0 != retcode) {
				Toast.makeText(RentOrderActivity.this, "微信预支付单号获得失败",
						Toast.LENGTH_LONG).show();
				return;
			}
			// 调用微信支付
			PayReq payReq = new PayReq();
			payReq.appId = appId;
			payReq.partnerId = partnerId;
			payReq.prepayId = prepayId;
			payReq.nonceStr = noncesStr;
			payReq.timeStamp = timeStamp;
			payReq.packageValue = packageValue;
			payReq.sign = sign;
			// Hands the signed prepay fields to the WeChat API; this screen learns of success only
			// through the "wxpay_success" EventBus string.
			wxapi.sendReq(payReq);
		} catch (Exception e) {
			Toast.makeText(RentOrderActivity.this, "调用微信支付失败",
					Toast.LENGTH_LONG).show();
		}

	}

	// 订阅消息
	@Subscribe
	public void onEventMainThread(String str) {
		if ("wxpay_success".equals(str)) {
			showConfirmDialog();
		}
	}

	/**
	 * 充值成功后显示对话框
	 */
	private void showConfirmDialog() {
		// 登录消息-发送登陆消息
		EventBus.getDefault().post("login");
		// The message uses the period field, so it shows the period selected when the order was
		// submitted.
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder
				.setType("info")
				.setTitle("提示信息")
				.setMessage("恭喜您成为悦读会员，为期" + period + "天")
				.setNegativeButton("现在挑书",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(
										RentOrderActivity.this,
										MainActivity.class);
								intent.putExtra("index", "1");
								// CLEAR_TOP finishes every activity above an existing MainActivity
								// in the task, this one included, and the "index" extra of "1"
								// goes with the intent.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						});
		customBuilder.create().show();
	}

	/**
	 * Unregistering pairs with the register call in onCreate, so the bus holds no reference to
	 * this activity after it is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 注销事件接收
		EventBus.getDefault().unregister(this);
	}

}

/*
 * Lets a signed-in user top up a book-money balance by picking one of four fixed amounts and a
 * payment channel, then paying through the Alipay or WeChat SDK. Tile and channel click handlers
 * fill payMoney and payManner. submit() checks both and asks the server for an order id, then
 * branches to alipay() or wxpay(). Each of those posts the order id to a second endpoint to get
 * signed pay data and hands it to invokeAlipay() or invokeWxpay(). The Alipay result comes back
 * through alipayHandler, and WeChat completion arrives as an EventBus string; either one refreshes
 * the balance and shows the confirmation dialog.
 */
package com.gardefen.shop.activity;

import android.content.DialogInterface;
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
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class BookMoneyChargeActivity extends BaseActivity {

	private TextView userNameTxt, balanceTxt, order_paysum;
	private LinearLayout linear_charge_50, linear_charge_100, linear_charge_200, linear_charge_500;
	private LinearLayout order_pay_zfb, order_pay_wx;
	private Button button_pay_order;
	/**
	 * payMoney holds the chosen amount in yuan as a decimal string such as "50", and payManner
	 * holds "alipay" or "wx"; null or an empty string means nothing is chosen, and submit()
	 * rejects that.
	 */
	private String payMoney, payManner;
	/**
	 * Only created in submit()'s order callback when payManner is "wx", right before wxpay();
	 * invokeWxpay() calls sendReq on it, so it must be set first.
	 */
	private IWXAPI wxapi;
	private ImageView orderpay_zfbcheck, orderpay_wxcheck;
	/**
	 * A Handler built without a Looper binds to the thread that creates the activity, the main
	 * thread, so results posted from the pay thread can show toasts and update views here.
	 */
	private Handler alipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: {
				// what 1 is posted by invokeAlipay() with the raw SDK result string, which
				// PayResult parses to get the status compared below.
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// Reloads name and balance from the server before telling the user the top-up
					// is done; the dialog text warns that the balance may not update at once.
					loadUserInfo();
					showConfirmDialog();
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(BookMoneyChargeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值判断为支付失败
						if (TextUtils.equals(resultStatus, "4000")) {
							Toast.makeText(BookMoneyChargeActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(BookMoneyChargeActivity.this, "支付失败-" + resultStatus, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			}
			case 2: {
				// Shows msg.obj exactly as the sender put it in the message.
				Toast.makeText(BookMoneyChargeActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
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

		setContentView(R.layout.activity_bookmoneycharge);
		// Registration lets onEventMainThread receive the WeChat completion string; onDestroy
		// undoes it so a finished activity gets no more events.
		EventBus.getDefault().register(this);
		userNameTxt = (TextView) findViewById(R.id.username);
		balanceTxt = (TextView) findViewById(R.id.balance);
		order_paysum = (TextView) findViewById(R.id.order_paysum);
		// 初始化
		((LinearLayout) findViewById(R.id.LinearLayout_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		((LinearLayout) findViewById(R.id.LinearLayout_logs)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BookMoneyChargeActivity.this, MyBookMoneyActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});
		
		linear_charge_50 = (LinearLayout) findViewById(R.id.charge_50);
		linear_charge_50.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clearChecked() resets all four tile backgrounds and empties payMoney before this
				// tile sets its own amount, so only one tile is highlighted and payMoney always
				// matches it; the other three tiles follow the same steps.
				clearChecked();
				payMoney = "50";
				order_paysum.setText(payMoney + "元");
				linear_charge_50.setBackground(getResources().getDrawable(R.drawable.buttonyellow));
			}
		});
		linear_charge_100 = (LinearLayout) findViewById(R.id.charge_100);
		linear_charge_100.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearChecked();
				payMoney = "100";
				order_paysum.setText(payMoney + "元");
				linear_charge_100.setBackground(getResources().getDrawable(R.drawable.buttonyellow));
			}
		});
		linear_charge_200 = (LinearLayout) findViewById(R.id.charge_200);
		linear_charge_200.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearChecked();
				payMoney = "200";
				order_paysum.setText(payMoney + "元");
				linear_charge_200.setBackground(getResources().getDrawable(R.drawable.buttonyellow));
			}
		});
		linear_charge_500 = (LinearLayout) findViewById(R.id.charge_500);
		linear_charge_500.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearChecked();
				payMoney = "500";
				order_paysum.setText(payMoney + "元");
				linear_charge_500.setBackground(getResources().getDrawable(R.drawable.buttonyellow));
			}
		});

		order_pay_zfb = (LinearLayout) findViewById(R.id.order_pay_zfb);
		orderpay_zfbcheck = (ImageView) findViewById(R.id.orderpay_zfbcheck);
		order_pay_zfb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the amount tiles: both checkboxes are unticked and payManner is
				// emptied, then the chosen one is set, so at most one method is active.
				clearPayChecked();
				payManner = "alipay";
				orderpay_zfbcheck.setImageResource(R.drawable.checkbox_yesbig);
			}
		});

		order_pay_wx = (LinearLayout) findViewById(R.id.order_pay_wx);
		orderpay_wxcheck = (ImageView) findViewById(R.id.orderpay_wxcheck);
		order_pay_wx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearPayChecked();
				payManner = "wx";
				orderpay_wxcheck.setImageResource(R.drawable.checkbox_yesbig);
			}
		});

		button_pay_order = (Button) findViewById(R.id.button_pay_order);
		button_pay_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		((Button) findViewById(R.id.btn_use)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookMoneyChargeActivity.this, MainActivity.class);
				// With CLEAR_TOP, an existing MainActivity in the back stack is brought forward
				// and the activities above it, this one included, are finished.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		// Fills in the user name and current balance as soon as the screen opens.
		loadUserInfo();
	}

	private void clearChecked() {
		linear_charge_50.setBackground(getResources().getDrawable(R.drawable.border_round));
		linear_charge_100.setBackground(getResources().getDrawable(R.drawable.border_round));
		linear_charge_200.setBackground(getResources().getDrawable(R.drawable.border_round));
		linear_charge_500.setBackground(getResources().getDrawable(R.drawable.border_round));
		payMoney = "";
	}

	private void clearPayChecked() {
		payManner = "";
		orderpay_zfbcheck.setImageResource(R.drawable.checkbox_nobig);
		orderpay_wxcheck.setImageResource(R.drawable.checkbox_nobig);
	}

	/**
	 * Gets the user record by the member id stored in preferences. The texts change only when
	 * err_msg is "success". Any other reply or a parse error leaves them as they were, and a
	 * transport failure just closes the loading dialog.
	 */
	private void loadUserInfo() {
		// 判断网络
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(BookMoneyChargeActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}

		// 配置参数
		String url = "http://www.store.example/app/user_getUserInfo.action?memberID=" + PreferenceUtil.getString(this, "user_memberid");
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			// Each request builds its own LoadDialog, so its start and finish callbacks always
			// show and dismiss the same dialog.
			private LoadDialog loadDialog = new LoadDialog(BookMoneyChargeActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				// 下载loading
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					if ("success".equals(response.get("err_msg"))) {
						JSONObject userinfo_json = (JSONObject) response.get("results");
						userNameTxt.setText(userinfo_json.getString("loginName"));
						// Concatenating the double gives its default text form, for example 150
						// becomes "150.0".
						balanceTxt.setText("" + userinfo_json.getDouble("moneySum"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	private void submit() {
		// Checks run in a fixed order: amount, then method, then network. The first one that fails
		// shows its toast and stops before any request is made.
		if (payMoney == null || "".equals(payMoney)) {
			Toast.makeText(BookMoneyChargeActivity.this, "请选择充值金额", Toast.LENGTH_LONG).show();
			return;
		}
		if (payManner == null || "".equals(payManner)) {
			Toast.makeText(BookMoneyChargeActivity.this, "请选择支付方式", Toast.LENGTH_LONG).show();
			return;
		}

		// 判断网络
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(BookMoneyChargeActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// 配置参数
		String url = "http://www.store.example/app/jpay_createOrder.action?memberID=" + PreferenceUtil.getString(this, "user_memberid") + "&cardMoney=" + payMoney;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(BookMoneyChargeActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				// 下载loading
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					if ("success".equals(response.getString("err_msg"))) {
						// data carries the order id that the next step posts to the pay endpoint
						// as orderId (Alipay) or order_no (WeChat).
						String orderData = response.getString("data");

						if ("wx".equals(payManner)) {
							wxapi = WXAPIFactory.createWXAPI(BookMoneyChargeActivity.this, "WEIXIN_APP_ID_PLACEHOLDER");
							wxapi.registerApp("WEIXIN_APP_ID_PLACEHOLDER");

							wxpay(orderData);
						} else if ("alipay".equals(payManner)) {
							alipay(orderData);
						}
					} else {
						// A reply that is not "success" and a missing or malformed field both show
						// the same order-failed hint.
						SvoToast.showHint(BookMoneyChargeActivity.this, "充值订单生成失败", 5);
					}
				} catch (Exception e) {
					SvoToast.showHint(BookMoneyChargeActivity.this, "充值订单生成失败", 5);
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	private void alipay(String orderData) {
		// 判断网络
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(BookMoneyChargeActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}

		// Reads payMoney when the order reply arrives, not when submit() ran.
		String cardMoney = payMoney;
		String memberId = PreferenceUtil.getString(this, "user_memberid");

		// 配置参数
		String url = "http://www.store.example/app/jpay_buyCartShubi.action";

		RequestParams params = new RequestParams();
		params.put("memberID", memberId);
		params.put("orderId", orderData);
		params.put("cardMoney", cardMoney);

		HttpUtil.post(url, params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(BookMoneyChargeActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				// 下载loading
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					// reval is the signed order string passed unchanged to the Alipay SDK; if the
					// key is missing, the catch shows the signing-failure hint.
					String payInfo = response.getString("reval");
					invokeAlipay(payInfo);
				} catch (Exception e) {
					SvoToast.showHint(BookMoneyChargeActivity.this, "支付宝签名失败", 5);
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	private void invokeAlipay(final String payInfo) {
		// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread. Its result
		// goes back to the main thread as a what 1 message.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(BookMoneyChargeActivity.this);
				String result = alipay.pay(payInfo, true);

				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		// 在子线程中调用支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private void wxpay(String orderData) {
		// 判断网络
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(BookMoneyChargeActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}

		// The WeChat endpoint gets the price in fen, not yuan: "200" becomes 200 * 100 = 20000,
		// sent as "20000". The Alipay path sends "200".
		int cardMoney = Integer.valueOf(payMoney) * 100;
		String mcardMoney = "" + cardMoney;
		String memberId = PreferenceUtil.getString(this, "user_memberid");

		// 配置参数
		String url = "http://www.store.example/app/jpay_wxCardPay.action";

		RequestParams params = new RequestParams();
		params.put("memberID", memberId);
		params.put("order_no", orderData);
		params.put("product_name", "星河阅读书币充值");
		params.put("order_price", mcardMoney);

		HttpUtil.post(url, params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(BookMoneyChargeActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				// 下载loading
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					// invokeWxpay() catches its own exceptions and shows a toast, so this catch
					// adds nothing the user sees.
					invokeWxpay(response);
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	private void invokeWxpay(JSONObject jsonobject) {
		try {
			// Every field is read before retcode is checked, so a reply without any one key ends
			// in the catch toast instead of the prepay-failed toast.
			int retcode = jsonobject.getInt("retcode");
			String appid = jsonobject.getString("appid");
			String mch_id = jsonobject.getString("partnerid");
			String nonce_str = jsonobject.getString("noncestr");
			String pack_age = jsonobject.getString("package");
			String prepay_id = jsonobject.getString("prepayid");
			String timestamp = jsonobject.getString("timestamp");
			String sign = jsonobject.getString("sign");

			// Only retcode 0 builds a request; the fields are copied one-to-one into PayReq, with
			// package going to packageValue.
			if (retcode == 0) {
				PayReq request = new PayReq();
				request.appId = appid;
				request.partnerId = mch_id;
				request.prepayId = prepay_id;
				request.nonceStr = nonce_str;
				request.timeStamp = timestamp;
				request.packageValue = pack_age;
				request.sign = sign;
				// Hands the request to WeChat. The outcome does not return here; completion
				// reaches this activity later as the "wxpay_success" EventBus string.
				wxapi.sendReq(request);
			} else {
				Toast.makeText(BookMoneyChargeActivity.this, "微信预支付单号获得失败", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(BookMoneyChargeActivity.this, "调用微信支付失败", Toast.LENGTH_LONG).show();
		}
	}
	
	// 接收订阅通知
	@Subscribe
	public void onEventMainThread(String msg) {
		// Only that exact string acts. Here the dialog is shown before the reload, the reverse of
		// the Alipay success path.
		if ("wxpay_success".equals(msg)) {
			showConfirmDialog();
			loadUserInfo();
		}
	}
	
	/**
	 * Info dialog with one button, which only closes it; nothing else runs when it is dismissed.
	 */
	private void showConfirmDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setType("info").setTitle("提示信息").setMessage("充值已完成，如果书币未及时到账，请您稍后再进行查看！").setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate; leaving it out would keep this activity
		// subscribed after it is destroyed.
		EventBus.getDefault().unregister(this);
	}
}

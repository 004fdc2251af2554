/*
 * Binds a mobile number to an account: the user enters an 11-digit number, asks for a 6-digit
 * code, then submits number and code with account fields taken from the launching Intent. The
 * get-code button starts a 60-second countdown before the code request is sent, and any rejected
 * number or failed send cancels it and calls onFinish so the button is usable again at once. A
 * successful check stores the returned login fields in preferences, posts "login" on EventBus,
 * removes the login activity through ExitApplication and finishes this screen. onDestroy cancels
 * the shared timer.
 */
package com.gardefen.shop.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.ExitApplication;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * @Description: app绑定
 * @FileName: com.gardefen.shop.activity.UserMobileActivity
 */
public class UserMobileActivity extends BaseActivity {
	ClearEditText usernameTxt,checkcodeTxt;
	Button getCodeBtn;
	/**
	 * One timer is shared by the click handler and both request handlers, so cancelling it
	 * anywhere resets the same countdown; it runs 60 seconds with one tick per second.
	 */
	final MyCountDownTimer myCountDownTimer = new MyCountDownTimer(60*1000,1000);
	private class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Disabling on every tick keeps the button unclickable for the whole countdown; only
			// onFinish turns it back on.
			getCodeBtn.setClickable(false);
			// Integer division truncates, so 42500 ms remaining shows as 42 seconds.
			getCodeBtn.setText(millisUntilFinished / 1000	+ "秒");
		}

		@Override
		public void onFinish() {
			// cancel() does not fire onFinish, so the error paths call it directly to restore the
			// button label and clickability.
			getCodeBtn.setText("重新获取");
			getCodeBtn.setClickable(true);
		}
	}

	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_usermobile);

			usernameTxt = (ClearEditText) findViewById(R.id.username);
			usernameTxt.setHintTextColor(getResources().getColor(R.color.black_999999));

			checkcodeTxt = (ClearEditText) findViewById(R.id.checkcode);
			checkcodeTxt.setHintTextColor(getResources().getColor(R.color.black_999999));

			//返回键
			LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
			backLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
				}
			});

			getCodeBtn = (Button) findViewById(R.id.button_getcode);
			getCodeBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The countdown starts before the number is checked; getcode undoes it when
					// the number is rejected.
					myCountDownTimer.start();
					getcode();
				}
			});

			// 注册
			Button registButton = (Button) findViewById(R.id.button_regist);
			registButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkMobile();
				}
			});
		}

	/**
	 * 验证用户
	 */
	private void checkMobile() {

		// Both fields are validated locally before any network call, and each failure shows a
		// toast and stops.
		String username = usernameTxt.getText().toString();
		String checkcode = checkcodeTxt.getText().toString();

		// 用户名
		if ("".equals(username) || !username.matches("[0-9]*")
				|| username.length() < 11 || username.length() > 11) {
			Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_LONG).show();
			return;
		}

		// 验证码
		if ("".equals(checkcode) || !checkcode.matches("[0-9]*")
				|| checkcode.length() < 6 || checkcode.length() > 6) {
			Toast.makeText(this, "请输入6位验证码", Toast.LENGTH_LONG).show();
			return;
		}

		//网络
		if (!NetStateUtil.isNetworkAvailable(UserMobileActivity.this)) {
			Toast.makeText(UserMobileActivity.this, "网络不可用", Toast.LENGTH_LONG)
					.show();
			return;
		}
		// The account fields arrive as Intent extras from the launching screen; an absent extra
		// yields null and is still put into the request.
		String memberID = getIntent().getStringExtra("memberID");
		String loginName = getIntent().getStringExtra("loginName");
		String nickName = getIntent().getStringExtra("nickName");
		String password = getIntent().getStringExtra("password");
		RequestParams params = new RequestParams();
		params.put("mobile", username);
		params.put("checkcode", checkcode);
		params.put("memberID", memberID);
		params.put("loginName", loginName);
		params.put("nickName", nickName);
		params.put("password", password);
		HttpUtil.post("https://www.store.example/app/user_checkmobile.action", params,new JsonHttpResponseHandler() {
			// Each request creates its own dialog, shown in onStart and dismissed in onSuccess or
			// onFailure.
			private LoadDialog loadDialog = new LoadDialog(UserMobileActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("正在验证...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try {
					// Two known error strings get their own messages, and every other non-success
					// err_msg falls to the last branch, which reports the number as already used.
					if ("success".equals(response.getString("err_msg"))) {
						// 成功
						JSONObject obj = (JSONObject) response.get("results");
						PreferenceUtil.putString(UserMobileActivity.this, "user_username", obj.getString("loginName"));
						PreferenceUtil.putString(UserMobileActivity.this, "user_nickname", obj.getString("nickName"));
						PreferenceUtil.putString(UserMobileActivity.this, "user_memberid", obj.getString("memberID"));
						PreferenceUtil.putString(UserMobileActivity.this, "user_islogin", "1");

						//通知登录
						EventBus.getDefault().post("login");
						//关闭登录
						ExitApplication.getInstance().remove(UserLoginActivity.class.getName());
						//关闭登录指定页面
						finish();
					} else if ("user is not exist".equals(response
							.getString("err_msg"))) {
						Toast.makeText(UserMobileActivity.this,
								"验证失败，用户信息不存在", Toast.LENGTH_LONG).show();
					} else if ("mobile or checkcode invalid".equals(response
							.getString("err_msg"))) {
						Toast.makeText(UserMobileActivity.this, "手机号或验证码不正确",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(UserMobileActivity.this,
								"验证失败，该手机号已经使用",
								Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					Toast.makeText(UserMobileActivity.this, "验证失败，系统发生错误",
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A transport failure here only closes the dialog and shows no message.
				super.onFailure(error, content);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
			}
		});
	}

	/**
	 * 获取验证码
	 */
	private void getcode() {
		// The number must be exactly 11 digits, so "1380013800" with 10 digits is refused before
		// any request is made.
		String mobile = usernameTxt.getText().toString();
		// 用户名
		if ("".equals(mobile) || !mobile.matches("[0-9]*")
				|| mobile.length() < 11 || mobile.length() > 11) {
			Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_LONG).show();
			myCountDownTimer.cancel();
			// Called directly because cancel() alone leaves the button disabled showing the last
			// seconds value.
			myCountDownTimer.onFinish();
			return;
		}

		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		// The code request carries only the number and the constant token, not the account fields.
		params.put("token", Constant.TOKEN);
		HttpUtil.post("https://www.store.example/app/user_getCheckcode.action", params,new JsonHttpResponseHandler() {
					private LoadDialog loadDialog = new LoadDialog(UserMobileActivity.this);
					@Override
					public void onStart() {
						super.onStart();
						loadDialog.show("正在发送...");
						loadDialog.setCanceledOnTouchOutside(false);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if(loadDialog!=null){
							loadDialog.dismiss();
						}
						try {
							// On success, and on the "checkcode is overtime" reply, the countdown
							// keeps running so the user must wait before asking again.
							if ("success".equals(response.getString("err_msg"))) {
								// 成功
								Toast.makeText(UserMobileActivity.this,"验证码已发送", Toast.LENGTH_LONG).show();
							} else if ("checkcode is overtime"
									.equals(response.getString("err_msg"))) {
								Toast.makeText(UserMobileActivity.this,"稍后重新获取", Toast.LENGTH_LONG).show();
							} else if ("username is already exists"
									.equals(response.getString("err_msg"))) {
								// 用户存在
								Toast.makeText(UserMobileActivity.this,"用户不存在", Toast.LENGTH_LONG).show();
								myCountDownTimer.cancel();
								myCountDownTimer.onFinish();
							} else if ("senderror"
									.equals(response.getString("err_msg"))) {
								Toast.makeText(UserMobileActivity.this,"发送失败，手机号错误或发送次数超过限制",Toast.LENGTH_LONG).show();
								myCountDownTimer.cancel();
								myCountDownTimer.onFinish();

							} else {
								Toast.makeText(UserMobileActivity.this,
										"发送失败",
										Toast.LENGTH_LONG).show();
								myCountDownTimer.cancel();
								myCountDownTimer.onFinish();
							}
						} catch (Exception e) {
							// A malformed response shows an error but does not reset the
							// countdown.
							Toast.makeText(UserMobileActivity.this, "系统错误",
									Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						Toast.makeText(UserMobileActivity.this,
								"验证码获取失败，系统发生错误",
								Toast.LENGTH_LONG).show();
						// A failed request resets the countdown so the user can retry immediately.
						myCountDownTimer.cancel();
						myCountDownTimer.onFinish();
						if(loadDialog!=null){
							loadDialog.dismiss();
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Cancelling first stops pending ticks from updating the button of a destroyed activity.
		myCountDownTimer.cancel();
		super.onDestroy();
	}
}

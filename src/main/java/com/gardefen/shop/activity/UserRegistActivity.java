/*
 * Registers a new account with a mobile number, an SMS check code, a password and an optional
 * nickname and photo. Tapping the code button starts a 60-second countdown on the button and posts
 * the number to a check-code endpoint; error replies or failures cancel the countdown and free the
 * button. The register button validates all fields locally before posting them. On success it
 * stores the member id and a logged-in flag in preferences, calls saveToken, broadcasts "login" on
 * EventBus and closes the screen. The photo is picked in PhotoUploadActivity and returned as a
 * Base64 string through onActivityResult.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.ExitApplication;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PhotoUtils;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UserRegistActivity extends BaseActivity {
	
	CircleImageView photo;
	ClearEditText usernameTxt, checkcodeTxt, passwordTxt, repasswordTxt, nicknameTxt;
	Button getCodeBtn;
	/**
	 * Created with the activity: 60 seconds total, ticking each second. The code button and the
	 * error paths of getcode share this one instance, so start and cancel always act on the same
	 * countdown.
	 */
	final MyCountDownTimer myCountDownTimer = new MyCountDownTimer(60 *1000,1000);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userregist);
		usernameTxt = (ClearEditText)findViewById(R.id.username);
		usernameTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
		checkcodeTxt = (ClearEditText)findViewById(R.id.checkcode);
		checkcodeTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
		passwordTxt = (ClearEditText)findViewById(R.id.password);
		passwordTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
		repasswordTxt = (ClearEditText)findViewById(R.id.repassword);
		repasswordTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
		nicknameTxt = (ClearEditText)findViewById(R.id.nickname);
		nicknameTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
		photo = (CircleImageView) findViewById(R.id.photo);
		
		LinearLayout back = (LinearLayout) findViewById(R.id.LinearLayout_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		LinearLayout uploadphoto = (LinearLayout)findViewById(R.id.linear_photo);
		uploadphoto .setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The cast assumes the avatar view currently holds a bitmap, either the loaded
				// default or one returned from the upload screen; the image is sent along as
				// Base64 so the next screen can show it.
				BitmapDrawable drawable = (BitmapDrawable) photo.getDrawable();
				Bitmap bitmap = drawable.getBitmap();
				String imgData = PhotoUtils.bitmapToBase64(bitmap);
				Intent i = new Intent();
				i.putExtra("from", "regist");
				i.putExtra("imgdata", imgData);
				i.setClass(UserRegistActivity.this, PhotoUploadActivity.class);
				// Request code 2 is the only case handled in onActivityResult, so the two values
				// must stay in step.
				startActivityForResult(i, 2);
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
				
			}});
		
		getCodeBtn = (Button)findViewById(R.id.button_getcode);
		getCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The countdown starts before validation; getcode cancels it again if the number
				// is rejected.
				myCountDownTimer.start();
				getcode() ;
			}
		});
		
		Button regist = (Button)findViewById(R.id.button_regist);
		regist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				regist() ;
			}
		});
		// show one of the 14 system avatars at random as the default photo
		PicUtil.displayImage(this, "http://www.shop.example/upload/photo/system/"+ (int)(Math.random() * (14 - 1 + 1) + 1) +".png" + "?s="+new  Date().getTime(), photo);
	}
	
	private void getcode() {
		String username = usernameTxt.getText().toString();
		// "[0-9]*" also matches an empty string, hence the separate empty check; together with the
		// length bounds only exactly 11 digits pass, so a 10-digit entry is rejected without a
		// request.
		if ("".equals(username) || !username.matches("[0-9]*") || username.length() < 11 || username.length() > 11) {
			Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_LONG).show();
			// cancel stops further ticks, and the direct onFinish call resets the button text and
			// makes it clickable at once instead of waiting out the 60 seconds.
			myCountDownTimer.cancel();
			myCountDownTimer.onFinish();
		} else {
			RequestParams params = new RequestParams();
			params.put("mobile", username);
			params.put("token", Constant.TOKEN);
			HttpUtil.post("https://www.shop.example/app/user_getCheckcodeByMobile.action",params, new JsonHttpResponseHandler() {
				// Each request gets its own dialog, shown in onStart and dismissed on both success
				// and failure.
				private LoadDialog loadDialog = new LoadDialog(UserRegistActivity.this);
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
						if("success".equals(response.getString("err_msg"))){
							Toast.makeText(UserRegistActivity.this, "验证码已发送", Toast.LENGTH_LONG).show();
						}else if("checkcode is overtime".equals(response.getString("err_msg"))){
							Toast.makeText(UserRegistActivity.this, "稍后重新获取", Toast.LENGTH_LONG).show();
						}else if("mobile is already exists".equals(response.getString("err_msg"))){
							Toast.makeText(UserRegistActivity.this, "该手机号已注册", Toast.LENGTH_LONG).show();
							myCountDownTimer.cancel();
							myCountDownTimer.onFinish();
						}else if("msg send error".equals(response.getString("err_msg"))){
							Toast.makeText(UserRegistActivity.this, "发送失败，手机号错误或发送次数超过限制", Toast.LENGTH_LONG).show();
							myCountDownTimer.cancel();
							myCountDownTimer.onFinish();
						}else{
							Toast.makeText(UserRegistActivity.this, "发送失败", Toast.LENGTH_LONG).show();
							myCountDownTimer.cancel();
							myCountDownTimer.onFinish();
						}
					} catch (Exception e) {
						Toast.makeText(UserRegistActivity.this, "系统错误", Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onFailure(Throwable arg0, String arg1) {
					super.onFailure(arg0, arg1);
					Toast.makeText(UserRegistActivity.this, "注册失败，系统发生错误", Toast.LENGTH_LONG).show();
					myCountDownTimer.cancel();
					myCountDownTimer.onFinish();
					if(loadDialog!=null){
						loadDialog.dismiss();
					}
				}
			});
		}
	}
	
	/**
	 * Drives the code button: while ticking it is unclickable and shows the whole seconds left,
	 * and on finish it shows the retry text and becomes clickable again.
	 */
	private class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getCodeBtn.setText("重新获取");
			getCodeBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getCodeBtn.setClickable(false);
			// Integer division truncates, so 59,500 ms remaining shows as 59 seconds.
			getCodeBtn.setText(millisUntilFinished / 1000 + "秒");
		}
	}
	
	private void regist() {
		String username = usernameTxt.getText().toString();
		String password = passwordTxt.getText().toString();
		String repassword = repasswordTxt.getText().toString();
		String checkcode = checkcodeTxt.getText().toString();
		String nickname = nicknameTxt.getText().toString();
		
		if ("".equals(username) || !username.matches("[0-9]*") || username.length() < 11 || username.length() > 11) {
			Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Same pattern as the mobile check, requiring exactly six digits.
		if ("".equals(checkcode) || !checkcode.matches("[0-9]*") || checkcode.length() < 6 || checkcode.length() > 6) {
			Toast.makeText(this, "请输入6位验证码", Toast.LENGTH_LONG).show();
			return;
		}
		
		// An input of only spaces is reported as empty here before the format rule runs.
		if("".equals(password.trim())){
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
			return;
		}else if("".equals(password) || !password.matches("[0-9A-Za-z]*") || password.length() < 6 || password.length() > 16) {
			Toast.makeText(this, "请输入6到16位的数字或字母作为密码", Toast.LENGTH_LONG).show();
			return;
		}else if(!repassword.equals(password.trim())){
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Length counts chars, so each Chinese character counts as one; an empty nickname is
		// allowed and sent as an empty string.
		if(nickname.length()>20){
			Toast.makeText(this, "昵称不能超过20个字符或汉字", Toast.LENGTH_LONG).show();
			return;
		}

		// Checked only after all field rules pass, so format errors are reported even when
		// offline.
		if(!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this,"网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("mobile", username);
		params.put("checkcode", checkcode);
		params.put("pass", password);
		params.put("nickName", nickname);
		params.put("registSrc", "2");
		params.put("token", Constant.TOKEN);
		
		HttpUtil.post("https://www.shop.example/app/user_registByMobile.action",params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(UserRegistActivity.this);
			@Override
			public void onStart() {
				super.onStart();
		        loadDialog.show("正在注册...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try {
					if("success".equals(response.getString("err_msg"))){
						String memberid = response.getString("memberId");
						// These preference writes must come before saveToken, which reads
						// "user_memberid" back from preferences and returns without sending if it
						// is empty.
						PreferenceUtil.putString(UserRegistActivity.this, "user_username", usernameTxt.getText().toString().trim());
						PreferenceUtil.putString(UserRegistActivity.this, "user_memberid", memberid);
						PreferenceUtil.putString(UserRegistActivity.this, "user_islogin", "1");
						saveToken();
						// Other components subscribed on EventBus receive the plain string "login"
						// as the login signal.
						EventBus.getDefault().post("login");
						// The login screen that led here is dropped from the application's
						// activity list before this screen finishes.
						ExitApplication.getInstance().remove(UserLoginActivity.class.getName());
						finish();
					}else if("mobile is already exists".equals(response.getString("err_msg"))){
						Toast.makeText(UserRegistActivity.this, "注册失败，用户名已经存在", Toast.LENGTH_LONG).show();
					}else if("mobile or checkcode invalid".equals(response.getString("err_msg"))){
						Toast.makeText(UserRegistActivity.this, "无效的手机号或验证码", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(UserRegistActivity.this, "注册失败", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(UserRegistActivity.this, "注册失败，系统发生错误", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				Toast.makeText(UserRegistActivity.this, "注册失败，系统发生错误", Toast.LENGTH_LONG).show();
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Links the push device token to the new member id on the server. It does nothing when offline
	 * or when either preference value is missing or empty. The request sends the OS version,
	 * device model, member id and token, and the reply is not examined.
	 */
	private void saveToken() {
		if(!NetStateUtil.isNetworkAvailable(this)) {
			return;
		}
		
		RequestParams params = new RequestParams();
		
		String deviceToken = PreferenceUtil.getString(this, "deviceToken");
		if (deviceToken == null || "".equals(deviceToken)) {
			return;
		}
		
		String memberid = PreferenceUtil.getString(this, "user_memberid");
		if (memberid == null || "".equals(memberid)) {
			return;
		}
		
		params.put("sv", Build.VERSION.RELEASE);
		params.put("os", "android");
		params.put("pm", Build.MODEL);
		params.put("mid", memberid);
		params.put("dt", deviceToken);
		
		HttpUtil.post("https://www.shop.example/app/jpush.action",params, new JsonHttpResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2, from the photo button, is handled; results with any other code are
		// ignored.
		switch(requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				// The returned Base64 image is decoded and replaces the avatar, so a later tap on
				// the photo sends this new image back to the upload screen.
				String imgData = data.getStringExtra("imgdata");
				Bitmap bitmap = PhotoUtils.stringToBitmap(imgData);
				photo.setImageBitmap(bitmap);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops pending ticks, so the timer does not keep updating the code button
		// after this screen is destroyed.
		myCountDownTimer.cancel();
		super.onDestroy();
	}
}

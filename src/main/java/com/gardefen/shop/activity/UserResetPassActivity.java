/*
 * Runs the password-reset screen for a mobile account in two server steps: requesting a
 * verification code, then submitting the new password with that code. The get-code button starts a
 * shared 60-second countdown before getcode() validates the number and posts it with the token.
 * The server's err_msg decides which toast appears and whether the countdown is reset early.
 * resetpass() validates every field locally, checks the network, then posts mobile, code, password
 * and token, and closes the screen only when the reply is "success".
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
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class UserResetPassActivity extends BaseActivity
{
	/**
	 * One countdown object shared by the get-code click, both getcode() response handlers and
	 * onDestroy(): 60000 ms in 1000 ms steps, about 60 ticks. Its callbacks drive the text and
	 * clickability of getCodeBtn, so the button must be bound before the timer first runs.
	 */
	final MyCountDownTimer myCountDownTimer=new MyCountDownTimer(60000, 1000);
	ClearEditText usernameTxt;
	ClearEditText checkcodeTxt;
	ClearEditText passwordTxt;
	ClearEditText repasswordTxt;
	Button getCodeBtn;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_resetpass);
		
		usernameTxt=(ClearEditText)findViewById(R.id.username);
		usernameTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
		checkcodeTxt=(ClearEditText)findViewById(R.id.checkcode);
		checkcodeTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
		passwordTxt=(ClearEditText)findViewById(R.id.password);
		passwordTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
		repasswordTxt=(ClearEditText)findViewById(R.id.repassword);
		repasswordTxt.setHintTextColor(getResources().getColor(R.color.black_999999));
		
		LinearLayout backLayout=(LinearLayout)findViewById(R.id.LinearLayout_back);
		backLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				 finish();
				 // The transition is set right after finish() so the closing animation replaces
				 // the default one.
				 UserResetPassActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		getCodeBtn=(Button)findViewById(R.id.button_getcode);
		getCodeBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The countdown starts before getcode() validates anything, so getcode() must undo
				// it itself on every early failure.
				myCountDownTimer.start();
				getcode();
			}
		});
		
		Button registBtn=(Button)findViewById(R.id.button_regist);
		registBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				resetpass();
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		// Cancelling first stops further onTick calls from writing to the button of a screen that
		// is being torn down.
		myCountDownTimer.cancel();
		super.onDestroy();
	}
	
	private void getcode()
	{
		final String mobile=usernameTxt.getText().toString();
		// A mobile number passes only as exactly 11 digits: "1380013800" (10 digits) or
		// "1380013800a" both fail.
		if("".equals(mobile) || !mobile.matches("[0-9]*") || mobile.length() < 11 || mobile.length() > 11){
			Toast.makeText(UserResetPassActivity.this,"请输入正确手机号",Toast.LENGTH_LONG).show();
			// cancel() alone does not run onFinish(), so it is called directly to put the "retry"
			// label back and make the button clickable again.
			myCountDownTimer.cancel();
			myCountDownTimer.onFinish();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("token", Constant.TOKEN);
		HttpUtil.post("https://www.store.example/app/user_getCheckcodeResetPass.action",params, new JsonHttpResponseHandler() {
			// Each request builds its own dialog, shown in onStart() and dismissed in whichever of
			// onSuccess or onFailure runs.
			private LoadDialog loadDialog = new LoadDialog(UserResetPassActivity.this);
			@Override
			public void onStart() 
			{ 
				super.onStart();
				loadDialog.show("正在发送...");
				loadDialog.setCanceledOnTouchOutside(false);	
			}
			
			@Override
            public void onSuccess(JSONObject jsonStr) {
				super.onSuccess(jsonStr);
				if (loadDialog!=null) {  
					loadDialog.dismiss(); 
				}
				try {
					// The reply's err_msg string picks the branch; each branch shows its own
					// toast.
					if ("success".equals(jsonStr.getString("err_msg"))) {
						Toast.makeText(UserResetPassActivity.this,"验证码已发送",Toast.LENGTH_LONG).show();
						return;
					}
					else if ("checkcode is overtime".equals(jsonStr.getString("err_msg"))) {
						// In this branch the countdown keeps running, so the user waits out the
						// remaining seconds before asking again.
						Toast.makeText(UserResetPassActivity.this,"稍后重新获取",Toast.LENGTH_LONG).show();
						return;
					}else if ("msg send error".equals(jsonStr.getString("err_msg"))) {
						Toast.makeText(UserResetPassActivity.this,"发送失败，手机号错误或发送次数超过限制",Toast.LENGTH_LONG).show();
						// A send error ends the countdown at once so the user can correct the
						// number and retry immediately.
						myCountDownTimer.cancel();
						myCountDownTimer.onFinish();
						return;
					}else{
						Toast.makeText(UserResetPassActivity.this,"发送失败",Toast.LENGTH_LONG).show();
						myCountDownTimer.cancel();
						myCountDownTimer.onFinish();
						return;
					}
				} catch (Exception e) {
					// getString throws when err_msg is missing from the reply, which lands here.
					Toast.makeText(UserResetPassActivity.this,"系统错误",Toast.LENGTH_LONG).show();
					return;
				}
            }

            @Override
             public void onFailure(Throwable throwable, String s) {
				super.onFailure(throwable, s);
				Toast.makeText(UserResetPassActivity.this,"注册失败，系统发生错误",Toast.LENGTH_LONG).show();
				// A transport or HTTP failure also resets the countdown and closes the dialog.
				myCountDownTimer.cancel();
				myCountDownTimer.onFinish();
				if (loadDialog!=null) {  
					loadDialog.dismiss(); 
				}
           }
		});
		
	}

	private void resetpass()
	{
		final String mobile=usernameTxt.getText().toString();
		final String password=passwordTxt.getText().toString();
		String repassword=repasswordTxt.getText().toString();
		String checkcode=checkcodeTxt.getText().toString();
		
		// Checks run in order and the first failure shows its toast and returns, so at most one
		// message appears per click and no request is sent.
		if("".equals(mobile) || !mobile.matches("[0-9]*") || mobile.length() < 11 || mobile.length() > 11){
			Toast.makeText(UserResetPassActivity.this,"请输入正确手机号",Toast.LENGTH_LONG).show();
			return;
		}
		// The verification code must be exactly 6 digits, e.g. "123456".
		if("".equals(checkcode) || !checkcode.matches("[0-9]*") || checkcode.length()<6 || checkcode.length()>6){
			Toast.makeText(UserResetPassActivity.this,"请输入6位验证码",Toast.LENGTH_LONG).show();
			return;
		}
		if ("".equals(password.trim())) {
			Toast.makeText(UserResetPassActivity.this,"密码不能为空",Toast.LENGTH_LONG).show();
			return;
		}
		// The password must be 6 to 16 letters or digits: "abc12" (5) fails, "abc123" passes, and
		// any space or symbol fails the pattern.
		if ("".equals(password) || !password.matches("[0-9A-Za-z]*") || password.length() < 6 || password.length() > 16) {
			Toast.makeText(UserResetPassActivity.this,"请输入6到16位的数字或字母作为密码",Toast.LENGTH_LONG).show();
			return;
		}
		// Since the password can only hold letters and digits here, trim() leaves it unchanged and
		// the confirmation must match it exactly.
		if (!repassword.equals(password.trim())) {
			Toast.makeText(UserResetPassActivity.this,"两次输入的密码不一致",Toast.LENGTH_LONG).show();
			return;
		}
		// Connectivity is checked only after all fields are valid, so input errors are reported
		// even when offline.
		if (!NetStateUtil.isNetworkAvailable(UserResetPassActivity.this)) {
			Toast.makeText(UserResetPassActivity.this,"网络不可用",Toast.LENGTH_LONG).show();
			return;
		}
		
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("checkcode", checkcode);
		params.put("pass", password);
		params.put("token", Constant.TOKEN);
		HttpUtil.post("https://www.store.example/app/user_resetpassByMobile.action",params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(UserResetPassActivity.this);
			@Override
			public void onStart() 
			{ 
				super.onStart();
				loadDialog.show("正在重置...");
				loadDialog.setCanceledOnTouchOutside(false);	
			}
			
			@Override
            public void onSuccess(JSONObject jsonStr) {
				super.onSuccess(jsonStr);
				if (loadDialog!=null) {  
					loadDialog.dismiss(); 
				}
				try {
					if ("success".equals(jsonStr.getString("err_msg"))) {
						Toast.makeText(UserResetPassActivity.this,"重置成功",Toast.LENGTH_LONG).show();
						// Only a "success" reply closes the screen; every other reply keeps the
						// form so it can be resubmitted.
						finish();
					}
					else if ("mobile or checkcode invalid".equals(jsonStr.getString("err_msg"))) {
						Toast.makeText(UserResetPassActivity.this,"无效的手机号或验证码",Toast.LENGTH_LONG).show();
					} else{
						Toast.makeText(UserResetPassActivity.this,"重置失败",Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(UserResetPassActivity.this,"系统发生错误",Toast.LENGTH_LONG).show();
				}
            }

            @Override
             public void onFailure(Throwable throwable, String s) {
				super.onFailure(throwable, s);
				Toast.makeText(UserResetPassActivity.this,"系统发生错误",Toast.LENGTH_LONG).show();
				if (loadDialog!=null) {  
					loadDialog.dismiss(); 
				}
           }
		});
	}
	
	/**
	 * Turns the get-code button into a countdown label while running and restores it when finished
	 * or reset by hand.
	 */
	private class MyCountDownTimer extends CountDownTimer
	{
		public MyCountDownTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
			getCodeBtn.setText("重新获取");
			getCodeBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			// Each tick shows whole seconds left, e.g. 45300 ms becomes "45秒", and keeps the
			// button unclickable until onFinish runs.
			getCodeBtn.setClickable(false);
			getCodeBtn.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}

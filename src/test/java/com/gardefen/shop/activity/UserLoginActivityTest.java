/*
 * Robolectric tests of signing in and of binding a mobile, using AccountsTest's helpers for
 * typing, toasts and opening screens. setUp runs ShopTestSupport.server() and
 * AccountsTest.listenToServerLog() before each test. The tests cover a login with empty fields or
 * a wrong password, a successful login that saves the member's preferences and changes the mine
 * tab, WeChat and QQ sign-in that end in refusal, and a platform account bound to a mobile through
 * a check code. Where a result depends on the server, the test polls with awaitToast or await;
 * local checks are asserted at once.
 */
package com.gardefen.shop.activity;

import static com.gardefen.shop.activity.AccountsTest.awaitText;
import static com.gardefen.shop.activity.AccountsTest.awaitToast;
import static com.gardefen.shop.activity.AccountsTest.codeFor;
import static com.gardefen.shop.activity.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.gardefen.reader.R;
import com.gardefen.shop.ShopTestSupport;
import com.gardefen.shop.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	@Before
	public void setUp() {
		ShopTestSupport.server();
		AccountsTest.listenToServerLog();
	}

	@Test
	public void emptyUserNameIsRefusedWithTheScreensMessage() {
		UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((Button) activity.findViewById(R.id.button_login)).performClick();
		// The empty-field check runs before any server call, so the toast can be asserted without
		// waiting.
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.username, "reader");
		// This password differs by one character from the one the next test logs in with, so the
		// server refuses it.
		type(activity, R.id.password, "reader124");
		activity.findViewById(R.id.button_login).performClick();
		awaitToast("用户名或密码错误");
		// A refused login leaves the screen open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theUserLogsInFromTheMineTabWhichThenShowsThem() {
		// The controller is kept so the main screen can be paused and resumed after the login.
		ActivityController<MainActivity> main = AccountsTest.mineTab();
		awaitText(main.get(), "企业阅读，本土实践");
		UserLoginActivity login = AccountsTest.open(main.get(), R.id.linear_mine_avator, UserLoginActivity.class);
		type(login, R.id.username, "reader");
		type(login, R.id.password, "reader123");
		login.findViewById(R.id.button_login).performClick();
		// A successful login finishes the login screen, so await polls isFinishing until then.
		ShopTestSupport.await("logged in", login::isFinishing);
		assertEquals("m1", PreferenceUtil.getString(login, "user_memberid"));
		assertEquals("1", PreferenceUtil.getString(login, "user_islogin"));
		// Member id and login flag are stored, but the password is not.
		assertNull(PreferenceUtil.getString(login, "user_password"));

		// The mine tab shows the nickname and the logout entry only once the main screen has been
		// paused and resumed.
		main.pause().resume();
		awaitText(main.get(), "读书人");
		assertTrue(ShopTestSupport.visibleText(main.get()).contains("退出登录"));
	}

	@Test
	public void weChatAndQQSignInEndWithThePlatformsRefusal() {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		for (int icon : new int[] {R.id.wxLogin, R.id.qqLogin}) {
			// Clearing toasts before each icon stops awaitToast from matching the previous icon's
			// refusal.
			ShadowToast.reset();
			login.findViewById(icon).performClick();
			awaitToast("授权登录失败");
			assertFalse(login.isFinishing());
		}
	}

	/** After a platform's sign-in the app registers the account (user_checkLoginOrRegist) and binds a mobile to it. */
	@Test
	public void aPlatformAccountBindsAMobileWithACheckCode() throws Exception {
		// The account is registered through the server directly; isValidate is "0" here and "1"
		// after binding, as the last assertion checks.
		JSONObject account = ShopTestSupport.call("user_checkLoginOrRegist", "username=wx-openid-7&nickname=wxreader&token_id=t7&registSrc=2").getJSONObject("results");
		assertEquals("0", account.getString("isValidate"));
		Intent intent = new Intent();
		// These five fields of the returned account go into the intent extras the bind screen is
		// built with.
		for (String key : new String[] {"memberID", "loginName", "nickName", "password", "isValidate"}) {
			intent.putExtra(key, account.getString(key));
		}
		UserMobileActivity bind = Robolectric.buildActivity(UserMobileActivity.class, intent).setup().get();
		type(bind, R.id.username, "13800000000");
		bind.findViewById(R.id.button_getcode).performClick();
		awaitToast("用户不存在"); // the code's words for a mobile that another user has
		type(bind, R.id.username, "13912340010");
		bind.findViewById(R.id.button_getcode).performClick();
		awaitToast("验证码已发送");
		// AccountsTest.wrong gives a code that differs from the real one, so the server refuses
		// the binding.
		type(bind, R.id.checkcode, AccountsTest.wrong(codeFor("13912340010")));
		bind.findViewById(R.id.button_regist).performClick();
		awaitToast("手机号或验证码不正确");
		type(bind, R.id.checkcode, codeFor("13912340010"));
		bind.findViewById(R.id.button_regist).performClick();
		// A successful binding finishes the screen and saves the account's member id, without a
		// password.
		ShopTestSupport.await("bound", bind::isFinishing);
		assertEquals(account.getString("memberID"), PreferenceUtil.getString(bind, "user_memberid"));
		assertNull(PreferenceUtil.getString(bind, "user_password"));
		// A second call with a new token_id now reports the account as validated.
		assertEquals("1", ShopTestSupport.call("user_checkLoginOrRegist", "username=wx-openid-7&nickname=wxreader&token_id=t8&registSrc=2")
				.getJSONObject("results").getString("isValidate"));
	}
}

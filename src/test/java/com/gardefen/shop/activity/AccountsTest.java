/*
 * Drives the account screens end to end under Robolectric against the server that ShopTestSupport
 * provides: registration, password reset and change, profile editing, photo choice and upload, the
 * Mine tab's web pages, cache clearing and logout. Check codes are taken from the server's console
 * output, not from the app: listenToServerLog wraps System.out so each println(String) line also
 * lands in serverLog, and codeFor picks the last code logged for a mobile from it. newUser and
 * logInAs prepare a registered, logged-in member without going through the screens. logsIn and
 * photoPath ask the server afterwards whether a change took effect. Each test uses its own mobile
 * number because serverLog is static and is never cleared between tests.
 */
package com.gardefen.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.ShopTestSupport;
import com.gardefen.shop.util.PreferenceUtil;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {
	/** What the server wrote to its log: the check codes it would have sent by SMS. */
	private static final StringBuffer serverLog = new StringBuffer();

	/**
	 * Installs the copy once: the instanceof check stops a second call from wrapping the wrapper,
	 * which would append every line twice, and synchronized stops two callers from both passing
	 * the check.
	 */
	static synchronized void listenToServerLog() {
		if (!(System.out instanceof LogCopy)) {
			System.setOut(new LogCopy(System.out));
		}
	}

	/**
	 * Forwards every line to the stream it wraps, with auto-flush on, but only lines given to
	 * println(String) are copied into serverLog; print calls and the other println overloads do
	 * not reach it.
	 */
	private static class LogCopy extends PrintStream {
		LogCopy(PrintStream out) {
			super(out, true);
		}

		@Override
		public void println(String line) {
			super.println(line);
			serverLog.append(line).append('\n');
		}
	}

	/** The last check code the server logged for the mobile. */
	static String codeFor(String mobile) {
		// The mobile goes into the pattern unquoted, which works for the digit-only numbers used
		// here; the loop keeps the last match, so after a second request for the same mobile the
		// newer code wins.
		Matcher m = Pattern.compile("check code for " + mobile + ": (\\d{6})").matcher(serverLog);
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		// Fails the test here rather than returning null when nothing was logged for the mobile.
		assertTrue("no check code logged for " + mobile, code != null);
		return code;
	}

	/** A code that is not the mobile's. */
	static String wrong(String code) {
		// Adds one modulo a million and pads to six digits, so the result always differs from a
		// six-digit code: 123456 gives 123457, and 999999 wraps to 000000.
		return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
	}

	/** Registers a user through the server's calls, as UserRegistActivity does; returns the memberID. */
	static String newUser(String mobile, String pass) throws Exception {
		// The listener must be in place before the code is requested, or the log line carrying the
		// code would be missed.
		listenToServerLog();
		ShopTestSupport.call("user_getCheckcodeByMobile", "mobile=" + mobile);
		// Registration sends the code just logged; the memberId from the reply is what logInAs and
		// photoPath take.
		return ShopTestSupport.call("user_registByMobile", "mobile=" + mobile + "&pass=" + pass + "&checkcode=" + codeFor(mobile)).getString("memberId");
	}

	static void logInAs(String memberID, String loginName) {
		// Writes the three preference keys the screens read as the session, without a server call.
		PreferenceUtil.putString(RuntimeEnvironment.getApplication(), "user_username", loginName);
		PreferenceUtil.putString(RuntimeEnvironment.getApplication(), "user_memberid", memberID);
		PreferenceUtil.putString(RuntimeEnvironment.getApplication(), "user_islogin", "1");
	}

	static boolean logsIn(String user, String pass) throws Exception {
		// True only when the server's err_msg is exactly success; any other answer, a wrong
		// password included, gives false.
		return "success".equals(ShopTestSupport.call("user_login", "userName=" + user + "&password=" + pass).getString("err_msg"));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void awaitToast(final String text) {
		ShopTestSupport.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void awaitText(final Activity a, final String text) {
		ShopTestSupport.await(text, () -> ShopTestSupport.visibleText(a).contains(text));
	}

	/** MainActivity on its Mine tab. */
	static ActivityController<MainActivity> mineTab() {
		// setup takes the activity through create, start and resume before the Mine tab is
		// clicked.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.id_tab_mine).performClick();
		ShopTestSupport.settle();
		return main;
	}

	/** Clicks the view and opens the screen it starts. */
	static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		from.findViewById(id).performClick();
		// Robolectric records started intents instead of starting them, so the intent is read from
		// the shadow, its target is checked, and the screen is built from that same intent so it
		// gets its extras.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	static String fetch(String url) throws Exception {
		InputStream in = new URL(HttpUtil.resolve(url)).openStream();
		try {
			// The \A delimiter matches only at the start of input, so next returns the whole body
			// as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	@Before
	public void setUp() {
		// Every test below relies on both the server and the log listener being in place.
		ShopTestSupport.server();
		listenToServerLog();
	}

	@Test
	public void aNewUserRegistersWithAMobileAndTheLoggedCheckCodeThenLogsIn() throws Exception {
		MainActivity main = mineTab().get();
		UserLoginActivity login = open(main, R.id.linear_mine_avator, UserLoginActivity.class);
		UserRegistActivity regist = open(login, R.id.button_regist, UserRegistActivity.class);
		// Waits for a bitmap whose height is four thirds of its width, e.g. 300 wide and 400 high
		// gives 1200 on both sides, which is how the test recognises the default photo.
		ShopTestSupport.await("a system photo", () -> bitmap(regist, R.id.photo).getHeight() * 3 == bitmap(regist, R.id.photo).getWidth() * 4);
		PhotoUploadActivity upload = open(regist, R.id.linear_photo, PhotoUploadActivity.class);
		ViewGroup photos = (ViewGroup) upload.findViewById(R.id.systemphoto_list);
		// The fifth photo is used, so the wait needs all 14 rows and that row's bitmap loaded.
		ShopTestSupport.await("14 system photos", () -> photos.getChildCount() == 14 && bitmap(photos.getChildAt(4), R.id.phoneImg) != null);
		photos.getChildAt(4).performClick(); // shown, not uploaded: there is no member yet
		upload.onBackPressed();
		// Robolectric does not deliver the picker's result by itself, so it is handed to the
		// registration screen by hand.
		shadowOf(regist).receiveResult(upload.getIntent(), Activity.RESULT_OK, shadowOf(upload).getResultIntent());
		// Only the red channel of one pixel is compared, allowing up to 8 of difference between
		// the picked image and the one shown.
		assertEquals(Color.red(bitmap(photos.getChildAt(4), R.id.phoneImg).getPixel(5, 5)), Color.red(bitmap(regist, R.id.photo).getPixel(5, 5)), 8);
		type(regist, R.id.username, "13912340001");
		regist.findViewById(R.id.button_getcode).performClick();
		// This toast means a code was logged, which the next steps read.
		awaitToast("验证码已发送");
		type(regist, R.id.password, "newpass1");
		type(regist, R.id.repassword, "newpass1");
		type(regist, R.id.nickname, "新读者");
		// The first attempt carries a code the server must refuse.
		type(regist, R.id.checkcode, wrong(codeFor("13912340001")));
		regist.findViewById(R.id.button_regist).performClick();
		awaitToast("无效的手机号或验证码");
		type(regist, R.id.checkcode, codeFor("13912340001"));
		regist.findViewById(R.id.button_regist).performClick();
		// A finishing screen is the sign that registration went through.
		ShopTestSupport.await("registered", regist::isFinishing);
		assertEquals("1", PreferenceUtil.getString(regist, "user_islogin"));
		assertNull(PreferenceUtil.getString(regist, "user_password"));
		assertTrue(login.isFinishing());
		// The account is checked on the server, not only through the app's stored state.
		assertTrue(logsIn("13912340001", "newpass1"));
		assertEquals("新读者", ShopTestSupport.call("user_getUserInfo", "memberID=" + PreferenceUtil.getString(regist, "user_memberid"))
				.getJSONObject("results").getString("nickName"));
	}

	@Test
	public void registrationRefusesATakenMobileAndUnequalPasswords() {
		UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
		type(regist, R.id.username, "13800000000");
		regist.findViewById(R.id.button_getcode).performClick();
		// This mobile is already registered, so asking for a code is refused.
		awaitToast("该手机号已注册");
		type(regist, R.id.checkcode, "123456");
		type(regist, R.id.password, "abc123");
		type(regist, R.id.repassword, "abc124");
		regist.findViewById(R.id.button_regist).performClick();
		// Read at once without waiting, so the password mismatch is caught on the screen before
		// any server call.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aForgottenPasswordIsResetWithACheckCode() throws Exception {
		// The account is made through server calls so the test can start at the reset screen.
		newUser("13912340002", "oldpass1");
		UserResetPassActivity reset = open(mineTab().get(), R.id.setting_findpass, UserResetPassActivity.class);
		type(reset, R.id.username, "13912340002");
		reset.findViewById(R.id.button_getcode).performClick();
		awaitToast("验证码已发送");
		type(reset, R.id.password, "newpass2");
		type(reset, R.id.repassword, "newpass2");
		type(reset, R.id.checkcode, wrong(codeFor("13912340002")));
		reset.findViewById(R.id.button_regist).performClick();
		awaitToast("无效的手机号或验证码");
		type(reset, R.id.checkcode, codeFor("13912340002"));
		reset.findViewById(R.id.button_regist).performClick();
		awaitToast("重置成功");
		assertTrue(logsIn("13912340002", "newpass2"));
		// The old password must stop working, not just the new one start.
		assertFalse(logsIn("13912340002", "oldpass1"));

		// A mobile that no test registers makes the code request fail on the same screen.
		type(reset, R.id.username, "13912349999");
		reset.findViewById(R.id.button_getcode).performClick();
		awaitToast("发送失败");
	}

	@Test
	public void thePasswordIsChangedOnlyWithTheOldOne() throws Exception {
		newUser("13912340003", "oldpass3");
		UpdatePwdActivity update = open(mineTab().get(), R.id.setting_reset, UpdatePwdActivity.class);
		type(update, R.id.username, "13912340003");
		type(update, R.id.oldpassword, "notmine3");
		type(update, R.id.password, "newpass3");
		type(update, R.id.repassword, "newpass3");
		update.findViewById(R.id.button_reg).performClick();
		// A wrong old password leaves the account unchanged; the same form is then sent again with
		// the right one.
		awaitToast("保存失败，用户名或原密码错误");
		type(update, R.id.oldpassword, "oldpass3");
		update.findViewById(R.id.button_reg).performClick();
		awaitToast("保存成功，下次登录时生效");
		assertTrue(logsIn("13912340003", "newpass3"));
		assertFalse(logsIn("13912340003", "oldpass3"));
	}

	@Test
	public void theProfileIsEditedAndComesBackOnTheNextRead() throws Exception {
		logInAs(newUser("13912340004", "pass0004"), "13912340004");
		ActivityController<MainActivity> main = mineTab();
		// The Mine tab shows the login name once it has read the preferences.
		awaitText(main.get(), "13912340004");
		UserInfoActivity info = open(main.get(), R.id.linear_mine_avator, UserInfoActivity.class);
		ShopTestSupport.await("the profile", () -> "13912340004".equals(((TextView) info.findViewById(R.id.mobile)).getText().toString()));
		type(info, R.id.nickname, "晨读者");
		type(info, R.id.email, "reader-mail");
		info.findViewById(R.id.button_edit).performClick();
		// The email format is checked on the screen, so the toast is there at once.
		assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
		type(info, R.id.email, "chen_du@mail.example");
		// A mobile that another member owns makes the server refuse the save.
		type(info, R.id.mobile, "13800000000");
		info.findViewById(R.id.button_edit).performClick();
		awaitToast("个人信息修改失败");
		type(info, R.id.mobile, "17712340005");
		info.findViewById(R.id.button_edit).performClick();
		ShopTestSupport.await("saved", info::isFinishing);

		// Pausing and resuming the main screen must bring the new nickname onto the Mine tab.
		main.pause().resume();
		awaitText(main.get(), "晨读者");
		UserInfoActivity again = open(main.get(), R.id.linear_mine_avator, UserInfoActivity.class);
		awaitText(again, "chen_du@mail.example");
		assertTrue(ShopTestSupport.visibleText(again).contains("17712340005"));
	}

	@Test
	public void aSystemPhotoIsChosenUploadedAndServedAsTheUsersPhoto() throws Exception {
		String memberID = newUser("13912340006", "pass0006");
		logInAs(memberID, "13912340006");
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// Same 3:4 check as at registration, here for the member's current photo.
		ShopTestSupport.await("the user's photo", () -> bitmap(info, R.id.photo).getHeight() * 3 == bitmap(info, R.id.photo).getWidth() * 4);
		PhotoUploadActivity upload = open(info, R.id.linear_photo, PhotoUploadActivity.class);
		ViewGroup photos = (ViewGroup) upload.findViewById(R.id.systemphoto_list);
		ShopTestSupport.await("14 system photos", () -> photos.getChildCount() == 14 && bitmap(photos.getChildAt(2), R.id.phoneImg) != null);
		// The chosen photo's pixel is kept before the click, to compare with what the profile
		// shows afterwards.
		int chosen = bitmap(photos.getChildAt(2), R.id.phoneImg).getPixel(5, 5);
		photos.getChildAt(2).performClick();
		// The member's photoPath starts with /upload/img/ until the upload lands; the wait ends
		// when the server reports another path.
		ShopTestSupport.await("the upload", () -> !photoPath(memberID).startsWith("/upload/img/"));
		byte[] served = new URL(ShopTestSupport.server().baseUrl() + photoPath(memberID)).openStream().readAllBytes();
		// The two bytes are combined little-endian, so the check needs byte 0 to be 0xFF and byte
		// 1 to be 0xD8.
		assertEquals(0xD8FF, (served[1] & 0xFF) << 8 | served[0] & 0xFF); // the JPEG that the screen sent

		upload.onBackPressed();
		shadowOf(info).receiveResult(upload.getIntent(), Activity.RESULT_OK, shadowOf(upload).getResultIntent());
		assertEquals(Color.red(chosen), Color.red(bitmap(info, R.id.photo).getPixel(5, 5)), 8);
	}

	static Bitmap bitmap(Object in, int id) {
		// Looks the image up inside an Activity or a View; any other argument fails the cast.
		ImageView view = (ImageView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id));
		// Null when the image view holds no drawable or one that is not a BitmapDrawable.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	static String photoPath(String memberID) throws Exception {
		return ShopTestSupport.call("user_getUserInfo", "memberID=" + memberID).getJSONObject("results").getString("photoPath");
	}

	@Test
	public void theMineTabsPagesComeFromTheServer() throws Exception {
		MainActivity main = mineTab().get();
		// The three arrays line up by index: the row, the screen it opens and the title its page
		// must carry.
		int[] rows = {R.id.setting_about, R.id.setting_private, R.id.setting_question, R.id.setting_myservice};
		Class<?>[] screens = {AboutUsActivity.class, UserPrivateActivity.class, QAActivity.class, KFActivity.class};
		String[] titles = {"关于我们", "用户协议及隐私", "常见问题", "我的客服"};
		for (int i = 0; i < rows.length; i++) {
			Activity page = open(main, rows[i], screens[i].asSubclass(Activity.class));
			// The WebView's last loaded URL is fetched over HTTP, so the check covers what the
			// server serves, not what the WebView rendered.
			String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
			assertTrue(url, fetch(url).contains("<h3>" + titles[i] + "</h3>"));
		}
		main.findViewById(R.id.id_tab_find).performClick();
		ShopTestSupport.settle();
		RewardPolicyActivity policy = open(main, R.id.btn_policy, RewardPolicyActivity.class);
		assertTrue(fetch(shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl()).contains("每天学习满十分钟得一个书币"));
	}

	@Test
	public void theMineTabClearsTheCacheAndLogsOut() throws Exception {
		ShopTestSupport.logIn(RuntimeEnvironment.getApplication());
		MainActivity main = mineTab().get();
		awaitText(main, "读书人");
		File cached = new File(main.getCacheDir(), "cached.png");
		// createNewFile returns false when the file already exists, so this also shows the cache
		// started without it.
		assertTrue(cached.createNewFile());
		main.findViewById(R.id.clear_cache).performClick();
		// Checked without waiting, so the cache is cleared within the click.
		assertFalse(cached.exists());
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.setting_logout).performClick();
		assertEquals("已成功退出登陆", ShadowToast.getTextOfLatestToast());
		assertEquals("0", PreferenceUtil.getString(main, "user_islogin"));
		String shown = ShopTestSupport.visibleText(main);
		assertTrue(shown, shown.contains("企业阅读，本土实践") && shown.contains("登录") && !shown.contains("读书人"));
		// After logout the same row starts the login screen instead.
		open(main, R.id.setting_logout, UserLoginActivity.class);
	}
}

package com.gardefen.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.shop.util.PreferenceUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shopserver.ShopServer;

/** Starts the shop server stand-in once for the test JVM (each test starting from the seed's data) and lets the main looper run while replies come in. */
public final class ShopTestSupport {
	private static ShopServer server;
	/** The application of the test that last asked for the server: a new test gets the seed's data afresh. */
	private static Object testApplication;

	private ShopTestSupport() {
	}

	public static synchronized ShopServer server() {
		if (server == null) {
			server = ShopServer.start(0);
		} else if (RuntimeEnvironment.getApplication() != testApplication) {
			server.reset();
		}
		testApplication = RuntimeEnvironment.getApplication();
		System.setProperty(HttpUtil.SERVER_PROPERTY, server.baseUrl());
		return server;
	}

	/** Stores what a log-in of the seed's user (reader, m1) stores, as UserLoginActivity.processLoginSuccess does. */
	public static void logIn(Context context) {
		PreferenceUtil.putString(context, "user_username", "reader");
		PreferenceUtil.putString(context, "user_nickname", "读书人");
		PreferenceUtil.putString(context, "user_password", "reader123");
		PreferenceUtil.putString(context, "user_memberid", "m1");
		PreferenceUtil.putString(context, "user_islogin", "1");
	}

	/** Runs the main looper until the condition holds; fails after thirty seconds (Alipay's SDK may first try its unreachable service). */
	public static void await(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets replies that are under way arrive. */
	public static void settle() {
		final long end = System.currentTimeMillis() + 700;
		await("settling", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	/** Calls the server as the app does and returns its reply. */
	public static JSONObject call(String action, String query) throws Exception {
		return new JSONObject(fetch(server().baseUrl() + "/app/" + action + ".action?" + query));
	}

	/** What the server answers at the address, as text. */
	public static String fetch(String address) throws Exception {
		InputStream in = new URL(address).openStream();
		try {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	/** Clicks the shown view under root whose text is the given one. */
	public static void clickText(View root, String text) {
		View view = findText(root, text);
		if (view == null) {
			throw new AssertionError("nothing shows " + text);
		}
		view.performClick();
	}

	/** The shown view under root whose text is the given one, or null. */
	public static View findText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts a user sees: every shown TextView under the activity's window and the dialogs that show. */
	public static String visibleText(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				collect(dialog.getWindow().getDecorView(), out);
			}
		}
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.append(text.toString().trim()).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}

package com.gardefen.platform.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Locale;

/**
 * The one way to the shop server. Every URL passes through {@link #resolve(String)}: a host ending
 * in ".example" (the names the code uses for the shop server) is replaced by the base URL in the
 * system property {@code shop.server}, keeping path and query.
 *
 * The caller's handler always hears onStart(), then onSuccess(JSONObject) for a JSON object reply
 * or onFailure(Throwable, String) for anything else (error status, no connection, other body),
 * then onFinish(), all on the thread that made the call.
 */
public class HttpUtil {
	public static final String SERVER_PROPERTY = "shop.server";
	private static final AsyncHttpClient client = new AsyncHttpClient();
	/** loopj's handler holds its responder weakly: the relays under way are kept here until they finish. */
	private static final Set<Relay> pending = Collections.synchronizedSet(new HashSet<Relay>());
	static {
		client.setTimeout(15000);
	}

	public static void get(String url, RequestParams params, JsonHttpResponseHandler handler) {
		client.get(resolve(url), params, new Relay(handler));
	}

	public static void post(String url, RequestParams params, JsonHttpResponseHandler handler) {
		client.post(resolve(url), params, new Relay(handler));
	}

	/** Sends a shop-host URL to the server named by {@code shop.server}; other URLs stay as they are. */
	public static String resolve(String url) {
		String base = System.getProperty(SERVER_PROPERTY);
		if (url == null || base == null || base.length() == 0) {
			return url;
		}
		int s = url.indexOf("://");
		if (s < 0) {
			return url;
		}
		int e = s + 3;
		while (e < url.length() && "/?#".indexOf(url.charAt(e)) < 0) {
			e++;
		}
		String host = url.substring(s + 3, e);
		host = host.substring(host.lastIndexOf('@') + 1);
		if (host.indexOf(':') >= 0) {
			host = host.substring(0, host.indexOf(':'));
		}
		if (!host.toLowerCase(Locale.US).endsWith(".example")) {
			return url;
		}
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + url.substring(e);
	}

	/** Hands the reply to the caller's old-style callbacks. */
	private static class Relay extends AsyncHttpResponseHandler {
		private final JsonHttpResponseHandler target;

		Relay(JsonHttpResponseHandler target) {
			this.target = target;
			pending.add(this);
		}

		@Override
		public void onStart() {
			target.onStart();
		}

		@Override
		public void onFinish() {
			pending.remove(this);
			target.onFinish();
		}

		@Override
		public void onSuccess(int status, Header[] headers, byte[] body) {
			String text = text(body);
			Object json = null;
			try {
				json = text == null ? null : new JSONTokener(text.trim()).nextValue();
			} catch (JSONException e) {
				target.onFailure(e, text);
				return;
			}
			if (json instanceof JSONObject) {
				target.onSuccess((JSONObject) json);
			} else {
				target.onFailure(new JSONException("reply is not a JSON object"), text);
			}
		}

		@Override
		public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
			target.onFailure(error, text(body));
		}

		private String text(byte[] body) {
			try {
				return body == null ? null : new String(body, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
	}
}

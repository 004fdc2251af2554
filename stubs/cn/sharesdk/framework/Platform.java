// Stand-in for the ShareSDK sign-in and sharing service (not served by any registry). The
// platforms' apps (WeChat, QQ) are not installed here, so showUser() and share() answer onError
// with an IllegalStateException "<name> client is not installed", on the main thread.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_SHOW_USER = 1;
	public static final int ACTION_SHARE = 2;

	/** What to share: title, link, text, image address, share type. */
	public static class ShareParams {
		private final HashMap<String, Object> values = new HashMap<String, Object>();

		public void setTitle(String title) {
			values.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			values.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			values.put("text", text);
		}

		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setImageUrl(String imageUrl) {
			values.put("imageUrl", imageUrl);
		}

		public void setShareType(int shareType) {
			values.put("shareType", shareType);
		}

		public Object get(String key) {
			return values.get(key);
		}
	}

	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;
	private boolean ssoDisabled;

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** true: sign in through a web page instead of the platform's app. */
	public void SSOSetting(boolean disabled) {
		this.ssoDisabled = disabled;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isAuthValid() {
		return db.getToken() != null;
	}

	public void removeAccount(boolean removeCookie) {
		db.clear();
	}

	/** Signs in and fetches the user; fails: neither the app nor the sign-in page can be reached. */
	public void showUser(String account) {
		fail(ACTION_SHOW_USER);
	}

	public void share(ShareParams params) {
		fail(ACTION_SHARE);
	}

	private void fail(final int action) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		final Throwable error = new IllegalStateException(getName() + " client is not installed"
				+ (ssoDisabled ? " and its sign-in page cannot be reached" : ""));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onError(Platform.this, action, error);
			}
		});
	}
}

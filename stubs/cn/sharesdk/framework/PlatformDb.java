// Stand-in for the ShareSDK sign-in service (not served by any registry): the account a platform
// signed in with. Sign-in never succeeds here, so it stays empty.
package cn.sharesdk.framework;

public class PlatformDb {
	private String userId;
	private String userName;
	private String token;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getToken() {
		return token;
	}

	void clear() {
		userId = null;
		userName = null;
		token = null;
	}
}

// Stand-in for the ShareSDK Wechat platform (not served by any registry); see Platform for its answers.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
	public static final String NAME = "Wechat";

	@Override
	public String getName() {
		return NAME;
	}
}

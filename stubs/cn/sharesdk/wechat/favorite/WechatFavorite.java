// Stand-in for the ShareSDK WechatFavorite platform (not served by any registry); see Platform for its answers.
package cn.sharesdk.wechat.favorite;

import cn.sharesdk.framework.Platform;

public class WechatFavorite extends Platform {
	public static final String NAME = "WechatFavorite";

	@Override
	public String getName() {
		return NAME;
	}
}

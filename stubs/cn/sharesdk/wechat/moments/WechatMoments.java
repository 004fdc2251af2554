// Stand-in for the ShareSDK WechatMoments platform (not served by any registry); see Platform for its answers.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
	public static final String NAME = "WechatMoments";

	@Override
	public String getName() {
		return NAME;
	}
}

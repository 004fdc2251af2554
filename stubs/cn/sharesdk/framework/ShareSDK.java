// Stand-in for the ShareSDK sign-in and sharing service (not served by any registry): hands out the
// platform stand-ins by name (null for a name it does not know).
package cn.sharesdk.framework;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

	private ShareSDK() {
	}

	public static Platform getPlatform(String name) {
		if (Wechat.NAME.equals(name)) {
			return new Wechat();
		} else if (WechatMoments.NAME.equals(name)) {
			return new WechatMoments();
		} else if (WechatFavorite.NAME.equals(name)) {
			return new WechatFavorite();
		} else if (QQ.NAME.equals(name)) {
			return new QQ();
		} else if (QZone.NAME.equals(name)) {
			return new QZone();
		}
		return null;
	}
}

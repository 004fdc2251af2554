package com.gardefen.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * One-tap share: collects what to share, lets the user pick a platform from a list (without the
 * hidden ones) and shares through it. The callback, or else a toast, gets the platform's answer.
 */
public class OnekeyShare {

	private static final String[] PLATFORMS = { Wechat.NAME, WechatMoments.NAME, WechatFavorite.NAME, QQ.NAME, QZone.NAME };
	private static final String[] LABELS = { "微信好友", "微信朋友圈", "微信收藏", "QQ", "QQ空间" };

	private final Platform.ShareParams params = new Platform.ShareParams();
	private final Set<String> hidden = new HashSet<String>();
	private boolean ssoDisabled;
	private PlatformActionListener callback;

	public void setTitle(String title) {
		params.setTitle(title);
	}

	public void setTitleUrl(String titleUrl) {
		params.setTitleUrl(titleUrl);
	}

	public void setText(String text) {
		params.setText(text);
	}

	public void setImageUrl(String imageUrl) {
		params.setImageUrl(imageUrl);
	}

	public void setUrl(String url) {
		params.setUrl(url);
		params.setShareType(Platform.SHARE_WEBPAGE);
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void addHiddenPlatform(String name) {
		hidden.add(name);
	}

	/** Sign in through the platform's web page rather than its app. */
	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void show(final Context context) {
		final List<String> names = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < PLATFORMS.length; i++) {
			if (!hidden.contains(PLATFORMS[i])) {
				names.add(PLATFORMS[i]);
				labels.add(LABELS[i]);
			}
		}
		new AlertDialog.Builder(context).setTitle("分享到")
				.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(context, names.get(which));
					}
				}).setNegativeButton("取消", null).show();
	}

	private void share(final Context context, String name) {
		Platform platform = ShareSDK.getPlatform(name);
		platform.SSOSetting(ssoDisabled);
		platform.setPlatformActionListener(callback != null ? callback : new PlatformActionListener() {
			@Override
			public void onComplete(Platform p, int action, HashMap<String, Object> result) {
				Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(Platform p, int action, Throwable error) {
				Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel(Platform p, int action) {
				Toast.makeText(context, "分享已取消", Toast.LENGTH_SHORT).show();
			}
		});
		platform.share(params);
	}
}

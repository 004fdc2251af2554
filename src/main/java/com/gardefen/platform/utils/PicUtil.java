package com.gardefen.platform.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * Shows pictures through universal-image-loader. Shop-host URLs go through HttpUtil.resolve, and
 * the loader is set up on first use if the application has not done it.
 */
public class PicUtil {

	/** Sets up the image loader once: memory and disc cache. */
	public static synchronized void init(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			return;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).build();
		loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.defaultDisplayImageOptions(options).threadPoolSize(3).build());
	}

	public static void displayImage(Context context, String url, ImageView view) {
		displayImage(context, url, view, null);
	}

	public static void displayImage(Context context, String url, ImageView view, ImageLoadingListener listener) {
		if (view == null) {
			return;
		}
		init(context != null ? context : view.getContext());
		ImageLoader.getInstance().displayImage(HttpUtil.resolve(url), view, listener);
	}
}

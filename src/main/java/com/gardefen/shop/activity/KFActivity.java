package com.gardefen.shop.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;

/**
 * 我的客服
 */
public class KFActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kf);

		LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KFActivity.this.finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(HttpUtil.resolve("http://www.shop.example/wap/kf.html?" + (System.currentTimeMillis() / 1000)));
	}
}

/*
 * Shows the common-questions page in a web view, with a back row that closes the screen using a
 * slide-out animation.
 */
package com.gardefen.shop.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;

/**
 * 常见问题
 */
public class QAActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);

        // 返回事件
        LinearLayout LinearLayout_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
        LinearLayout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QAActivity.this.finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                        R.anim.umeng_fb_slide_out_from_right);
            }
        });

        // 加载
        WebView webview = (WebView) findViewById(R.id.webview);
        // Integer division turns milliseconds into whole seconds, so each opening in a new second
        // requests a different URL; the URL goes through HttpUtil.resolve before loading.
        String url = "https://www.shop-host.example/wap/android_question.html?"
                + System.currentTimeMillis() / 1000;
        webview.loadUrl(HttpUtil.resolve(url));
    }
}

/*
 * Shows the reward policy page in a WebView. The screen has a back button and an entry to the
 * member's records screen with dealType "encourage". That entry opens only after a login check,
 * and otherwise the user is sent to the login screen.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.reader.R;
import com.gardefen.shop.util.PreferenceUtil;

public class RewardPolicyActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewardpolicy);

        LinearLayout l1 = (LinearLayout) findViewById(R.id.LinearLayout_back);
        l1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
                RewardPolicyActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                        R.anim.umeng_fb_slide_out_from_right);
            }
        });

        LinearLayout l2 = (LinearLayout) findViewById(R.id.LinearLayout_logs);
        l2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (checkLogin()) {
                    Intent intent = new Intent();
                    // MyBookMoneyActivity receives the deal type to list through this extra.
                    intent.putExtra("dealType", "encourage");
                    intent.setClass(RewardPolicyActivity.this, MyBookMoneyActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

                }
            }
        });

        WebView webView = (WebView) findViewById(R.id.webview);
        // The seconds timestamp makes the URL differ on each open after a second has passed, so a
        // copy cached under an earlier URL is not reused.
        String url = "http://www.store.example/wap/reward_policy.html?" + System.currentTimeMillis() / 1000;
        webView.loadUrl(HttpUtil.resolve(url));
    }

    private boolean checkLogin() {
        // Only a stored flag of "1" counts as logged in; otherwise the user gets a hint and goes
        // to the login screen.
        if (!"1".equals(PreferenceUtil.getString(this, "user_islogin"))) {
            SvoToast.showHint(this, "请您登录后查看", 5);
            Intent intent = new Intent();
            intent.setClass(this, UserLoginActivity.class);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            return false;
        }
        return true;
    }
}

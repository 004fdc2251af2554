package com.gardefen.shop.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MarketActivity extends BaseActivity {
	/**
	 * Read once in onCreate and used in the page URL, the share id and postShare.
	 */
	private String memberid;
	private String sno;			//商品编号
	private String surl;		//商品地址
	private String sbid;		//商品ID
	/**
	 * Dialog of the latest share, dismissed by whichever listener callback fires.
	 */
	private LoadDialog wxloadDialog;
	private String shareurl;	//分享地址
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);
        
        memberid = PreferenceUtil.getString(this, "user_memberid");
        
        LinearLayout back_layout = (LinearLayout) this.findViewById(R.id.LinearLayout_back);
		back_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, 
								R.anim.umeng_fb_slide_out_from_right);
					}
		        });
		
		WebView webview = (WebView) this.findViewById(R.id.webview);
		// Pinch zoom stays allowed without on-screen buttons; wide viewport with overview mode
		// fits the page to the screen width.
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setSupportMultipleWindows(true);
		webview.setWebChromeClient(new WebChromeClient());
		// Despite its name this is a WebViewClient and does the link interception; the plain
		// WebChromeClient above handles chrome events.
		webview.setWebViewClient(new MyWebChromeClient());
		webview.loadUrl(HttpUtil.resolve("http://www.shop.example/wap/market.jsp?mid=" + memberid));
	}
	
	public class MyWebChromeClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Returning true stops the WebView from navigating to these schemes; all other URLs
	    	// load normally.
	    	if(url.startsWith("and://") || url.startsWith("page://")) {
	    		share(url);
	    		return true;
	    	}
	    	return false;
	    }
	  }
	
	/**
	 * native分享：使用shareSDK分享
	 */
	@SuppressWarnings("deprecation")
	private void share(String url) {
		if(url.startsWith("and://")) {
			this.sno = getUrl(url, "no");
			this.surl = getUrl(url, "path");
			this.sbid = getUrl(url, "bid");
			String secondpath = getUrl(url, "type");
			// Joins member id and product number, e.g. member 15 and no A1 give "15_A1", appended
			// as sid to the path.
			String sid = memberid + "_" + sno;
			shareurl = "http://www.shop.example" + surl + "?sid=" + sid;
			
			wxloadDialog = new LoadDialog(this);
			wxloadDialog.show("加载中...");
			wxloadDialog.setCanceledOnTouchOutside(false);
			String logourl = "http://www.shop.example/images/logo.png";
			String share_url = shareurl;
			final Platform.ShareParams sp = new Platform.ShareParams();
			sp.setTitle("注册邀请");
			sp.setTitleUrl(share_url);
			sp.setUrl(share_url);
			sp.setText("注册青禾图书即赠价值45元的月会员，400多种企业管理电子书免费读！学习10分钟，就领奖学金，快来吧！");
			sp.setImageUrl(logourl);
			sp.setShareType(Platform.SHARE_WEBPAGE);
			
			Platform platform;
			// Type "wxpyq" shares to Moments; any other or missing type goes to a WeChat chat.
			if("wxpyq".equals(secondpath)) {
				platform = ShareSDK.getPlatform(WechatMoments.NAME);
			} else {
				platform = ShareSDK.getPlatform(Wechat.NAME);
			}
			platform.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
						if(wxloadDialog != null) {
							wxloadDialog.dismiss();
						}
						Toast.makeText(MarketActivity.this, "分享失败", Toast.LENGTH_LONG).show();
					}
					
					@Override
					public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
						if(wxloadDialog != null) {
							wxloadDialog.dismiss();
						}
						//分享成功提交
						postShare();
					}
				@Override
				public void onCancel(Platform arg0, int arg1) {
					if(wxloadDialog != null) {
						wxloadDialog.dismiss();
					}
				}
				});
			platform.share(sp);
		} else if(url.startsWith("page://")) {
			this.surl = getUrl(url, "path");
			this.shareurl = "http://www.shop.example" + surl;
			
			wxloadDialog = new LoadDialog(this);
			wxloadDialog.show("加载中...");
			wxloadDialog.setCanceledOnTouchOutside(false);
			String logourl = "http://www.shop.example/images/share_gift.png";
			String share_url = shareurl;
			final Platform.ShareParams sp = new Platform.ShareParams();
			sp.setTitle("领取好礼");
			sp.setTitleUrl(share_url);
			sp.setUrl(share_url);
			sp.setText("邀请好友一起学习，送会员、领取奖学金，快来吧！");
			sp.setImageUrl(logourl);
			sp.setShareType(Platform.SHARE_WEBPAGE);
			
			Platform platform;
			platform = ShareSDK.getPlatform(Wechat.NAME);
				
			platform.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					if(wxloadDialog != null) {
						wxloadDialog.dismiss();
					}
					Toast.makeText(MarketActivity.this, "分享失败", Toast.LENGTH_LONG).show();
				}
					
				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
					if(wxloadDialog != null) {
						wxloadDialog.dismiss();
					}
				}
				
				@Override
				public void onCancel(Platform arg0, int arg1) {
					if(wxloadDialog != null) {
						wxloadDialog.dismiss();
					}
				}
			});
			platform.share(sp);
		}
	}
	
	public void postShare() {
		if(!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
        RequestParams params = new RequestParams();
        params.put("mid", memberid);
        params.put("shareurl", shareurl);
        params.put("no", sno);
        params.put("bid", sbid);
        HttpUtil.post("http://www.shop.example/app/user_share.action", params, new JsonHttpResponseHandler() {
        	private LoadDialog loadDialog = new LoadDialog(MarketActivity.this);
        	
        	@Override
        	public void onStart() {
        		super.onStart();
        		loadDialog.show("加载中...");
        		loadDialog.setCanceledOnTouchOutside(false);
        	}
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if(loadDialog != null) {
                	loadDialog.dismiss();
                }							
                try {
                	// A missing err_msg or any other value is ignored silently.
                	Object result = response.get("err_msg");
                	if("success".equals(result)) {
                		Log.d("shop.info", "分享数据提交");
                	}
                } catch(Exception e) {
                }
            }
            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);
                if(loadDialog != null) {
                	loadDialog.dismiss();
                }
            }
        });
	}
	
	public String getUrl(String url, String name) {
		// The trailing "&" lets the last parameter end with "&" like the others, which the pattern
		// requires.
		url = url + "&";
		// The name must follow "?" or "&", optionally with "#"; the value may hold only letters,
		// digits, "/" and "-", so a value with any other character, such as ".", fails to match
		// and yields "".
		Pattern p = Pattern.compile("(\\?|&){1}#{0,1}" + name + "=[a-zA-Z0-9/-]*(&{1})");
		Matcher matcher = p.matcher(url);
		if(matcher.find()) {
			return matcher.group(0).split("=")[1].replace("&", "");
		}
		return "";
	}
}

/*
 * Shows the success screen for an exchanged book taken from the intent's "book" extra and wires
 * its controls. The back area finishes with a slide-out animation. The continue and read buttons
 * return to MainActivity, differing only in the "index" extra. Two icons share a gift link for the
 * book to QQ or WeChat through ShareSDK. Each share click builds the link from the book's id and
 * ggkCode and shows the shared LoadDialog, and the platform listener closes the dialog on
 * completion, error or cancel.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfVo;

import java.util.HashMap;

/**
 * 兑换抢购结果,显示兑换成功
 */
public class ExchangeSelectSuccessActivity extends BaseActivity {

	/**
	 * Set once in onCreate from the intent and read by both share clicks for id, ggkCode, name and
	 * imgurl, so it must be non-null before either icon is tapped.
	 */
	private BookShelfVo book;
	/**
	 * One dialog is reused by both share buttons; each share callback dismisses it behind a null
	 * check.
	 */
	private LoadDialog loadDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_select_success);

		// The activity must be started with extras holding a BookShelfVo under "book", or
		// getExtras() and the cast fail here or at the first share click.
		Bundle bundle = this.getIntent().getExtras();
		book = (BookShelfVo) bundle.getSerializable("book");

		loadDialog = new LoadDialog(this);

		LinearLayout LinearLayoutback = (LinearLayout) findViewById(R.id.LinearLayout_back);
		LinearLayoutback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExchangeSelectSuccessActivity.this.finish();
				// Called right after finish() so this screen's close uses the slide-left/right
				// pair instead of the default transition.
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});

		Button btn_continue = (Button) findViewById(R.id.btn_continue);
		btn_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExchangeSelectSuccessActivity.this,
						MainActivity.class);
				// CLEAR_TOP removes the activities above an existing MainActivity in the task,
				// this screen included, instead of stacking another copy; this button sends index
				// "1" and the read button sends "2".
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("index", "1");
				startActivity(intent);
			}
		});

		Button btn_read = (Button) findViewById(R.id.btn_read);
		btn_read.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExchangeSelectSuccessActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("index", "2");
				startActivity(intent);
			}
		});
		
		ImageView qqshare =(ImageView)findViewById(R.id.qqshare);
		qqshare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shown before the share starts and made non-cancellable by outside touches, so
				// only the listener callbacks below close it.
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
				
				// Values are inserted as-is: id 12 with ggkCode AB yields
				// ...sharecode.action?bookID=12&ggkCode=AB.
				String url = "http://www.shop.example/wap/bookWapAction_sharecode.action?bookID="+book.getId()+"&ggkCode="+book.getGgkCode();
				
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.setTitle(book.getName());
				sp.setTitleUrl(url);// 标题超链接   
				sp.setText("您的好友赠送您一本电子书，请收取礼物。");
				// imgurl is treated as a path under the site root and is appended to the host.
				sp.setImageUrl("http://www.shop.example" + book.getImgurl());
				// 调用快捷分享方法
				Platform qqPlatform = ShareSDK.getPlatform(QQ.NAME); 
				// The listener is attached before share() so the result of this share reaches
				// these callbacks.
				qqPlatform.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onError(Platform platform, int arg1, Throwable arg2) {
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
						Toast.makeText(ExchangeSelectSuccessActivity.this, "分享失败", Toast.LENGTH_LONG).show();
					}
					
					@Override
					public void onComplete(Platform platform, int arg1,HashMap<String, Object> arg2) {
						// Success only closes the dialog; error and cancel also show a toast.
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
					}
					
					@Override
					public void onCancel(Platform platform, int arg1) {
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
						Toast.makeText(ExchangeSelectSuccessActivity.this, "分享取消", Toast.LENGTH_LONG).show();
					}
				});
				qqPlatform.share(sp); 
			}
		});
		
		ImageView wxshare = (ImageView) findViewById(R.id.wxshare);
		wxshare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);

				String url = "http://www.shop.example/wap/bookWapAction_sharecode.action?bookID="+book.getId()+"&ggkCode="+book.getGgkCode();
				
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.setTitle(book.getName());
				sp.setTitleUrl(url);// 标题超链接   
				// Unlike the QQ path, WeChat also gets setUrl and SHARE_WEBPAGE, so the gift link
				// is shared as a web page.
				sp.setUrl(url);
				sp.setText("您的好友赠送您一本电子书，请收取礼物。");
				sp.setImageUrl("http://www.shop.example" + book.getImgurl());
				sp.setShareType(Platform.SHARE_WEBPAGE);
				
				/** 启用微信平台 */
				Platform wxPlatform = ShareSDK.getPlatform(Wechat.NAME);
				wxPlatform.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onError(Platform platform, int arg1, Throwable arg2) {
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
						Toast.makeText(ExchangeSelectSuccessActivity.this, "分享失败", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onComplete(Platform platform, int arg1,HashMap<String, Object> arg2) {
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
					}

					@Override
					public void onCancel(Platform platform, int arg1) {
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
						Toast.makeText(ExchangeSelectSuccessActivity.this, "分享取消", Toast.LENGTH_LONG).show();
					}
				});
				// The dialog opened above stays up until one of these listener callbacks runs.
				wxPlatform.share(sp);
			}
		});
	}
}

/*
 * Shows the success screen after an exchange, using bookId, hasOther and a BookShelfVo "book" from
 * the intent. onCreate wires back, join, continue and read navigation, plus QQ and WeChat ShareSDK
 * sharing of a gift link, and each share listener dismisses one shared LoadDialog. It then
 * requests same-type books. loadRecmands passes the parsed "dataList" to initRecommendListView,
 * which fills recommend_list with clickable covers that open BookDetailActivity. When hasOther is
 * "1", ExchangeByEmailFragment is also shown as a dialog for the same bookId.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.fragment.ExchangeByEmailFragment;
import com.gardefen.shop.util.NetStateUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 兑换抢购结果,显示兑换成功
 */
public class ExchangeSuccessActivity extends FragmentActivity {

	/**
	 * Used both for the recommendation request and for the email dialog.
	 */
	private String bookId;
	/**
	 * Only the value "1" opens the email dialog.
	 */
	private String hasOther;
	private BookShelfVo book;
	/**
	 * Shared by both share buttons and closed from their listener callbacks.
	 */
	private LoadDialog loadDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_success);
		bookId = this.getIntent().getStringExtra("bookId");
		// A missing hasOther is null and skips the dialog, since the later check is
		// "1".equals(hasOther).
		hasOther = this.getIntent().getStringExtra("hasOther");

		Bundle bundle = this.getIntent().getExtras();
		// The intent must carry extras with a BookShelfVo under "book"; the share clicks
		// dereference it without a check.
		book = (BookShelfVo) bundle.getSerializable("book");
		
		loadDialog = new LoadDialog(this);

		LinearLayout LinearLayoutback = (LinearLayout) findViewById(R.id.LinearLayout_back);
		LinearLayoutback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExchangeSuccessActivity.this.finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});

		LinearLayout LinearLayoutjoin = (LinearLayout) findViewById(R.id.LinearLayout_join);
		LinearLayoutjoin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				// Opens RentOrderActivity and then finishes this screen, so going back from the
				// order screen does not return here.
				in.setClass(ExchangeSuccessActivity.this, RentOrderActivity.class);
				startActivity(in);
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
				finish();
			}
		});

		Button btn_continue = (Button) findViewById(R.id.btn_continue);
		btn_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue only closes this screen with the back animation, returning to whatever
				// started it.
				ExchangeSuccessActivity.this.finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});

		Button btn_read = (Button) findViewById(R.id.btn_read);
		btn_read.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExchangeSuccessActivity.this,
						MainActivity.class);
				// CLEAR_TOP removes the activities above an existing MainActivity, this screen
				// included; no "index" extra is set here.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ExchangeSuccessActivity.this.startActivity(intent);
			}
		});
		
		ImageView qqshare =(ImageView)findViewById(R.id.qqshare);
		qqshare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept modal against outside touches until a share callback dismisses it.
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
				
				// Values are inserted unencoded, e.g. id 12 and ggkCode AB give
				// ...bookID=12&ggkCode=AB.
				String url = "http://www.shop.example/wap/bookWapAction_sharecode.action?bookID="+book.getId()+"&ggkCode="+book.getGgkCode();
				
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.setTitle(book.getName());
				sp.setTitleUrl(url);// 标题超链接   
				sp.setText("您的好友赠送您一本电子书，请收取礼物。");
				sp.setImageUrl("http://www.shop.example" + book.getImgurl());
				// 调用快捷分享方法
				Platform qqPlatform = ShareSDK.getPlatform(QQ.NAME); 
				
				// The listener is attached before share() so this share's outcome reaches it.
				qqPlatform.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onError(Platform platform, int arg1, Throwable arg2) {
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
						Toast.makeText(ExchangeSuccessActivity.this, "分享失败", 5).show();
					}
					
					@Override
					public void onComplete(Platform platform, int arg1,HashMap<String, Object> arg2) {
						// Completion only closes the dialog without a toast.
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
					}
					
					@Override
					public void onCancel(Platform platform, int arg1) {
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
						Toast.makeText(ExchangeSuccessActivity.this, "分享取消", 5).show();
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
				// WeChat also gets setUrl and the web page share type, which the QQ path leaves
				// unset.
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
						Toast.makeText(ExchangeSuccessActivity.this, "分享失败", 5).show();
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
						Toast.makeText(ExchangeSuccessActivity.this, "分享取消", 5).show();
					}
				});
				wxPlatform.share(sp);
			}
		});
		
		// Runs after every listener is wired; the list arrives later through the response handler,
		// so the email dialog below can appear first.
		loadRecmands(bookId);
		if("1".equals(hasOther)) {
			//显示赠送dlg
			showExchangeDlg();
		}
	}
	
	private void loadRecmands(String bookId) {
		// With no network a toast is shown and recommend_list keeps whatever the layout declares.
		if(!NetStateUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		// bookId is concatenated into the query, e.g. "5" requests
		// ...getSameTypeBookList.action?bookID=5.
		HttpUtil.get("http://www.shop.example/app/book_getSameTypeBookList.action?bookID="+bookId,
			null, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					JSONDeserializer ds = new JSONDeserializer();
					// The "dataList" value's JSON text is parsed again by flexjson into maps; the
					// list code reads the "bookID" and "coverImgPath" keys. A missing key or wrong
					// shape throws, and the catch below shows a toast instead of building the
					// list.
					List<Map<String, String>> tempList = (List<Map<String, String>>) ds.deserialize(response.get("dataList").toString());
					initRecommendListView(tempList);
				} catch (Exception e) {
					Toast.makeText(ExchangeSuccessActivity.this, "加载猜你喜欢出错", Toast.LENGTH_LONG).show();
				}
				
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Failures only reach the superclass, so the user sees no message and the list
				// stays as it was.
				super.onFailure(error, content);
			}
		});
	}
	
	private void initRecommendListView(final List<Map<String, String>> list) {
		LinearLayout linearLayout = (LinearLayout) ExchangeSuccessActivity.this.findViewById(R.id.recommend_list);
		// Cleared first so a repeated load replaces the covers instead of appending a second set.
		linearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < list.size(); i++) {
			Map<String, String> bookJson = list.get(i);
			// attachToRoot is false so the parent supplies only layout params; addView at the end
			// of the loop attaches the item.
			View view = inflater.inflate(R.layout.book_recommand_item, linearLayout, false);
			ImageView bookCover = (ImageView) view.findViewById(R.id.book_cover);
			PicUtil.displayImage(this, "http://www.shop.example" + bookJson.get("coverImgPath"), bookCover);
			// The book id is kept as the tag, so the click handler reads the tapped item's id from
			// the view instead of capturing loop state.
			view.setTag(bookJson.get("bookID"));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An item whose map had no "bookID" passes a null extra to BookDetailActivity.
					String bookId = (String) v.getTag();
					Intent in = new Intent();
					in.putExtra("bookId", bookId);
					in.setClass(ExchangeSuccessActivity.this, BookDetailActivity.class);
					startActivity(in);
					overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
							R.anim.umeng_fb_slide_out_from_left);
				}
			});
			
			linearLayout.addView(view);
		}
	}
	
	private void showExchangeDlg() {
		FragmentManager fm = getSupportFragmentManager();
		ExchangeByEmailFragment exchangeDlg = new ExchangeByEmailFragment();
		exchangeDlg.setBookId(bookId);
		// Shown through the support FragmentManager under the tag "exchangeDialog" with the same
		// bookId used for the recommendations.
		exchangeDlg.show(fm, "exchangeDialog");
	}
}

/*
 * A fragment with three input boxes and buttons: one sends a scratch code (`ggkCode`) to the shop
 * server, one activates a member card and one activates a book card. Each click handler checks the
 * stored login flag, the trimmed input and the network state first. It then sends a GET built from
 * the saved member ID and the input, and shows a `LoadDialog` from `onStart` until `onSuccess` or
 * `onFailure`. The `err_msg` value in the JSON reply decides the outcome: open another activity,
 * post an EventBus string, or show a hint. The input is stored in fields because the response
 * callback reads it after the click handler has returned.
 */
package com.gardefen.shop.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.ExchangeSuitActivity;
import com.gardefen.shop.activity.ExchangeSuitSuccessActivity;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * All UI work, including the response callbacks, goes through the `activity` captured in
 * `onAttach`, so clicks are only handled while the fragment is attached.
 */
public class ExchangeFragment extends Fragment{
	
	/**
	 * Created only after a successful member card activation, to run the delayed tab switch.
	 */
	private Handler handler;
	/**
	 * Used for toasts, dialogs and intents; the member card path also casts it to `MainActivity`,
	 * so that path needs the fragment hosted by `MainActivity`.
	 */
	private Activity activity;
	private TextView ggkcodeTxt;
	private TextView membercardTxt;
	private TextView bookcardTxt;
	/**
	 * Kept as a field so `onSuccess` and `showExchangeRes` can read the code that was submitted; a
	 * second click before the reply overwrites it.
	 */
	private String ggkCode;
	private String membercard;
	private String bookcard;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		 // `attachToRoot` is false because the fragment manager adds the returned view to the
		 // container itself.
		 View v = inflater.inflate(R.layout.tab_exchange_fragment, container ,false);
		 
		 ggkcodeTxt = (TextView) v.findViewById(R.id.ggkcode);
		 membercardTxt = (TextView) v.findViewById(R.id.membercard);
		 bookcardTxt = (TextView) v.findViewById(R.id.bookcard);
		 Button submitExchange = (Button) v.findViewById(R.id.button_exchange);
		 submitExchange.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		 Button activateButton = (Button) v.findViewById(R.id.button_joinmember);
		 activateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activate();
			}
		});
		 Button activatebookcardButton = (Button) v.findViewById(R.id.button_activatebookcard);
		 activatebookcardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//提交
				activateBookCard();
			}
		});
		
		return v;
	}
	
	/**
	 * Asks the server whether the scratch code is valid. On "success" it turns the "book" JSON
	 * into a map and opens `ExchangeSuitActivity` with that map, the code and the book's `bookID`.
	 * "repeat" shows an already-redeemed hint, and any other `err_msg` shows a wrong-code hint.
	 */
	private void submit() {
		//判断是否登录
		if (!checkLogin("请您登录后再进行兑换")) {
			return;
		}
		
		ggkCode = ggkcodeTxt.getText().toString().trim();
		if("".equals(ggkCode) || "".equals(ggkCode)) {
			SvoToast.showHint(activity,"请输入刮刮卡",5);
			return;
		}
		
		//判断网络是否可用
		if(!NetStateUtil.isNetworkAvailable(activity)) {
			SvoToast.showHint(activity,"网络不可用",5);
			return;
		}
		
		// Member ID and code are joined into the query unescaped; the next steps re-encode them.
		String url = "http://www.shop.example/app/user_checkGGKCodeValid.action?memberID="+ PreferenceUtil.getString(activity, "user_memberid")+"&ggkCode="+ggkCode;
		URI uri = null;
		try {
			URL tmp = new URL(url);
			// The five-argument `URI` constructor quotes illegal characters in path and query, so
			// a code "ab c" goes out as "ab%20c"; the fragment part is null.
			uri = new URI(tmp.getProtocol(), tmp.getHost(), tmp.getPath(),tmp.getQuery(), null);
		} catch (Exception e) {}
		
		HttpUtil.get(uri.toString(), null, new JsonHttpResponseHandler() {
			// One dialog per request, built when the handler is created on the UI thread during
			// the click.
			private LoadDialog loadDialog = new LoadDialog(activity);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("正在验证...");// 显示进度
				loadDialog.setCanceledOnTouchOutside(false);// 设置不能通过点击空白处取消显示
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				
				// Dismissed before parsing, so a parse exception below still leaves the dialog
				// closed.
				if(null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					Object err_msg = response.get("err_msg");
					if("success".equals(err_msg)){
						
						// The "book" value is turned back into text and parsed by flexjson; a
						// `ClassCastException` from the `HashMap` or `String` casts below lands in
						// the catch and shows the retry hint.
						String bookid = response.get("book").toString();
						
						JSONDeserializer<Map<String, Object>> jsonDeserializer = new JSONDeserializer<Map<String, Object>>();
						Map<String, Object> book = jsonDeserializer.deserialize(bookid);
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("book", (HashMap<String, Object>)book);
						intent.putExtras(bundle);
						intent.putExtra("ggkCode", ggkCode);
						intent.putExtra("bookID", (String)book.get("bookID"));
						intent.setClass(activity, ExchangeSuitActivity.class);
						startActivity(intent);
						activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
						
					}else if("repeat".equals(err_msg)){
						SvoToast.showHint(activity,"您已经兑换过了",5);
					}else{
						SvoToast.showHint(activity,"兑换码输入错误",5);
					}
					
					
					
				} catch (Exception e) {
					SvoToast.showHint(activity,"兑换失败，请稍后重试",5);
				}
			}

			// A network or HTTP failure only closes the dialog; no hint is shown.
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(null != loadDialog) {
					loadDialog.dismiss();
				}
			}
			
		});
	}
	/**
	 * Redeems through the `getEBook` endpoint and writes the result straight into the locally
	 * stored bookshelf, then opens the success screen through `showExchangeRes`.
	 */
	private void submit_bak() {
		//判断是否登录
		if (!checkLogin("请您登录后再进行兑换")) {
			return;
		}
		
		ggkCode = ggkcodeTxt.getText().toString().trim();
		if("".equals(ggkCode) || "".equals(ggkCode)) {
			SvoToast.showHint(activity,"请输入刮刮卡",5);
			return;
		}
		
		//判断网络是否可用
		if(!NetStateUtil.isNetworkAvailable(activity)) {
			SvoToast.showHint(activity,"网络不可用",5);
			return;
		}
		
		String url = "http://www.shop.example/app/user_getEBook.action?memberID="+ PreferenceUtil.getString(activity, "user_memberid")+"&ggkCode="+ggkCode;
		URI uri = null;
		try {
			URL tmp = new URL(url);
			uri = new URI(tmp.getProtocol(), tmp.getHost(), tmp.getPath(),tmp.getQuery(), null);
		} catch (Exception e) {}
		
		HttpUtil.get(uri.toString(), null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(activity);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("正在验证...");// 显示进度
				loadDialog.setCanceledOnTouchOutside(false);// 设置不能通过点击空白处取消显示
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				
				if(null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					Object err_msg = response.get("err_msg");
					if("success".equals(err_msg)){
						
						// The shelf is one JSON string in preferences; a parse error or null
						// result falls back to an empty list, so the redeemed book is still saved.
						String pageBookShelf = PreferenceUtil.getString(activity, Constant.BOOKSHELF_KEY);
						List<BookShelfVo> books = null;
						try {
							books = BookShelfManager.jsonToBookList(pageBookShelf);
						} catch(Exception e) {
							books = new ArrayList<BookShelfVo>();
						}
						if(books == null) {
							books = new ArrayList<BookShelfVo>();
						}
						JSONObject jsonObj = response.getJSONObject("data");
						
						JSONDeserializer<List<Map<String, String>>> jsonDeserializer = new JSONDeserializer<List<Map<String, String>>>();
						// Only entries whose `affixSortType` is "9" count. ".epub" ones become
						// shelf entries with a URL of base + `affixID` + `affixType`, e.g. ID
						// "123" gives ".../upload/book/123.epub". Any other type in that group
						// sets `hasOther` to "1" for the success screen.
						List<Map<String, String>> affixListraw = jsonDeserializer.deserialize(response.get("affixList").toString());
						String hasOther = "0";
						Iterator<Map<String, String>> iterator = affixListraw.iterator();  
						while (iterator.hasNext()) {  
							Map<String, String> reson = iterator.next(); 
							if("9".equals(reson.get("affixSortType"))){
								if(".epub".equals(reson.get("affixType"))){
									String filePath = "http://www.shop.example/upload/book/" + reson.get("affixID")+reson.get("affixType");
									BookShelfVo bookShelfVo = new BookShelfVo();
									bookShelfVo.setId(reson.get("affixID"));
									bookShelfVo.setName(reson.get("affixName"));
									// Each attachment entry reuses the cover of the main book from
									// the "data" object.
									bookShelfVo.setImgurl(jsonObj.getString("coverImgPath"));
									bookShelfVo.setFilePath(filePath);
									bookShelfVo.setIsTryRead("4");
									bookShelfVo.setType("f");
									BookShelfManager.addBookToShelf(books, bookShelfVo);
								}else{
									hasOther = "1";
								}
							}
						}
						
						// `getString` throws `JSONException` for a missing key, which reaches the
						// outer catch, so this block only runs when "bookID" is present.
						if(jsonObj != null && jsonObj.getString("bookID") != null) {
							ggkcodeTxt.setText("");
							//保存到书架
							BookShelfVo bookShelfVo = new BookShelfVo();
							bookShelfVo.setId(jsonObj.getString("bookID"));
							bookShelfVo.setName(jsonObj.getString("bookName"));
							bookShelfVo.setImgurl(jsonObj.getString("coverImgPath"));
							bookShelfVo.setIsTryRead("0");
							bookShelfVo.setType("f");
							bookShelfVo.setGgkCode(ggkCode);
							// The success screen is launched before the shelf is saved; the save
							// and the "bookshelf_reload" broadcast still run right after in this
							// callback.
							showExchangeRes(bookShelfVo.getId(), hasOther, bookShelfVo);
							
							BookShelfManager.addBookToShelf(books, bookShelfVo);
							//保存到用户首选项
							PreferenceUtil.putString(activity, Constant.BOOKSHELF_KEY, BookShelfManager.bookListToJson(books));
							EventBus.getDefault().post("bookshelf_reload");
						}
						
					}else{
						SvoToast.showHint(activity,"刮刮卡输入错误，请重试",5);
					}
					
					
					
				} catch (Exception e) {
					e.printStackTrace();
					SvoToast.showHint(activity,"兑换电子书失败，请稍后重试",5);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(null != loadDialog) {
					loadDialog.dismiss();
				}
			}
			
		});
	}
	/**
	 * Activates a member card. On "success" it clears the box, posts "reload_userinfo" so user
	 * info is refetched, and shows a hint picked by `cardType`, then switches tabs after a delay.
	 * "cardinvalid" and other replies show separate hints.
	 */
	private void activate() {
		//判断是否登录
		if (!checkLogin("请您登录后再进行激活")) {
			return;
		}
		
		membercard = membercardTxt.getText().toString().trim();
		if("".equals(membercard) || "".equals(membercard)) {
			SvoToast.showHint(activity,"请输入会员卡号",5);
			return;
		}
		
				
		//判断网络是否可用
		if(!NetStateUtil.isNetworkAvailable(activity)) {
			SvoToast.showHint(activity,"网络不可用",5);
			return;
		}
		
		String url = "http://www.shop.example/app/user_activeCard.action?memberID="+ PreferenceUtil.getString(activity, "user_memberid")+"&cardno="+membercard;
		URI uri = null;
		try {
			URL tmp = new URL(url);
			uri = new URI(tmp.getProtocol(), tmp.getHost(), tmp.getPath(),tmp.getQuery(), null);
		} catch (Exception e) {}
		
		HttpUtil.get(uri.toString(), null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(activity);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("正在验证...");// 显示进度
				loadDialog.setCanceledOnTouchOutside(false);// 设置不能通过点击空白处取消显示
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				
				if(null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					Object err_msg = response.get("err_msg");
					if("success".equals(err_msg)){
						
						membercardTxt.setText("");
						EventBus.getDefault().post("reload_userinfo");
						
						// `response.get` returns an `Object`, so only the string "1" or "2"
						// matches; a numeric 1 from the server falls through to the generic
						// message.
						if("1".equals(response.get("cardType"))){
							SvoToast.showHint(activity,"您已成功激活会员，为期一年，为您跳转到书城，挑书阅读",5);
						}else if("2".equals(response.get("cardType"))){
							SvoToast.showHint(activity,"您已成功激活会员，为期一月，为您跳转到书城，挑书阅读",5);
						}else{
							SvoToast.showHint(activity,"您已成功激活会员，为您跳转到书城，挑书阅读",5);
						}
						
						//延时跳转到书城
						handler = new Handler();
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								// The tab index is read when the runnable fires, so if the user
								// has left tab 2 within the 3000 ms, no switch happens.
								if(((MainActivity) activity).getMIndex() == 2) {
									((MainActivity) activity).setIndexSelected(1);
								}
							}
						};
						handler.postDelayed(runnable, 3000);
						
					}else if("cardinvalid".equals(err_msg)){
						SvoToast.showHint(activity,"会员卡号无效，请重试", 5);
					}else{
						SvoToast.showHint(activity,"会员卡号输入错误，请重试", 5);
					}
					
					
					
				} catch (Exception e) {
					e.printStackTrace();
					SvoToast.showHint(activity,"会员卡激活失败，请稍后重试",5);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(null != loadDialog) {
					loadDialog.dismiss();
				}
			}
			
		});
	}
	/**
	 * Same flow as member card activation, for a book card; on success it clears the box and posts
	 * "reload_userinfo" so the new balance shows, without any navigation.
	 */
	private void activateBookCard() {
		//判断是否登录
		if (!checkLogin("请您登录后再进行激活")) {
			return;
		}
		
		bookcard = bookcardTxt.getText().toString().trim();
		if("".equals(bookcard) || "".equals(bookcard)) {
			SvoToast.showHint(activity,"请输入购书卡卡号",5);
			return;
		}
		
				
		//判断网络是否可用
		if(!NetStateUtil.isNetworkAvailable(activity)) {
			SvoToast.showHint(activity,"网络不可用",5);
			return;
		}
		
		String url = "http://www.shop.example/app/user_activeBookCard.action?memberID="+ PreferenceUtil.getString(activity, "user_memberid")+"&cardno="+bookcard;
		URI uri = null;
		try {
			URL tmp = new URL(url);
			uri = new URI(tmp.getProtocol(), tmp.getHost(), tmp.getPath(),tmp.getQuery(), null);
		} catch (Exception e) {}
		
		HttpUtil.get(uri.toString(), null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(activity);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("正在验证...");// 显示进度
				loadDialog.setCanceledOnTouchOutside(false);// 设置不能通过点击空白处取消显示
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				
				if(null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					Object err_msg = response.get("err_msg");
					if("success".equals(err_msg)){
						
						bookcardTxt.setText("");
						EventBus.getDefault().post("reload_userinfo");
						SvoToast.showHint(activity,"您已成功激活购书卡，书币金额已经增加到您的账户余额",5);					
						
					}else if("cardinvalid".equals(err_msg)){
						SvoToast.showHint(activity,"购书卡卡号无效，请重试", 5);
					}else{
						SvoToast.showHint(activity,"购书卡卡号输入错误，请重试", 5);
					}
					
					
					
				} catch (Exception e) {
					e.printStackTrace();
					SvoToast.showHint(activity,"购书卡激活失败，请稍后重试",5);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(null != loadDialog) {
					loadDialog.dismiss();
				}
			}
			
		});
	}
	/**
	 * Any value of "user_islogin" other than "1", including a missing one, shows the tip, opens
	 * the login screen and returns false, so the caller stops before reading input.
	 */
	private boolean checkLogin(String tip) {
		String s = PreferenceUtil.getString(getActivity(), "user_islogin");
		if (!"1".equals(s)) {
			SvoToast.showHint(activity, tip, 5);
			Intent i = new Intent();
			i.setClass(activity, UserLoginActivity.class);
			startActivity(i);
			activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}
	/**
	 * Packs the book ID, the current `ggkCode`, the `hasOther` flag and the shelf entry into the
	 * intent for `ExchangeSuitSuccessActivity`; `putSerializable` requires `BookShelfVo` to be
	 * `Serializable`.
	 */
	private void showExchangeRes(String bookId, String hasOther, BookShelfVo book) {
		Intent intent = new Intent();
		intent.putExtra("bookId", bookId);
		intent.putExtra("ggkCode", ggkCode);
		intent.putExtra("hasOther", hasOther);
		Bundle bundle = new Bundle();
		bundle.putSerializable("book", book);
		
		intent.putExtras(bundle);
		intent.setClass(activity, ExchangeSuitSuccessActivity.class);
		startActivity(intent);
		activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
	}
}

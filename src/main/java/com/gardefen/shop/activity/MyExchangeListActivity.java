/*
 * Lists the books the member has exchanged, in pages whose total count the server reports, with
 * pull-down to reload and pull-up to load more. shareCode opens a share panel that links to the
 * book together with its scratch-card code, and continueExchange returns to the main screen's
 * exchange tab. exchange sends a card code to the server. When the server accepts it, exchange
 * adds the book and its .epub attachments to the bookshelf JSON stored in preferences, saves that
 * JSON, announces a bookshelf reload on EventBus, and opens the result screen.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.gardefen.onekeyshare.OnekeyShare;
import com.gardefen.platform.base.BaseApplication;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.MyExchangeListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MyExchangeListActivity extends BaseActivity {
	private PullToRefreshListView listView;
	private MyExchangeListAdapter adapter;
	/**
	 * The adapter reads this same list; pull-down clears it and each successful load appends to
	 * it.
	 */
	private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
	private int currentPage = 1;
	private int perPage = 10;
	/**
	 * This holds the total page count taken from the server's "pager.pages" value.
	 */
	private int pageCount = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_exchangelist);
		// The activity is registered with the application's activity list here and removed from it
		// in onDestroy.
		BaseApplication.getInstance().addActivity(this);

		// 更多显示
		listView = (PullToRefreshListView) this.findViewById(R.id.bookall_list);


		LinearLayout bookclass_banner_back = (LinearLayout) this.findViewById(R.id.LinearLayout_back);
		bookclass_banner_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);

			}
		});
		// The request starts before the adapter is created at the end of onCreate; its handler
		// uses the adapter only once the response arrives.
		load();

		// 设置刷新监听事件
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// 下拉刷新
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Unlike a page load, pull-down empties the list before the request, which also
				// lets onStart show the loading dialog again.
				bookList.clear();
				adapter.notifyDataSetChanged();
				currentPage = 1;
				load();
			}

			// 上拉加载
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: when pages is 3, loading page 3 moves currentPage to 4, so the next
				// pull-up fails this test and marks the list complete.
				if (currentPage <= pageCount) {
					load();
				} else {
					listView.setIsComplete(true);
					listView.onRefreshComplete();

				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		adapter = new MyExchangeListAdapter(MyExchangeListActivity.this, bookList);
		listView.setAdapter(adapter);
	}

	private void load() {
		if (!NetStateUtil.isNetworkAvailable(MyExchangeListActivity.this)) {
			Toast.makeText(MyExchangeListActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
			return;
		}

		String memberID = PreferenceUtil.getString(MyExchangeListActivity.this, "user_memberid");
		String returl = "http://www.appserver.example/app/user_getExchangeBookList.action?memberID=" + memberID
				+ "&pageCurrent=" + currentPage + "&size=" + perPage;

		HttpUtil.get(returl, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(MyExchangeListActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				// The dialog appears only when the list is empty, so loading later pages does not
				// block the screen.
				if (bookList.size() == 0) {
					loadDialog.show("加载中...");
					loadDialog.setCanceledOnTouchOutside(false);
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					Map<String, Object> pager = new JSONDeserializer<Map<String, Object>>().deserialize(response
							.get("pager").toString());
					// This cast needs "pages" to deserialize as an Integer; anything else throws
					// and is caught below.
					pageCount = (Integer) pager.get("pages");

					List<Map<String, Object>> tempBookList = new JSONDeserializer<List<Map<String, Object>>>()
							.deserialize(response.get("dataList").toString());
					// New rows are always appended; starting over relies on pull-down having
					// cleared the list.
					bookList.addAll(tempBookList);

					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();// 刷完成

					// Both branches advance currentPage; they differ only in whether the list is
					// marked complete.
					if (currentPage == pageCount) {// 已经到最后一页
						listView.setIsComplete(true);
						++currentPage;
					} else {// 没有到最后一页
						listView.setIsComplete(false);
						++currentPage;
					}

				} catch (Exception e) {
					// Parse errors are only printed to the log; the user sees no message.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				listView.onRefreshComplete();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().finishActivity(this);
	}

	public void shareCode(Map<String, Object> exchangeBook){	
			// The book ID and card code are joined into the URL without encoding.
			String acurl = "http://www.appserver.example/wap/bookWapAction_sharecode.action?bookID="+exchangeBook.get("bookID")+"&ggkCode="+exchangeBook.get("ggkCode");
			OnekeyShare oks = new OnekeyShare();
			// Three platforms are hidden from the share panel.
			oks.addHiddenPlatform(WechatMoments.NAME);//不显示微信朋友圈
			oks.addHiddenPlatform(QZone.NAME);//不显示qq空间
			oks.addHiddenPlatform(WechatFavorite.NAME);//不显示微信收藏
			// 关闭sso授权
			oks.disableSSOWhenAuthorize();

			// title标题，微信、QQ和QQ空间等平台使用
			oks.setTitle((String)exchangeBook.get("bookName"));
			// titleUrl QQ和QQ空间跳转链接
			oks.setTitleUrl(acurl);
			// text是分享文本，所有平台都需要这个字段
			oks.setText("您的好友赠送您一本电子书，请收取礼物。");
			// imageUrl：网络图片路径，人人网和QQ空间不支持本地图片
			oks.setImageUrl("http://www.appserver.example" + exchangeBook.get("coverImgPath"));
			oks.setUrl(acurl);

			// 启动分享GUI
			oks.show(MyExchangeListActivity.this);
	}
	
	/**
	 * This closes the current screen and starts MainActivity with tab index "3".
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity instance and drops the
	 * activities above it.
	 */
	public void continueExchange(Map<String, Object> exchangeBook){	
		finish();
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
		//强制进入首页兑换书籍tab
		Intent i = new Intent(MyExchangeListActivity.this, MainActivity.class);
        i.putExtra("index", "3");//通过Intent对象传递主界面fragment下标 
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
	}
	
	/**
	 * 兑换电子书，后台验证刮刮卡信息，验证成功后将书籍加入书架并显示兑换结果
	 */
	private void exchange(final String ggkCode) {
		if (!NetStateUtil.isNetworkAvailable(MyExchangeListActivity.this)) {
			SvoToast.showHint(MyExchangeListActivity.this, "网络不可用", 5);
			return;
		}

		final String memberID = PreferenceUtil.getString(MyExchangeListActivity.this, "user_memberid");
		final String returl = "http://www.appserver.example/app/user_getEBook.action?memberID=" + memberID + "&ggkCode="+ggkCode;
		
		URI uri = null;
		// 对URL中的参数进行编码
		URL u;
		try {
			u = new URL(returl);
			// The multi-argument URI constructor quotes characters that are illegal in the path
			// and query, for example turning a space in the card code into %20.
			uri = new URI(u.getProtocol(), u.getHost(), u.getPath(), u.getQuery(), null);
		} catch (Exception e1) {}

		HttpUtil.get(uri.toString(), null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(MyExchangeListActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("正在验证...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					String err_msg = response.get("err_msg").toString();
					if("success".equals(err_msg)){		//验证成功
						// The shelf is kept as one JSON string in preferences. Unreadable or
						// missing JSON becomes an empty list, and saving that list later replaces
						// whatever was stored before.
						String json = PreferenceUtil.getString(MyExchangeListActivity.this, Constant.BOOKSHELF_KEY);
						List<BookShelfVo> bookList=null;
						try {
							bookList = BookShelfManager.jsonToBookList(json);
						} catch (Exception e) {
							bookList = new ArrayList<BookShelfVo>();
						}
						if(bookList==null){
							bookList = new ArrayList<BookShelfVo>();
						}
						
						JSONObject data = response.getJSONObject("data");		//书籍信息			
						// This becomes "1" when any attachment of sort type "2" is not an .epub
						// file, and is passed on to the result screen.
						String audioId="0";
						List<Map<String, Object>> affixList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("affixList").toString());
						for (Map<String, Object> map : affixList) {
							Object affixSortType = map.get("affixSortType");
							if("2".equals(affixSortType)){	//电子课本附件分类为课本课件
								Object affixType = map.get("affixType");
								if(".epub".equals(affixType)){
									//将电子课本加入书架
									String filePath =  "http://www.appserver.example/upload/book/" +  (String)map.get("affixID")+ (String)map.get("affixType");
									// Attachment e-books are stored with isTryRead "4", while the
									// main book below uses "0"; both use type "f".
									String isTryRead="4";
									String type="f";
									BookShelfVo eBook = new BookShelfVo();
									eBook.setId((String)map.get("affixID"));
									eBook.setName((String)map.get("affixName"));
									eBook.setImgurl(data.getString("coverImgPath"));
									eBook.setFilePath(filePath);
									eBook.setIsTryRead(isTryRead);														
									eBook.setType(type);
									BookShelfManager.addBookToShelf(bookList,eBook);
								}else{
									audioId="1";
								}
							}
						}
						
						//将 书籍 加入书架
						if(data!=null&&data.getString("bookID")!=null){
							String isTryRead="0";
							String type="f";
							BookShelfVo book = new BookShelfVo();
							book.setId(data.getString("bookID"));
							book.setName(data.getString("bookName"));
							book.setImgurl(data.getString("coverImgPath"));
							book.setIsTryRead(isTryRead);													
							book.setType(type);
							
							// The result screen is started before the shelf is saved; both happen
							// in this same callback.
							showExchangeRes(book.getId(),audioId);
							BookShelfManager.addBookToShelf(bookList,book);//将此书此入书架
							
							//保存书架数据 
							json =BookShelfManager.bookListToJson(bookList);	
							
							PreferenceUtil.putString(MyExchangeListActivity.this, Constant.BOOKSHELF_KEY, json);
							// This posts a plain string event so that subscribers reload the
							// bookshelf.
							EventBus.getDefault().post("bookshelf_reload");	//书架重新加载
						}
					} else {
						// Any err_msg other than "success" is shown as a wrong scratch-card code.
						SvoToast.showHint(MyExchangeListActivity.this, "刮刮卡输入错误，请重试", 5);
					}
				} catch (Exception e) {
					e.printStackTrace();
					SvoToast.showHint(MyExchangeListActivity.this, "兑换电子书失败，请稍后重试", 5);
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				SvoToast.showHint(MyExchangeListActivity.this, "兑换电子书失败，请稍后重试", 5);
			}
		});
	}
	
	/**
	 * 兑换结果
	 * - 兑换电子书成功、此电子书具有音频材料下载
	 * - 兑换电子书成功、此电子书不具有音频材料下载 
	 */
	private void showExchangeRes(String eBookId,String hasTraining){
		// hasTraining is "1" when extra non-epub material exists and "0" otherwise, and is passed
		// on as "hasOther".
		Intent intent=new Intent();
		intent.putExtra("bookId", eBookId);	//电子书ID
		intent.putExtra("hasOther", hasTraining);	//电子书配套文件
		intent.setClass(MyExchangeListActivity.this, ExchangeSuccessActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);	
	}

}

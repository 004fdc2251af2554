/*
 * Shows what a scratch-card style code (ggkCode) unlocks for a book and lets the user redeem it.
 * bookID and ggkCode arrive in the intent, and loadList fetches the books, lessons and tools for
 * that code into three grids. Tapping a grid item goes through openTo to the matching detail
 * screen. The confirm button runs submitTc1, which redeems the e-book on the server, merges the
 * new items into the bookshelf JSON kept in preferences, posts "bookshelf_reload" on EventBus and
 * hands over to ExchangeSuitSuccessActivity. viewFile and the EasyPermissions callbacks gate file
 * opening on write-storage permission.
 */
package com.gardefen.shop.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.gardefen.onekeyshare.OnekeyShare;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.BookListAdapter;
import com.gardefen.shop.adapter.LessonListAdapter;
import com.gardefen.shop.adapter.ToolsListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.download.DownFileService;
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

import pub.devrel.easypermissions.EasyPermissions;

public class ExchangeSuitActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
	private ExtendGridView booksGridView;
	private ExtendGridView lessonsGridView;
	private ExtendGridView toolsGridView;
	/**
	 * The three lists are shared by reference with their adapters, and loadList clears and refills
	 * them in place, so reassigning these fields would leave the grids showing stale lists.
	 */
	private List<Map<String, Object>> bookList = new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> lessonList = new ArrayList<Map<String,Object>>();
	private List<Map<String, Object>> toolList = new ArrayList<Map<String,Object>>();
	private BookListAdapter bookListAdapter;
	private LessonListAdapter lessonListAdapter;
	private ToolsListAdapter toolListAdapter;
	/**
	 * Read from the intent in onCreate; sent with both server requests and forwarded to the
	 * success screen and share link.
	 */
	private String ggkCode;
	private String bookID;
	/**
	 * The "book" extra as a map; only the share dialog in showExchangeSuccess reads its bookID,
	 * bookName and coverImgPath keys.
	 */
	private HashMap<String, Object> pbook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_suit);
		
		LinearLayout backBtn = (LinearLayout) this.findViewById(R.id.LinearLayout_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ExchangeSuitActivity.this.finish();

				// Back uses the reverse of the slide pair used when opening screens, so the page
				// appears to slide back out to the right.
				ExchangeSuitActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		Button btn1 = this.findViewById(R.id.btnConfirm1);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				submitTc1();
			}
		});
		
		booksGridView = this.findViewById(R.id.bookListGridView);
		bookListAdapter = new BookListAdapter(this, bookList);
		booksGridView.setAdapter(bookListAdapter);
		booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterParent, View view,int position, long id) {
				Map<String, Object> data = bookList.get(position);
				// Items flagged ifSuit "1" are opened as a suit detail; any other value, including
				// a missing flag, opens the plain book detail.
				if("1".equals(data.get("ifSuit"))) {
					openTo("suitbook", (String)data.get("bookID"));
				} else {
					openTo("book", (String)data.get("bookID"));
				}
			}
		});
		
		lessonsGridView = this.findViewById(R.id.lessonListGridView);
		lessonListAdapter = new LessonListAdapter(this, lessonList);
		lessonsGridView.setAdapter(lessonListAdapter);
		lessonsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterParent, View view,int position, long id) {
				Map<String, Object> data = lessonList.get(position);
				// The lesson's own "type" value picks the screen, so only "article", "audio" or
				// "video" lead anywhere; any other type makes openTo do nothing.
				openTo((String)data.get("type"), (String)data.get("videoId"));
			}
		});
		
		toolsGridView = this.findViewById(R.id.toolListGridView);
		toolListAdapter = new ToolsListAdapter(this, toolList);
		// Hands the adapter this activity as its container.
		toolListAdapter.setContainer(this);
		toolsGridView.setAdapter(toolListAdapter);
		toolsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterParent, View view,int position, long id) {
				Map<String, Object> data = toolList.get(position);
				openTo("tool", (String)data.get("affixID"));
			}
		});
		
		ggkCode = this.getIntent().getStringExtra("ggkCode");
		bookID = this.getIntent().getStringExtra("bookID");
		pbook = (HashMap<String, Object>) this.getIntent().getExtras().get("book");
		
		// Listeners and adapters are all in place before the request starts, so the response can
		// fill the grids as soon as it arrives.
		loadList();
	}
	
	/**
	 * Requests the exchange lists with memberID from preferences plus ggkCode and bookID,
	 * concatenated straight into the query string. Without a network it only shows a toast, and
	 * the grids stay empty.
	 */
	private void loadList() {
		if(!NetStateUtil.isNetworkAvailable(ExchangeSuitActivity.this)) {
			Toast.makeText(ExchangeSuitActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		HttpUtil.get("http://www.readerapp.example/app/user_getExchangeListByCode.action?memberID=" + PreferenceUtil.getString(this, "user_memberid") + "&ggkCode=" + ggkCode + "&bookID="+bookID, null,
			new JsonHttpResponseHandler() {
			    // Each request builds its own handler, so each one has its own loading dialog,
			    // shown on start and dismissed on success or failure.
			    private LoadDialog loadDialog = new LoadDialog(ExchangeSuitActivity.this);
				public void onStart() {
					super.onStart();
					loadDialog.show("加载中...");
					loadDialog.setCanceledOnTouchOutside(false);
				}
				@Override
				public void onSuccess(JSONObject response) {
					super.onSuccess(response);
					
					if (loadDialog != null) {
						loadDialog.dismiss();
					}
					
					try {
						bookList.clear();
						// A list counts as absent both when the value is Java null and when it is
						// JSON null, whose toString is "null"; for example "bookList": null leaves
						// bookList empty after the clear above.
						if(response.get("bookList")!=null && !"null".equals(response.get("bookList").toString())){
							// flexjson turns the JSON array text into a list of plain maps, which
							// the adapters and click handlers then read by key.
							List<Map<String, Object>> list = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("bookList").toString());
							bookList.addAll(list);
						}
						bookListAdapter.notifyDataSetChanged();
						lessonList.clear();
						if(response.get("lessonList")!=null && !"null".equals(response.get("lessonList").toString())){
							List<Map<String, Object>> list = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("lessonList").toString());
							lessonList.addAll(list);
						}
						lessonListAdapter.notifyDataSetChanged();
						toolList.clear();
						if(response.get("toolList")!=null && !"null".equals(response.get("toolList").toString())){
							List<Map<String, Object>> list = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("toolList").toString());
							toolList.addAll(list);
						}
						toolListAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}

			@Override
			public void onFailure(Throwable throwable, String s) {
				// On failure only the dialog is closed; the lists keep whatever they held before.
				super.onFailure(throwable, s);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * 按类型打开对应详情页
	 * @param type
	 * @param id
	 */
	private void openTo(String type, String id) {
		// Maps a content type to its detail activity. "book" and "suitbook" pass the id under
		// "bookId", and the other types pass it under "id". Any type not listed here is ignored
		// without a message.
		if("article".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, ArticleReadActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if("book".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if("suitbook".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookSuitDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if("audio".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, LessonAudioViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if("video".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, LessonViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if("tool".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, ToolViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}
	}
	
	/**
	 * Redeems the code for the e-book. On "success" it rebuilds the local bookshelf and leaves
	 * this screen; "repeat" and any other err_msg only show a hint.
	 */
	private void submitTc1() {
		if(!NetStateUtil.isNetworkAvailable(ExchangeSuitActivity.this)) {
			SvoToast.showHint(ExchangeSuitActivity.this, "网络不可用", 5);
			return;
		}
		
		String link = "http://www.readerapp.example/app/user_getEBook.action?memberID=" + PreferenceUtil.getString(this, "user_memberid") + "&ggkCode=" + ggkCode;
		URI uri = null;
		try {
		    URL url = new URL(link);
		    // The multi-argument URI constructor quotes characters that are not legal in a URI,
		    // such as spaces in the stored member id, before the string reaches HttpUtil.
		    uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), null);
		    } catch (Exception ex) {
		}
		HttpUtil.get(uri.toString(), null, new JsonHttpResponseHandler() {
		    private LoadDialog loadDialog = new LoadDialog(ExchangeSuitActivity.this);

			public void onStart() {
				super.onStart();
				loadDialog.show("处理中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);

				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					if ("success".equals(response.get("err_msg"))) {
						// The shelf is stored as JSON under BOOKSHELF_KEY. A parse exception or a
						// null result both fall back to an empty list, so the redeemed items are
						// still added.
						String bookShelfStr = PreferenceUtil.getString(ExchangeSuitActivity.this, Constant.BOOKSHELF_KEY);
						List<BookShelfVo> bookList = null;
						try {
							bookList = BookShelfManager.jsonToBookList(bookShelfStr);
						} catch (Exception e) {
							bookList = new ArrayList<BookShelfVo>();
						}
						if (bookList == null) {
							bookList = new ArrayList<BookShelfVo>();
						}

						JSONObject data = response.getJSONObject("data");
						// Only attachments with affixSortType "9" are looked at. Those of type
						// ".epub" become shelf entries; any other type in that group sets hasOther
						// to "1", which the success screen uses to offer the email exchange
						// dialog.
						List<Map<String, Object>> list = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("affixList").toString());
						String hasOther = "0";
						for (Iterator iter = list.iterator(); iter.hasNext();) {
							Map<String, Object> affix = (Map<String, Object>)iter.next();
							if("9".equals(affix.get("affixSortType"))){
								if(".epub".equals(affix.get("affixType"))){
									//电子书附件加入书架
									String link = "http://www.readerapp.example/upload/book/" + (String)affix.get("affixID") + (String)affix.get("affixType");
									BookShelfVo bkimg = new BookShelfVo();
									bkimg.setId((String)affix.get("affixID"));
									bkimg.setName((String)affix.get("affixName"));
									bkimg.setImgurl(data.getString("coverImgPath"));
									bkimg.setFilePath(link);
									bkimg.setIsTryRead("4");
									bkimg.setType("f");
									BookShelfManager.addBookToShelf(bookList, bkimg);
								} else {
									hasOther = "1";
								}
							}
						}
						//加入到书架
						if(data!=null && data.getString("bookID")!=null){
							BookShelfVo bkimg = new BookShelfVo();
							bkimg.setId(data.getString("bookID"));
							bkimg.setName(data.getString("bookName"));
							bkimg.setImgurl(data.getString("coverImgPath"));
							bkimg.setIsTryRead("0");
							bkimg.setType("f");
							bkimg.setGgkCode(ggkCode);
							BookShelfManager.addBookToShelf(bookList, bkimg);
							// 保存到缓存
							PreferenceUtil.putString(ExchangeSuitActivity.this, Constant.BOOKSHELF_KEY, BookShelfManager.bookListToJson(bookList));
							EventBus.getDefault().post("bookshelf_reload");
							showExchangeRes(bkimg.getId(), bkimg, hasOther);
						}
					} else if ("repeat".equals(response.get("err_msg"))){
						SvoToast.showHint(ExchangeSuitActivity.this, "您已经兑换过了", 5);
					} else {
						SvoToast.showHint(ExchangeSuitActivity.this, "兑换电子书失败", 5);
					}
				} catch (Exception e) {
					SvoToast.showHint(ExchangeSuitActivity.this, "兑换电子书失败，请稍后重试", 5);
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, String s) {
				super.onFailure(throwable, s);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Closes this screen and opens the success screen with bookId, ggkCode, hasOther and the shelf
	 * entry. BookShelfVo goes in as a Serializable extra, and ExchangeSuitSuccessActivity casts it
	 * back.
	 */
	private void showExchangeRes(String bookId, BookShelfVo book, String hasOther) {
		ExchangeSuitActivity.this.finish();
		Intent intent = new Intent();
		intent.putExtra("bookID", bookId);
		intent.putExtra("ggkCode", ggkCode);
		intent.putExtra("hasOther", hasOther);
		Bundle bundle = new Bundle();
		bundle.putSerializable("book", book);
		intent.putExtras(bundle);
		intent.setClass(ExchangeSuitActivity.this, ExchangeSuitSuccessActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
	}
	
	/**
	 * Builds the share prompt. The positive button shares a link made from pbook's bookID and
	 * ggkCode through OnekeyShare. The negative button returns to MainActivity with index "1", and
	 * CLEAR_TOP removes the screens above an existing MainActivity.
	 */
	private void showExchangeSuccess() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setType("info")
			.setTitle("提示信息")
			.setMessage("--分享给团队，认同带来行动……\r\n--分享给客户，理解带来信任……\r\n--分享给好友，好内容一起看……")
			.setMessageInfo("兑换成功，已放入我的书架")
			.setMessageTitle("分享兑换码")
			.setMessageCenter(true)
			.setPositiveButton("立刻分享", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String bookshareUrl = "http://www.readerapp.example/wap/bookWapAction_sharecode.action?bookID=" + pbook.get("bookID") + "&ggkCode=" + ggkCode;
					// 分享
					OnekeyShare oks = new OnekeyShare();
					// 关闭sso授权
					oks.disableSSOWhenAuthorize();
					// 分享标题
					oks.setTitle((String)pbook.get("bookName"));
					// 分享地址
					oks.setTitleUrl(bookshareUrl);
					// 描述
					oks.setText("您的好友赠送您一本电子书，请收取礼物。");
					// 缩略图地址
					oks.setImageUrl("http://www.readerapp.example"+pbook.get("coverImgPath"));
					// 分享链接
					oks.setUrl(bookshareUrl);
					// 启动分享页面
					oks.show(ExchangeSuitActivity.this);

					dialog.dismiss();
				}
			});
		builder.setNegativeButton("残忍拒绝", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(ExchangeSuitActivity.this, MainActivity.class);
				intent.putExtra("index", "1");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
            }
        });
		builder.create().show();
	}
	
	/**
	 * Passed to EasyPermissions with the request; the grant and deny callbacks below do not check
	 * it.
	 */
	private static final int RC_STORAGE_PERM = 123;
	/**
	 * 打开文件
	 */
	public void viewFile(String link, String title) {
		if (hasStoragePermission()) {
			DownFileService downService = new DownFileService(this);
			downService.preOpenFile(link, title);
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask), RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}
	
	private boolean hasStoragePermission() {
		return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding the result lets EasyPermissions decide between onPermissionsGranted and
		// onPermissionsDenied for this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// An ordinary denial is silent; only a permanent denial, where the system will no longer
		// ask, leads the user to the settings prompt.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			showPermissionConfirmDlg();
		}
	}
	
	private void showPermissionConfirmDlg() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setType("info").setTitle("提示信息")
				.setMessage(getString(R.string.rationale_ask_again))
				.setPositiveButton("取消", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("确认", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// A "package" URI for this app makes the settings action open this app's own
				// details page, where the permission can be turned on.
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		});
		builder.create().show();
	}
	
}

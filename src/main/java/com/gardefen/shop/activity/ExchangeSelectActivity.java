/*
 * Lets the user pick one or two items (books, lessons, tools) offered for an exchange code and a
 * book, then submits the choice. onCreate wires three grids, passing the same checkedMap to each
 * adapter, reads ggkCode, bookID and the book from the launching intent, then calls loadList to
 * fill the grids from the server. Tapping a grid item opens its detail screen through openTo,
 * while submitTc2 reads checkedMap, posts the chosen ids by category and, on success, updates the
 * stored bookshelf, posts EventBus reload strings and moves to the success screen. viewFile and
 * the EasyPermissions callbacks handle the write-storage permission needed before a file is
 * opened.
 */
package com.gardefen.shop.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gardefen.onekeyshare.OnekeyShare;
import com.gardefen.platform.utils.HttpUtil;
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
import com.loopj.android.http.RequestParams;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 套餐选择 activity
 *
 */
public class ExchangeSelectActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks{

	/**
	 * Request code passed to EasyPermissions when asking for write-storage permission in viewFile.
	 */
	private static final int RC_STORAGE_PERM = 123;

	private LinearLayout linear_book,  linear_lesson, linear_tool, linear_article;
	private LinearLayout more_book, more_lesson,  more_tool;

	/**
	 * loadList clears and refills these same list objects rather than replacing them, then
	 * notifies the adapters that were built with them. Each row is a map deserialized from the
	 * server's JSON.
	 */
	private List<Map<String, Object>> bookList2 = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> lessonList2 = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> toolList2 = new ArrayList<Map<String, Object>>();

	private ExtendGridView booksGridView2, lessonsGridView2, toolsGridView2;
	private BookListAdapter bookListAdapter2;
	private LessonListAdapter lessonListAdapter2;
	private ToolsListAdapter toolListAdapter2;

	/**
	 * Read from the launching intent in onCreate. They are sent with both server requests and
	 * forwarded to the next screens.
	 */
	private String ggkCode, bookID;
	private BookShelfVo pbook;
	/**
	 * Key is an item id. submitTc2 reads the value as its category: "1" book, "2" lesson, "3"
	 * tool. Being a HashMap makes it Serializable, so it can go into a Bundle for the "more"
	 * screen.
	 */
	private HashMap<String, Object> checkedMap = new HashMap<String, Object>();
	/**
	 * Fields rather than locals because the POST success callback reads them after submitTc2 has
	 * returned.
	 */
	private String bookids, lessonids, toolids;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_select);
		
		((LinearLayout) findViewById(R.id.LinearLayout_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExchangeSelectActivity.this.finish();
				// 左右切换效果代码
				ExchangeSelectActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});

		((LinearLayout) findViewById(R.id.more_select)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes this screen and opens the "more" selection screen, passing bookID,
				// ggkCode, the current checkedMap and the book. The current selections therefore
				// travel with the intent.
				finish();
				Intent intent__ = new Intent();
				intent__.putExtra("bookID", bookID);
				intent__.putExtra("ggkCode", ggkCode);
				Bundle bundle__ = new Bundle();
				bundle__.putSerializable("checkedMap", checkedMap);
				bundle__.putSerializable("book", pbook);
				intent__.putExtras(bundle__);
				intent__.setClass(ExchangeSelectActivity.this, ExchangeSelectMoreActivity.class);
				startActivity(intent__);
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});

		((Button) findViewById(R.id.btnConfirm2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitTc2();
			}
		});

		booksGridView2 = (ExtendGridView) findViewById(R.id.bookListGridView2);
		bookListAdapter2 = new BookListAdapter(this, bookList2);
		bookListAdapter2.setCheckedMap(checkedMap);
		booksGridView2.setAdapter(bookListAdapter2);
		booksGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// ifSuit equal to "1" opens the suit-book detail. Any other value, including a
				// missing key, opens the plain book detail.
				Map<String, Object> map = bookList2.get(arg2);
				if("1".equals(map.get("ifSuit"))) {
					openTo("suitbook", (String) map.get("bookID"));
				} else {
					openTo("book", (String) map.get("bookID"));
				}
			}
		});

		lessonsGridView2 = (ExtendGridView) findViewById(R.id.lessonListGridView2);
		lessonListAdapter2 = new LessonListAdapter(this, lessonList2);
		lessonListAdapter2.setCheckedMap(checkedMap);
		lessonsGridView2.setAdapter(lessonListAdapter2);
		lessonsGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Map<String, Object> map = lessonList2.get(arg2);
				// The row's own "type" picks the screen. openTo only maps "audio" and "video" to
				// lesson screens; any other value matches no branch and nothing opens.
				openTo((String) map.get("type"), (String) map.get("videoId"));
			}
		});

		toolsGridView2 = (ExtendGridView) findViewById(R.id.toolListGridView2);
		toolListAdapter2 = new ToolsListAdapter(this, toolList2);
		toolListAdapter2.setContainer(this);
		toolListAdapter2.setCheckedMap(checkedMap);
		toolsGridView2.setAdapter(toolListAdapter2);
		toolsGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Map<String, Object> map = toolList2.get(arg2);
				openTo("tool", (String) map.get("affixID"));
			}
		});
		
		// Must run before loadList, which builds its URL from ggkCode and bookID. The launching
		// intent has to carry extras, since getExtras() is dereferenced directly.
		ggkCode = getIntent().getStringExtra("ggkCode");
		bookID = getIntent().getStringExtra("bookID");
		pbook = (BookShelfVo) getIntent().getExtras().get("book");
		loadList();
	}
	
	/**
	 * 加载列表
	 */
	private void loadList() {
		/**
		 * 检查网络
		 */
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// Builds the query string by concatenation, with the member id taken from preferences.
		String path = "https://www.ebookstore.example/app/user_getExchangeListByCode.action?memberID=" + PreferenceUtil.getString(this, "user_memberid") + "&ggkCode=" + ggkCode + "&bookID=" + bookID;
		HttpUtil.get(path, null, new JsonHttpResponseHandler() {
			
			// A new dialog per request: shown in onStart and dismissed in both onSuccess and
			// onFailure, so it never outlives the request.
			private LoadDialog loadDialog = new LoadDialog(ExchangeSelectActivity.this);
			
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			
			@Override
			public void onSuccess(JSONObject json) {
				super.onSuccess(json);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					bookList2.clear();
					// Each list is cleared first. If its value is JSON null (toString gives
					// "null"), the grid ends up empty. If the key is missing, json.get throws, so
					// this and any later lists are not refilled, and the catch only logs it.
					if (json.get("bookList2") != null && !"null".equals(json.get("bookList2").toString())) {
						List<Map<String,Object>> listtemp = (List<Map<String,Object>>) new JSONDeserializer<List<Map<String,Object>>>().deserialize(json.get("bookList2").toString());
						bookList2.addAll(listtemp);
					}
					bookListAdapter2.notifyDataSetChanged();
					
					lessonList2.clear();
					if (json.get("lessonList2") != null && !"null".equals(json.get("lessonList2").toString())) {
						List<Map<String,Object>> listtemp = (List<Map<String,Object>>) new JSONDeserializer<List<Map<String,Object>>>().deserialize(json.get("lessonList2").toString());
						lessonList2.addAll(listtemp);
					}
					lessonListAdapter2.notifyDataSetChanged();
					
					toolList2.clear();
					if (json.get("toolList2") != null && !"null".equals(json.get("toolList2").toString())) {
						List<Map<String,Object>> listtemp = (List<Map<String,Object>>) new JSONDeserializer<List<Map<String,Object>>>().deserialize(json.get("toolList2").toString());
						toolList2.addAll(listtemp);
					}
					toolListAdapter2.notifyDataSetChanged();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				if (loadDialog != null) {loadDialog.dismiss();}
			}
		});
	}
	
	/**
	 * 按类型打开对应的页面
	 * @param section
	 * @param id
	 */
	private void openTo(String section, String id) {
		
		// Dispatches on section. The book and suit-book screens take the id as "bookId"; article,
		// audio, video and tool take it as "id". An unknown section starts nothing.
		if ("article".equals(section)) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, ArticleReadActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if ("book".equals(section)) {
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if ("suitbook".equals(section)) {
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookSuitDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if ("audio".equals(section)) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, LessonAudioViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if ("video".equals(section)) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, LessonViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if ("tool".equals(section)) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, ToolViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}
	}

	/**
	 * 提交套餐2的兑换选择
	 */
	private void submitTc2() {
		
		// The selection must hold 1 or 2 entries. For example, three checked items give a toast
		// and no request is sent.
		if (checkedMap.size() < 1) {
			Toast.makeText(this, "请选择学习产品", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (checkedMap.size() > 2) {
			Toast.makeText(this, "最多选择两种学习产品", Toast.LENGTH_LONG).show();
			return;
		}
		/**
		 * 检查网络
		 */
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		bookids = "";
		lessonids = "";
		toolids = "";
		// Groups checked keys into comma lists by their category value. Example:
		// {"b1":"1","b7":"1","t3":"3"} gives bookids ",b1,b7" → "b1,b7", toolids "t3" and
		// lessonids "". The order follows HashMap iteration, not the order of selection. Values
		// other than "1", "2" or "3" are skipped but still count toward the size check above.
		for (String key : checkedMap.keySet()) {
			if ("1".equals(checkedMap.get(key))) {
				bookids += "," + key;
			} else if ("2".equals(checkedMap.get(key))) {
				lessonids += "," + key;
			} else if ("3".equals(checkedMap.get(key))) {
				toolids += "," + key;
			}
		}
		// Each id was appended with a leading comma, so the first character is dropped once the
		// list is non-empty. Empty lists are sent as "".
		if (bookids.length() > 0) {
			bookids = bookids.substring(1);
		}
		if (lessonids.length() > 0) {
			lessonids = lessonids.substring(1);
		}
		if (toolids.length() > 0) {
			toolids = toolids.substring(1);
		}
		
		String memberId = PreferenceUtil.getString(this, "user_memberid");
		RequestParams params = new RequestParams();
		params.put("memberID", memberId);
		params.put("ggkCode", ggkCode);
		params.put("bookID", bookID);
		// A fixed source value and the token from Constant go with every exchange request.
		params.put("source", "2");
		params.put("token", Constant.TOKEN);
		params.put("bookids", bookids);
		params.put("lessonids", lessonids);
		params.put("toolids", toolids);
		String path = "https://www.ebookstore.example/app/user_exchangeOptional.action";
		
		HttpUtil.post(path, params, new JsonHttpResponseHandler() {
			
			private LoadDialog loadDialog = new LoadDialog(ExchangeSelectActivity.this);
			
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("处理中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			
			@Override
			public void onSuccess(JSONObject json) {
				super.onSuccess(json);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					// Only "success" and "repeat" are handled. Any other err_msg just closes the
					// loading dialog. An exception while handling the response shows the failure
					// toast.
					if ("success".equals(json.get("err_msg"))) {
						if (bookids.length() > 0) {
							// Only books are written to the local shelf. The stored shelf JSON is
							// parsed, and an empty list is used if parsing throws or returns null,
							// so the save below always has a list.
							String strBooks = PreferenceUtil.getString(ExchangeSelectActivity.this, Constant.BOOKSHELF_KEY);
							List<BookShelfVo> listBook;
							try {
								listBook = (List<BookShelfVo>) BookShelfManager.jsonToBookList(strBooks);
							} catch (Exception e) {
								listBook = new ArrayList<BookShelfVo>();
							}
							if (listBook == null) {
								listBook = new ArrayList<BookShelfVo>();
							}
							for (Iterator<Map<String, Object>> iter = bookList2.iterator(); iter.hasNext();) {
								Map<String, Object> map = iter.next();
								// Matches each loaded book row against checkedMap by bookID. Each
								// match becomes a shelf entry marked as not a trial read, with
								// type "f" and this ggkCode, and is added through addBookToShelf.
								if (checkedMap.containsKey(map.get("bookID"))) {
									BookShelfVo shelfBook = new BookShelfVo();
									shelfBook.setId((String) map.get("bookID"));
									shelfBook.setName((String) map.get("bookName"));
									shelfBook.setImgurl((String) map.get("coverImgPath"));
									shelfBook.setIsTryRead("0");
									shelfBook.setType("f");
									shelfBook.setGgkCode(ggkCode);
									BookShelfManager.addBookToShelf(listBook, shelfBook);
								}
							}
							// The updated shelf is saved before "bookshelf_reload" is posted, so
							// listeners reloading on that event read the new list.
							PreferenceUtil.putString(ExchangeSelectActivity.this, Constant.BOOKSHELF_KEY, BookShelfManager.bookListToJson(listBook));
							EventBus.getDefault().post("bookshelf_reload");
						}
						// Lessons and tools are not stored here. The matching reload string is
						// posted only if that category had a selection.
						if (lessonids.length() > 0) {
							EventBus.getDefault().post("bookshelf_mylesson_reload");
						}
						if (toolids.length() > 0) {
							EventBus.getDefault().post("bookshelf_mytool_reload");
						}
						
						showExchangeRes(bookID, ggkCode);

					} else if ("repeat".equals(json.get("err_msg"))) {
						Toast.makeText(ExchangeSelectActivity.this, "您已经兑换过了", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(ExchangeSelectActivity.this, "兑换失败", Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				if (loadDialog != null) {loadDialog.dismiss();}
			}
		});

	}
	/**
	 * Closes this screen and opens the success screen with bookID, ggkCode and the book.
	 * checkedMap is not forwarded.
	 */
	private void showExchangeRes(String bookID, String ggkCode) {
		finish();
		Intent intent = new Intent();
		intent.putExtra("bookID", bookID);
		intent.putExtra("ggkCode", ggkCode);
		Bundle bundle__ = new Bundle();
		bundle__.putSerializable("book", pbook);
		intent.putExtras(bundle__);
		intent.setClass(this, ExchangeSelectSuccessActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
	}
	/**
	 * 显示操作成功的分享对话框
	 */
	private void showExchangeSuccess() {
		
		// Builds a share prompt from pbook and ggkCode. "立刻分享" opens the one-key share panel with
		// a link built from the book id and code, plus the book's name and cover. "残忍拒绝" returns
		// to MainActivity with index "1" using FLAG_ACTIVITY_CLEAR_TOP.
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder.setType("info")
        .setTitle("提示信息")
        .setMessage("--分享给团队，认同带来行动……" + "\r\n" + "--分享给客户，理解带来信任……" + "\r\n" +
        		"--分享给好友，好内容一起看……")
        .setMessageInfo("兑换成功，已放入我的书架")
        .setMessageTitle("分享兑换码")
        .setMessageCenter(true)
		.setPositiveButton("立刻分享", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			String bookNone = "http://www.ebookstore.example/wap/bookWapAction_sharecode.action?bookID=" + pbook.getId() + "&ggkCode=" + ggkCode;

			OnekeyShare oks = new OnekeyShare();
			//关闭sso授权
			oks.disableSSOWhenAuthorize();
			
			// title标题
			oks.setTitle(pbook.getName());
			// titleUrl跳转链接
			oks.setTitleUrl(bookNone);
			// text是分享文本
			oks.setText("您的好友赠送您一本电子书，请收取礼物。");
			// imageUrl是图片路径
			oks.setImageUrl("http://www.ebookstore.example" + pbook.getImgurl());
			// url分享链接
			oks.setUrl(bookNone);
			oks.show(ExchangeSelectActivity.this);
			
			dialog.dismiss();
		}
		});

		customBuilder.setNegativeButton("残忍拒绝", 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent__ = new Intent(ExchangeSelectActivity.this, MainActivity.class);
				intent__.putExtra("index", "1");
				intent__.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent__);
			}
		});

		Dialog dialog = customBuilder.create();
		dialog.show();

	}

	/**
	 * With write-storage permission, hands the url and suffix to DownFileService.preOpenFile.
	 * Otherwise it only requests the permission. A later grant just shows a toast, so viewFile has
	 * to be called again to open the file.
	 */
	public void viewFile(String fileUrl, String suffix) {

		if (hasStoragePermission()) {

			DownFileService down = new DownFileService(this);
			down.preOpenFile(fileUrl, suffix);

		} else {// 申请权限
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask),
                    RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

	}

	private boolean hasStoragePermission() {
		return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the system result to EasyPermissions, which calls onPermissionsGranted or
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, ExchangeSelectActivity.this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// A plain denial does nothing. Only a permanent denial, where the system will no longer
		// ask, shows the dialog pointing to settings.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

			showPermissionConfirmDlg();

		}
	}

	/**
	 * The positive button is labelled "取消" and only dismisses. The negative button "确认" opens this
	 * app's system details page through APPLICATION_DETAILS_SETTINGS with a package URI, where the
	 * permission can be granted by hand.
	 */
	private void showPermissionConfirmDlg(){

		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setType("info")
				.setTitle("提示信息")
				.setMessage(getString(R.string.rationale_ask_again))
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						Intent intent = new Intent();
						intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(intent);


					}
				});
		Dialog dialog = builder.create();
		dialog.show();
	}


}

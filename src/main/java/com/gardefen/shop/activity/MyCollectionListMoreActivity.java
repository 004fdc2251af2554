/*
 * Shows one member's collected items of a single kind, chosen by the "collectType" intent extra (1
 * to 5), as a paged pull-to-refresh list. The kind picks both the row adapter and the detail
 * screen that a tapped row opens. loadDataList requests one page at a time using currentPage and
 * perPage, writes the rows into dataList (which the adapter reads), and updates the paging state.
 * The pull gestures and the short-page check drive that paging state. viewFile opens a file
 * through DownFileService once write-storage permission is held, and otherwise asks for it through
 * EasyPermissions, whose callbacks can lead the user to the app's system settings.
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
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.ArticleListAdapter;
import com.gardefen.shop.adapter.BookListAdapter;
import com.gardefen.shop.adapter.LessonListAdapter;
import com.gardefen.shop.adapter.StudyForumCollectionListAdapter;
import com.gardefen.shop.adapter.ToolsListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.download.DownFileService;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class MyCollectionListMoreActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
	private PullToRefreshListView listView;
	private BaseAdapter listAdapter;
	/**
	 * The adapter reads this same list, so it is only ever cleared or appended to, never
	 * reassigned, and notifyDataSetChanged must follow each change.
	 */
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	/**
	 * This is the page the next request asks for; it advances only after a full page arrives.
	 */
	private int currentPage = 1;
	private int perPage = 10;
	/**
	 * A value of -1 means more pages may follow; any other value is the last page already loaded.
	 */
	private int pageCount = 1;
	private int collectType = 1;
	
	private static final int RC_STORAGE_PERM = 123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_mycollectionlistmore);

		// The extra must be an integer string such as "3"; Integer.valueOf throws
		// NumberFormatException for null or non-numeric text.
		collectType = Integer.valueOf(getIntent().getStringExtra("collectType"));
		
		LinearLayout bookclass_banner_back = (LinearLayout) this.findViewById(R.id.LinearLayout_back);
		bookclass_banner_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});

		// 更多显示
		listView = (PullToRefreshListView) this.findViewById(R.id.searchmore_list);
		// 设置刷新监听事件
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			// 下拉刷新
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Going back to page 1 makes onSuccess clear dataList before adding, so the
				// refresh replaces the list instead of duplicating it.
				currentPage = 1;
				loadDataList();
			}

			// 上拉加载
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: after a full page of 10 rows pageCount is -1, so the next page loads;
				// after page 3 returns 4 rows, pageCount and currentPage are both 3, so this
				// branch stops paging.
				if (currentPage >= pageCount && pageCount != -1) {
					listView.setIsComplete(true);
					listView.onRefreshComplete();

				} else {
					loadDataList();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = dataList.get(position);
				if (collectType==1) {
					openTo("article", (String) map.get("articleID"));
				}else if (collectType==2) {
					 
					// A row whose "ifSuit" is "1" opens the suit-book screen; any other value
					// opens the plain book screen.
					if("1".equals((String) map.get("ifSuit"))){
						openTo("suitbook", (String) map.get("bookID"));
					}else{
						openTo("book", (String) map.get("bookID"));
					}
					 
				}else if (collectType==3) {
					// Only "audio" and "video" match a branch in openTo; any other type makes the
					// tap do nothing.
					String type=(String) map.get("type");
					 
					openTo(type, (String) map.get("videoId"));
					 
				}else if (collectType==4) {
					openTo("tool", (String) map.get("affixID"));
				}else if (collectType==5) {
					// The id is turned into a string by concatenation because, unlike the other
					// keys, it is not cast to String and may arrive as a number.
					openTo("forum", ""+map.get("id"));
				}
				
			}
		});

		// Only types 1 to 5 get an adapter; any other value leaves listAdapter null.
		if (collectType == 1) {
			listAdapter = new ArticleListAdapter(MyCollectionListMoreActivity.this, dataList);
		} else if (collectType == 2) {
			listAdapter = new BookListAdapter(MyCollectionListMoreActivity.this, dataList);
		} else if (collectType == 3) {
			listAdapter = new LessonListAdapter(MyCollectionListMoreActivity.this, dataList);
		} else if (collectType == 4) {
			listAdapter = new ToolsListAdapter(MyCollectionListMoreActivity.this, dataList);
			((ToolsListAdapter)listAdapter).setContainer(this);
		} else if (collectType == 5) {
			listAdapter = new StudyForumCollectionListAdapter(MyCollectionListMoreActivity.this, dataList);
		}

		listView.setAdapter(listAdapter);
		loadDataList();
	}

	/**
	 * 加载我的收藏数据
	 */
	private void loadDataList() {
		// Ending the refresh here keeps the pull indicator from spinning; the paging state stays
		// unchanged, so a later pull retries the same page.
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(MyCollectionListMoreActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
			return;
		}

		final String memberID = PreferenceUtil.getString(MyCollectionListMoreActivity.this, "user_memberid");
		// The query values are joined in raw, without URL encoding.
		String returl = "http://www.appserver.example/app/user_queryMyCollectionMoreList.action?collectType=" + collectType + "&memberID=" + memberID+ "&pageCurrent=" + currentPage + "&size=" + perPage;

		HttpUtil.get(returl, null, new JsonHttpResponseHandler() {
			// Each request gets its own dialog, which is shown in onStart and dismissed on success
			// or failure.
			private LoadDialog loadDialog = new LoadDialog(MyCollectionListMoreActivity.this);

			@Override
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
					// The response must carry a "dataList" array; if it is missing or malformed,
					// the catch below handles it.
					List<Map<String, Object>> tempDataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("dataList").toString());
					if (currentPage == 1) {
						dataList.clear();
					}
					dataList.addAll(tempDataList);

					listAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();// 刷完成
					// Example: with perPage 10, a page of 7 rows marks the end. An exactly full
					// last page leads to one more request, which returns fewer rows and then marks
					// the end.
					if (tempDataList.size() < perPage) {// 已经到最后一页 
						pageCount = currentPage;
						listView.setIsComplete(true);

					} else {// 没有到最后一页
						listView.setIsComplete(false);
						pageCount = -1;
						++currentPage;
					} 
				} catch (Exception e) {
					// The paging state is left as it was, so the next pull asks for the same page
					// again.
					listView.onRefreshComplete();
					Toast.makeText(MyCollectionListMoreActivity.this, "数据加载失败", Toast.LENGTH_LONG).show();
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

	/**
	 * 打开相关页面
	 */
	private void openTo(String type, String id) {
		if ("article".equals(type) ) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, ArticleReadActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		} else if ("book".equals(type)) {
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("suitbook".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookSuitDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("audio".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, LessonAudioViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("video".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, LessonViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("tool".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, ToolViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("forum".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("subjectId", id);
			intent.setClass(this, StudyGroupViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}
	}
	
	/**
	 * When permission is missing, this only asks for it, and the file is not opened. After a grant
	 * the user has to request the file again, because onPermissionsGranted only shows a toast.
	 */
	public void viewFile(String filePath,
			String fileName) {
		if (hasStoragePermission()) {
			new DownFileService(
					MyCollectionListMoreActivity.this).preOpenFile(filePath,
					fileName);
		} else {
			EasyPermissions.requestPermissions(MyCollectionListMoreActivity.this, getString(R.string.rationale_ask),
					RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}
	
	private boolean hasStoragePermission() {
		return EasyPermissions.hasPermissions(MyCollectionListMoreActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions checks the results and calls onPermissionsGranted or
		// onPermissionsDenied.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,
				MyCollectionListMoreActivity.this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Toast.makeText(MyCollectionListMoreActivity.this, "授权成功", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// A plain denial does nothing; only a permanent one, where the system no longer prompts,
		// offers the route to settings.
		if (EasyPermissions.somePermissionPermanentlyDenied(MyCollectionListMoreActivity.this, perms)) {
			showPermissionConfirmDlg();
		}
	}
	
	private void showPermissionConfirmDlg() {

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		// The positive button, labelled cancel, only closes the dialog; the negative button,
		// labelled confirm, opens settings.
		CustomDialog.Builder builder = customBuilder.setType("info").setTitle("提示信息")
				.setMessage(getString(R.string.rationale_ask_again)).setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent();
				i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// The "package" URI points the settings screen at this app's own details page.
				i.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(i);
			}
		});

		builder.create().show();
	}
	
}

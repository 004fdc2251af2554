/*
 * Shows one of four kinds of the member's history records, chosen by the collectType intent extra,
 * in a pull-to-refresh list. Records are loaded page by page from the server, and tapping a row
 * opens the matching detail screen. onCreate parses the type, picks the adapter and the row action
 * for it, and starts the first load. loadDataList appends each page to the shared dataList and
 * updates currentPage and pageCount, which the pull-up handler checks. The tools adapter receives
 * this activity through setContainer, and viewFile, which needs write-storage permission, sends
 * permission results through EasyPermissions.
 */
package com.gardefen.shop.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

public class MyHistoryListMoreActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
	private PullToRefreshListView listView;
	private BaseAdapter listAdapter;
	/**
	 * Rows shared by the adapter and loadDataList; each map is one record deserialized from the
	 * server's dataList array, and pages are appended in order.
	 */
	private List<Map<String,Object>> dataList=new ArrayList<Map<String,Object>>();
	/**
	 * currentPage is the next page to request; pageCount is -1 while more pages may follow and
	 * otherwise holds the last page number; perPage is both the page size sent and the threshold
	 * for spotting the final page.
	 */
	private int currentPage=1,perPage=10,pageCount=1,collectType=1;
	
	/**
	 * Request code passed to EasyPermissions when asking for storage access.
	 */
	private static final int RC_STORAGE_PERM = 123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myhistorylistmore);
		// The extra arrives as a string: 1 selects articles, 2 books, 3 lessons and 4 tools in the
		// branches below. Integer.valueOf throws NumberFormatException if the extra is missing or
		// not numeric.
		collectType=Integer.valueOf(this.getIntent().getStringExtra("collectType"));


		((LinearLayout)findViewById(R.id.LinearLayout_back)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				MyHistoryListMoreActivity.this.finish();
				MyHistoryListMoreActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});

		listView=(PullToRefreshListView) findViewById(R.id.searchmore_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Rows are cleared and the page reset before reloading, so a fresh first page is
				// not appended to stale rows; pageCount is left as is and the response overwrites
				// it.
				dataList.clear();
				listAdapter.notifyDataSetChanged();
				currentPage=1;
				MyHistoryListMoreActivity.this.loadDataList();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Stops once the last page is known and loaded. With perPage 10, a full first page
				// sets pageCount -1 and currentPage 2; a second page of 4 rows sets pageCount 2
				// and leaves currentPage at 2, so the next pull-up meets 2 >= 2 and only ends the
				// refresh.
				if(currentPage>=pageCount&&pageCount!=-1){
					listView.setIsComplete(true);
					listView.onRefreshComplete();
				}else{
					MyHistoryListMoreActivity.this.loadDataList();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// position indexes dataList directly, and which ID key is read depends on
				// collectType.
				Map<String,Object> o=dataList.get(position);
				if(collectType==1) {
					openTo("article",(String)o.get("articleID"));
				}else if(collectType==2) {
					// An ifSuit value of "1" marks a book set, which opens in the set detail
					// screen instead of the single-book one.
					if(("1").equals((String)o.get("ifSuit"))){
						openTo("suitbook",(String)o.get("bookID"));
					}else {
						openTo("book",(String)o.get("bookID"));
					}
				}else if(collectType==3) {
					// For lessons the row's own type is passed through; openTo acts only on
					// "audio" and "video", so any other value opens nothing.
					String type = (String)o.get("type");
					openTo(type,(String)o.get("videoId"));
				}
				else if(collectType==4){
					openTo("tool",(String)o.get("affixID"));
				}
			}
		});

		// The adapter is picked by the same collectType as the row action; only the tools adapter
		// also gets this activity through setContainer.
		if(collectType==1) {
			listAdapter = new ArticleListAdapter(this, dataList);
		}
		else if(collectType==2) {
			listAdapter = new BookListAdapter(this, dataList);
		}else if(collectType==3) {
			listAdapter = new LessonListAdapter(this, dataList);
		}else if(collectType==4) {
			listAdapter = new ToolsListAdapter(this, dataList);
			((ToolsListAdapter)listAdapter).setContainer(this);
		}

		listView.setAdapter(listAdapter);
		// First page load; every later load comes from the refresh listeners.
		loadDataList();

	}
	private void loadDataList(){
		// Without a network the refresh is still ended, so the list does not stay in its
		// refreshing state.
		if(!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
			return;
		}
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		// The query carries the record kind, the member ID from preferences and the paging values;
		// the member ID is reread on every call.
		String url="http://www.readershop.example/app/user_queryMyHistoryMoreList.action?collectType="+collectType
				+"&memberID="+memberID+"&pageCurrent="+this.currentPage+"&size="+this.perPage;
		HttpUtil.get(url,null,new JsonHttpResponseHandler(){

			// One dialog per request, shown in onStart and dismissed in both onSuccess and
			// onFailure.
			private LoadDialog loadDialog =new LoadDialog(MyHistoryListMoreActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){loadDialog.dismiss();}

				try{
					// A missing dataList key or bad JSON throws into the catch, which only ends
					// the refresh and leaves rows and paging unchanged.
					List<Map<String,Object>> datas = new JSONDeserializer<List<Map<String,Object>>>().deserialize(
							response.get("dataList").toString());
					dataList.addAll(datas);
					listAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					// A short page means no more rows, so its number becomes pageCount and pull-up
					// stops. A full page cannot tell, so pageCount goes back to -1 and the next
					// page is queued. When the total is an exact multiple of perPage, the end is
					// only found by one further, shorter response.
					if(datas.size()<perPage){
						pageCount=currentPage;
						listView.setIsComplete(true);
					}else{
						listView.setIsComplete(false);
						// -1 marks that further pages may follow
						pageCount=-1;
						currentPage++;
					}
				}catch(Exception e){
					listView.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(loadDialog!=null){loadDialog.dismiss();}
				listView.onRefreshComplete();
			}
		});

	}

	/**
	 * Maps a record kind to its detail activity: articles, audio, video and tools get the ID as
	 * extra "id", books and book sets as "bookId". A kind matching no branch does nothing.
	 */
	private void openTo(String type,String id) {
		if("article".equals(type)) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this,ArticleReadActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("book".equals(type)) {
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this,BookDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("suitbook".equals(type)) {
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookSuitDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("audio".equals(type)) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this,LessonAudioViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("video".equals(type)) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this,LessonViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("tool".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, ToolViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}
	}

	/**
	 * Opens the file through DownFileService only when write permission is already held. Otherwise
	 * it just requests the permission; a later grant does not open the file, so the call has to be
	 * repeated.
	 */
	public void viewFile(String fileUrl,String remark){
		if(this.hasStoragePermission()){
			new DownFileService(this).preOpenFile(fileUrl,remark);
		}else {
			EasyPermissions.requestPermissions(this,getString(R.string.rationale_ask), RC_STORAGE_PERM,Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	private boolean hasStoragePermission() {
		return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Only a permanent denial leads to the settings dialog; an ordinary denial does nothing,
		// so the next viewFile asks again.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			showPermissionConfirmDlg();
		}

	}

	private void showPermissionConfirmDlg(){

		CustomDialog.Builder builder=new CustomDialog.Builder(this);
		// The positive button only closes the dialog; the negative one closes it and opens this
		// app's details screen in system settings, where the permission can be switched on.
		builder.setType("info").setTitle("提示信息").setMessage(getString(R.string.rationale_ask_again))
				.setPositiveButton("取消",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("确认",new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.fromParts("package", MyHistoryListMoreActivity.this.getPackageName(), null));
				startActivity(intent);
			}
		});

		builder.create().show();


	}

}

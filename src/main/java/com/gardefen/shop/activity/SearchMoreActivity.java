/*
 * Shows one category of search results for a keyword passed in the starting Intent, as a paged
 * pull-to-refresh list. onCreate reads the keyword and the numeric column, then picks the list
 * adapter for that column. loadDataList fetches one page at a time from the server and appends it
 * to dataList, which the adapter reads. The paging fields decide whether pull-up fetches another
 * page, and taps open a detail activity through openTo. viewFile opens a downloaded file after
 * checking storage permission, and the EasyPermissions callbacks handle the grant or denial.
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

public class SearchMoreActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private String keyword;//搜索词
    /**
     * Shared with the adapter, which renders these maps directly. Each successful page is appended
     * here, and pull-down clears it.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private PullToRefreshListView listView;
    private BaseAdapter listAdapter;
    /**
     * currentPage is the 1-based page the next request asks for. After a full page it is
     * incremented; after a short page it stays put.
     */
    private int currentPage = 1;
    private int perPage = 10;
    /**
     * A value of -1 means more pages may exist. Otherwise it holds the last page number, taken
     * from a short page.
     */
    private int pageCount = 1;
    /**
     * Selects the adapter, the item fields read on tap and the server query. Only 0, 1, 2 and 4
     * are handled.
     */
    private int currentColumn = 0;//当前分类

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchmore);

        keyword = getIntent().getStringExtra("keyword");
        // The extra arrives as a string. Integer.valueOf throws NumberFormatException if it is
        // missing or not numeric.
        currentColumn = Integer.valueOf(getIntent().getStringExtra("currentColumn"));
        LinearLayout LinearLayout_back = (LinearLayout) this.findViewById(R.id.LinearLayout_back);
        LinearLayout_back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.searchmore_list);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clears and notifies before reloading, so the adapter never shows stale rows
                // while page 1 is in flight.
                dataList.clear();
                if(listAdapter!=null)listAdapter.notifyDataSetChanged();
                currentPage = 1;
                loadDataList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: the first load returns 10 rows, so pageCount becomes -1 and currentPage
                // 2, and pull-up loads again. If page 2 returns 4 rows, pageCount becomes 2 and
                // currentPage stays 2, so the next pull-up only marks the list complete.
                if(currentPage >= pageCount && pageCount!=-1){
                    listView.setIsComplete(true);
                    listView.onRefreshComplete();
                }else{
                    loadDataList();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The tapped position is used as the index into dataList to get the row's map.
                Map<String,Object> selected = dataList.get(position);
                if(currentColumn==0){
                    openTo("article", (String) selected.get("articleID"));
                }else if(currentColumn==1){
                    String ifSuit = (String) selected.get("ifSuit");
                    if ("1".equals(ifSuit)) {
                        openTo("suitbook", (String) selected.get("bookID"));
                    }else{
                        openTo("book", (String) selected.get("bookID"));
                    }
                }else if(currentColumn==2){
                    // A lesson row's own "type" value is passed to openTo. Only "audio" and
                    // "video" open something.
                    String type = (String) selected.get("type");
                    openTo(type, (String) selected.get("videoId"));
                }else if(currentColumn==4){
                    openTo("tool", (String) selected.get("affixID"));
                }
            }
        });
        // For a column other than these four, listAdapter stays null. It is set on the list as
        // null, and no adapter calls run in the refresh path.
        if(currentColumn==0){
            listAdapter=new ArticleListAdapter(this,dataList)	;
        }else if(currentColumn==1){
            listAdapter=new BookListAdapter(this,dataList)	;
        }else if(currentColumn==2){
            listAdapter=new LessonListAdapter(this,dataList);
        }else if(currentColumn==4){
            // The tools adapter is given this activity as its container.
            listAdapter=new ToolsListAdapter(this,dataList);
            ((ToolsListAdapter)listAdapter).setContainer(this);
        }
        listView.setAdapter(listAdapter);
        loadDataList();
    }

    /**
     * 加载搜索内容
     */
    private void loadDataList(){
        // Without a network, the pull-to-refresh spinner is still ended so the list does not stay
        // stuck in a refreshing state.
        if(!NetStateUtil.isNetworkAvailable(this)){
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            listView.onRefreshComplete();
            return;
        }

        String memberId = PreferenceUtil.getString(this, "user_memberid");
        // The keyword and stored member id are URI-encoded, and the page and size go in as
        // numbers. Example: column 1, page 2 gives ...currentColumn=1&...&pageCurrent=2&size=10.
        String targetUrl = "http://www.shop.example/app/jrecom_queryMoreDataList.action?currentColumn="+currentColumn+"&keyword="+Uri.encode(keyword)+"&memberID="+Uri.encode(memberId)+"&pageCurrent="+currentPage+"&size="+perPage;
        HttpUtil.get(targetUrl, null, new JsonHttpResponseHandler(){
            // Each request builds its own handler, so each request gets its own loading dialog,
            // shown in onStart and dismissed on success or failure.
            private LoadDialog loadDialog=new LoadDialog(SearchMoreActivity.this);
            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if(loadDialog!=null)loadDialog.dismiss();
                try{
                    JSONDeserializer<List<Map<String,Object>>> listDeserializer = new JSONDeserializer<List<Map<String,Object>>>();
                    // flexjson turns the response's "dataList" array into a list of maps, whose
                    // keys the adapters and the tap handler read.
                    List<Map<String,Object>> newList = listDeserializer.deserialize(response.get("dataList").toString());
                    dataList.addAll(newList);
                    listAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();

                    // A page shorter than perPage is treated as the last one. A full page leaves
                    // more possible, even if the next page comes back empty.
                    if(newList.size()<perPage){
                        pageCount=currentPage;
                        listView.setIsComplete(true);
                    }else{
                        listView.setIsComplete(false);
                        pageCount=-1;
                        currentPage++;
                    }
                }catch (Exception e) {
                    listView.onRefreshComplete();
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // currentPage is not advanced on failure, so the next pull-up asks for the same
                // page again.
                if(loadDialog!=null)loadDialog.dismiss();
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * 页面跳转
     */
    private void openTo(String type,String targetId){
        // Article, audio, video and tool targets pass the id as "id", while book and suit-book
        // targets use "bookId". An unmatched type does nothing.
        if("article".equals(type)){
            Intent intent = new Intent();
            intent.putExtra("id", targetId);
            intent.setClass(this,ArticleReadActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("book".equals(type)){
            Intent openBook = new Intent();
            openBook.putExtra("bookId", targetId);
            openBook.setClass(this,BookDetailActivity.class);
            startActivity(openBook);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("suitbook".equals(type)){
            Intent openSuitBook = new Intent();
            openSuitBook.putExtra("bookId", targetId);
            openSuitBook.setClass(this,BookSuitDetailActivity.class);
            startActivity(openSuitBook);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("audio".equals(type)){
            Intent openLesson = new Intent();
            openLesson.putExtra("id", targetId);
            openLesson.setClass(this,LessonAudioViewActivity.class);
            startActivity(openLesson);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("video".equals(type)){
            Intent openLesson = new Intent();
            openLesson.putExtra("id", targetId);
            openLesson.setClass(this,LessonViewActivity.class);
            startActivity(openLesson);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("tool".equals(type)){
            Intent openLesson = new Intent();
            openLesson.putExtra("id", targetId);
            openLesson.setClass(this,ToolViewActivity.class);
            startActivity(openLesson);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }
    }

    /**
     * 预览下载好的文件
     * @param href 文件地址
     * @param nowtitle 标志，书籍名称（标题）
     */
    public void viewFile(String href,String nowtitle){
        // When permission is missing, the request is made and this call ends. The grant callback
        // only shows a toast, so the file is opened only when viewFile is called again.
        if(hasStoragePermission()){
            DownFileService fileService = new DownFileService(this);
            fileService.preOpenFile(href, nowtitle);
        }else{
            // Ask for one permission
            EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_ask),
                    RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Request code passed with the storage permission request, and returned to the permission
     * callbacks.
     */
    private static final int RC_STORAGE_PERM = 123;

    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only confirms the grant; no pending file is opened here.
        Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showPermissionConfirmDlg();
        }
    }
    private void showPermissionConfirmDlg(){
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        // The positive button carries the cancel label and only dismisses. The negative button
        // carries the confirm label and opens the settings page.
        customBuilder.setType("info").setTitle("提示信息").setMessage(getString(R.string.rationale_ask_again)).setPositiveButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        customBuilder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI with this app's package name makes the settings Intent open this
                // app's details page, where the user can enable storage.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });

        customBuilder.create().show();
    }
}

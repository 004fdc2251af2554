/*
 * Shows a paged pull-to-refresh list of tools and opens a tool's detail screen when a row is
 * tapped. onCreate wires back navigation, starts the first load, and then attaches the refresh and
 * item listeners and the adapter over the shared toolList. load requests currentPage with perPage
 * entries, takes the total page count from the response's pager, appends dataList and advances
 * currentPage. Pull-up only requests more while currentPage is not past pageCount. onClick opens
 * or downloads a document file.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gardefen.platform.base.BaseApplication;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.ToolsListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.download.DownFileService;
import com.gardefen.shop.util.NetStateUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;

import flexjson.JSONDeserializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 工具列表
 */
public class ToolListActivity extends BaseActivity {
    private static final String TAG = "brace.info";
    private PullToRefreshListView listView;

    private List<Map<String, Object>> toolList = new ArrayList<>();
    private ToolsListAdapter adapter;

    /**
     * 1-based page sent as pageCurrent; it advances after every page that decodes.
     */
    private int currentPage = 1;
    private int perPage = 10;
    /**
     * Total pages, taken from pager.pages in each response; it starts at 1 so the first pull-up
     * may load before any response has arrived.
     */
    private int pageCount = 1;

    /**
     * Chooses between FileViewActivity and the QbSdk file reader in onClick.
     */
    private boolean isOpenInside = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toollist);

        BaseApplication.getInstance().addActivity(this);

        listView = (PullToRefreshListView) findViewById(R.id.bookall_list);

        LinearLayout LinearLayout_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
        LinearLayout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });

        load();

        // 下拉刷新、上拉加载
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing the rows and resetting to page 1 makes the reload replace the list
                // instead of appending to it.
                toolList.clear();
                adapter.notifyDataSetChanged();
                currentPage = 1;
                load();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Loads only while pages remain: with pageCount 3, loading page 3 moves
                // currentPage to 4, so later pulls just mark the list complete and stop the
                // indicator.
                if (currentPage <= pageCount) {
                    load();
                } else {
                    listView.setIsComplete(true);
                    listView.onRefreshComplete();
                }
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes toolList directly; affixID is passed to ToolViewActivity as
                // "id".
                Map map = toolList.get(position);

                Intent intent = new Intent();
                intent.putExtra("id", (String) map.get("affixID"));
                intent.setClass(ToolListActivity.this, ToolViewActivity.class);
                ToolListActivity.this.startActivity(intent);
                ToolListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        adapter = new ToolsListAdapter(ToolListActivity.this, toolList);
        listView.setAdapter(adapter);
    }

    private void load() {
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            // Stops the refresh indicator even though no request is made.
            listView.onRefreshComplete();
            return;
        }

        String path = "http://www.readerstore.example" + "/app/jtool_getList.action?pageCurrent=" + currentPage + "&size=" + perPage;
        HttpUtil.get(path, null, new JsonHttpResponseHandler() {
            // The dialog is shown in onStart only when toolList is empty, that is, on the first
            // load or after a pull-down.
            private LoadDialog loadDialog = new LoadDialog(ToolListActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                if (toolList.size() == 0) {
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
                    // pager is decoded with flexjson, and pages is cast to Integer; a value of
                    // another type throws and ends in the catch below.
                    Map pager = (Map) new JSONDeserializer<Map<String, Object>>().deserialize(response.get("pager").toString());
                    pageCount = (Integer) pager.get("pages");

                    // mList is decoded before anything is appended, so a decode error here leaves
                    // toolList unchanged.
                    List<Map<String, Object>> mList = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("dataList").toString());

                    toolList.addAll(mList);
                    adapter.notifyDataSetChanged();

                    listView.onRefreshComplete();

                    // Marks the list complete when the last page has just loaded; currentPage
                    // moves on in both cases. For example, with pageCount 2, page 1 is not
                    // complete and currentPage becomes 2; page 2 is complete and currentPage
                    // becomes 3.
                    if (currentPage == pageCount) {
                        listView.setIsComplete(true);
                    } else {
                        listView.setIsComplete(false);
                    }
                    currentPage++;
                } catch (Exception e) {
                    // On any parse error only the indicator is stopped; currentPage is not
                    // advanced, so the same page is requested again.
                    e.printStackTrace();
                    listView.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                // Failure keeps currentPage, so the next pull-up retries the same page.
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * 打开
     */
    public void onClick(View view) {
        String path = "";

        if (TextUtils.isEmpty(path)) {
            return;
        }

        // An existing local file opens either in FileViewActivity or in QbSdk's file reader, whose
        // callback result is only logged; a missing file is downloaded through DownFileService
        // instead.
        File f = new File(path);
        if (f.exists()) {
            if (isOpenInside) { // 应用内部查看
                FileViewActivity.show(this, path);
            } else { // 第三方app查看
                QbSdk.openFileReader(this, path, null, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d(TAG, "onReceiveValue: " + s);
                    }
                });
            }
        } else { // 不存在则下载文档
            path = "http://www.readerstore.example" + "/upload/GardeFen.doc";
            DownFileService downFileService = new DownFileService(ToolListActivity.this);
            downFileService.downFile(path, "111111");
        }
    }
}

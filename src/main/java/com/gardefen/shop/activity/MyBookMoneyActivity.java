/*
 * Shows the member's book-money log as a pull-to-refresh list, optionally filtered by a deal type
 * from the launching intent, which also picks the title. onCreate wires the back button and the
 * refresh listeners, then loads the first page. load checks login and network before requesting,
 * and its handler appends rows to logList and advances paging. The total page count comes from the
 * server's pager object, and currentPage is compared against it to decide whether a pull-up
 * fetches more.
 */
package com.gardefen.shop.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.MyBookMoneyAdapter;
import com.gardefen.shop.common.BaseActivity;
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

/**
 *
 * 类名称：MyBookMoneyActivity<br>
 * 类描述：书币记录列表
 *
 */
public class MyBookMoneyActivity extends BaseActivity {
    private PullToRefreshListView listView;
    private List<Map<String, Object>> logList = new ArrayList<Map<String, Object>>();
    private MyBookMoneyAdapter adapter;
    private int currentPage = 1;
    private int perPage = 10;
    /**
     * Total pages as reported by the server; it starts at 1 so that page 1 counts as loadable
     * until a total arrives.
     */
    private int pageCount = 1;
    /**
     * An optional filter from the intent; "award" and "encourage" also change the title, and any
     * other value keeps the layout's title.
     */
    private String dealType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mybookmoney);

        dealType = getIntent().getStringExtra("dealType");
        TextView textView_title = (TextView) findViewById(R.id.title);
        if ("award".equals(dealType)) {
            textView_title.setText("奖学金记录");
        } else if ("encourage".equals(dealType)) {
            textView_title.setText("书币奖励记录");
        }

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MyBookMoneyActivity.this.finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.log_list);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下拉刷新的时候调用
                logList.clear();
                adapter.notifyDataSetChanged();
                currentPage = 1;
                load();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉的时候调用
                if (currentPage <= pageCount) {
                    load();
                } else {
                    listView.setIsComplete(true);
                    listView.onRefreshComplete();
                }
            }
        });

        adapter = new MyBookMoneyAdapter(this, logList);
        listView.setAdapter(adapter);

        load();
    }

    private void load() {
        // 判断是否登录
        String str = PreferenceUtil.getString(this, "user_islogin");
        // Only the stored flag "1" counts as logged in; otherwise the spinner is stopped and no
        // request is sent.
        if (!"1".equals(str)) {
            SvoToast.showHint(this, "请登录后查看", 5);
            listView.onRefreshComplete();
            return;
        }

        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            listView.onRefreshComplete();
            return;
        }
        String url = "http://www.readershop.example/app/user_listLog.action?memberID=" + PreferenceUtil.getString(this, "user_memberid") + "&pageCurrent=" + currentPage + "&size=" + perPage;
        // A null or empty deal type leaves the type parameter out of the URL.
        if (dealType != null && !"".equals(dealType)) {
            url = url + "&type=" + dealType;
        }
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(MyBookMoneyActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                // The dialog appears only while the list is empty, on the first load or after a
                // pull-down cleared it; later pages rely on the pull spinner alone.
                if (logList.size() == 0) {
                    loadDialog.show("加载中...");
                    loadDialog.setCanceledOnTouchOutside(false);
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // Rows and paging change only when err_msg is "success"; any other value just
                    // ends the refresh.
                    if ("success".equals(data.getString("err_msg"))) {
                        JSONDeserializer<Map<String, Object>> pagerDeserializer = new JSONDeserializer<Map<String, Object>>();
                        Map<String, Object> pager = pagerDeserializer.deserialize(data.get("pager").toString());
                        // pages must deserialize as an Integer; any other type throws a
                        // ClassCastException, caught below, which leaves the rows unchanged.
                        pageCount = (Integer) pager.get("pages");

                        JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<List<Map<String, Object>>>();
                        List<Map<String, Object>> list = deserializer.deserialize(data.get("dataList").toString());
                        logList.addAll(list);
                        // The end flag is set when the page just loaded equals the reported total,
                        // before currentPage moves past it.
                        if (pageCount == currentPage) {
                            listView.setIsComplete(true);
                        }
                        currentPage++;
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
                // This runs after success, a non-success reply and a swallowed error alike, so the
                // spinner stops once any response arrives.
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(Throwable t, String s) {
                super.onFailure(t, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                // Paging is unchanged on failure, so the next pull retries the same page.
                listView.onRefreshComplete();
            }
        };
        HttpUtil.get(url, null, handler);
    }
}

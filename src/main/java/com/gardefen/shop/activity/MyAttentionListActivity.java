/*
 * Shows a paged, pull-to-refresh list of the entries the current member follows, fetched as JSON
 * from the server ten at a time. onCreate wires the back button, the refresh listeners and the
 * item clicks, then starts the first load. loadExpertList builds the request from currentPage and
 * perPage, and its response handler appends rows to expertList, which the adapter displays. The
 * paging fields change only in the success handler, so each pull-up decides whether to fetch again
 * from the state the previous page left. Tapping a row opens one of two screens, chosen by the
 * row's authorType.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.MyAttentionListAdapter;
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
 * 类名称：MyAttentionListActivity<br>
 * 类描述：我的关注列表
 *
 */
public class MyAttentionListActivity extends BaseActivity {
    private PullToRefreshListView listView;
    /**
     * Rows are only appended here or cleared, and each change is followed by notifyDataSetChanged
     * so the list view matches.
     */
    private List<Map<String, Object>> expertList = new ArrayList<Map<String, Object>>();
    private MyAttentionListAdapter expertAdapter;
    /**
     * The 1-based page to request next; it advances only after a full page arrives.
     */
    private int currentPage = 1;
    private int perPage = 10;
    // -1 表示还有下一页，否则为最后加载的页码
    private int pageCount = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myattention);

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MyAttentionListActivity.this.finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.expert_list);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing and notifying before resetting to page 1 stops the fresh page 1 from
                // being appended after the old rows.
                expertList.clear();
                expertAdapter.notifyDataSetChanged();
                currentPage = 1;
                loadExpertList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // pageCount is -1 only after the last page came back full, so more rows may exist;
                // otherwise the list is marked complete and the spinner stopped without a request.
                if (pageCount == -1) {
                    loadExpertList();
                } else {
                    listView.setIsComplete(true);
                    listView.onRefreshComplete();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Map<String, Object> map = expertList.get(position);
                Intent intent = new Intent();
                // Rows whose authorType is the string "2" open StudyGroupMemberActivity with id
                // and name; any other value, including a missing key, opens ExpertViewActivity
                // with the id only.
                if ("2".equals(map.get("authorType"))) {
                    intent.putExtra("memberID", (String) map.get("authorID"));
                    intent.putExtra("memberName", (String) map.get("authorName"));
                    intent.setClass(MyAttentionListActivity.this, StudyGroupMemberActivity.class);
                } else {
                    intent.putExtra("id", (String) map.get("authorID"));
                    intent.setClass(MyAttentionListActivity.this, ExpertViewActivity.class);
                }
                MyAttentionListActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        // The adapter must exist before any refresh, because the pull-down listener calls
        // notifyDataSetChanged on it.
        expertAdapter = new MyAttentionListAdapter(this, expertList);
        listView.setAdapter(expertAdapter);

        loadExpertList();
    }

    private void loadExpertList() {
        // Without a network the refresh spinner is still stopped, so a pull gesture does not stay
        // stuck.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            listView.onRefreshComplete();
            return;
        }

        // The member id comes from stored preferences; the paging values are sent as page number
        // and page size.
        String str = "http://www.readershop.example/app/jauthor_getMyAttentionList.action?memberID=" + PreferenceUtil.getString(this, "user_memberid") + "&type=2&pageCurrent=" + currentPage + "&size=" + perPage;
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(MyAttentionListActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject data) {
                super.onSuccess(data);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<List<Map<String, Object>>>();
                    List<Map<String, Object>> list = deserializer.deserialize(data.get("dataList").toString());
                    expertList.addAll(list);
                    expertAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    // A short page marks the end: with perPage 10, a full page 1 sets pageCount to
                    // -1 and currentPage to 2; if page 2 then returns 4 rows, pageCount becomes 2
                    // and later pull-ups request nothing.
                    if (list.size() < perPage) {
                        pageCount = currentPage;
                        listView.setIsComplete(true);
                    } else {
                        pageCount = -1;
                        listView.setIsComplete(false);
                        currentPage++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, String s) {
                super.onFailure(t, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                // A failure only closes the dialog and stops the spinner; paging is unchanged, so
                // the next pull retries the same page.
                listView.onRefreshComplete();
            }
        };
        HttpUtil.get(str, null, handler);
    }
}

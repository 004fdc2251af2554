/*
 * Shows one study group's members as a paged pull-to-refresh list, under a header with the group's
 * author and a fixed assistant row. onCreate reads forumID and the author details from the
 * launching Intent, wires the navigation listeners, binds the adapter to the shared memberList and
 * requests the first page. load fetches page currentPage for forumID and appends the decoded
 * entries to memberList. It moves currentPage on only when a full page came back; pull-down clears
 * the list and resets to page 1 first. The inner adapter reads memberList directly, so each change
 * to it is followed by notifyDataSetChanged.
 */
package com.gardefen.shop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.util.NetStateUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 学习小组成员列表
 */
public class StudyGroupMemberListActivity extends BaseActivity {
    private PullToRefreshListView listView;
    /**
     * The adapter is given this same list instance, so load's addAll and pull-down's clear become
     * visible after notifyDataSetChanged.
     */
    private List<Map<String, Object>> memberList = new ArrayList<>();
    private StudyGroupMemberListAdapter adapter;

    /**
     * 1-based page index sent as pageCurrent; it only advances after a page of exactly perPage
     * entries arrives.
     */
    private int currentPage = 1;
    /**
     * Page size sent as size; a response with fewer entries marks the list complete.
     */
    private int perPage = 20;

    private String forumID;
    private String authorID;
    private String authorName;
    private String authorPhotoPath;

    private TextView authorNameTxt;
    private CircleImageView authorPhoneImg;

    private TextView adminNameTxt;
    private CircleImageView adminPhoneImg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studygroup_memberlist);

        // forumID goes into the member request query; the author values feed the header and the
        // expert link.
        forumID = getIntent().getStringExtra("forumID");
        authorID = getIntent().getStringExtra("authorID");
        authorName = getIntent().getStringExtra("authorName");
        authorPhotoPath = getIntent().getStringExtra("authorPhotoPath");

        listView = (PullToRefreshListView) findViewById(R.id.member_listview);

        LinearLayout LinearLayout_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
        LinearLayout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });

        // Tapping the author header opens ExpertViewActivity, passing authorID as "id".
        LinearLayout linearExpert = (LinearLayout) findViewById(R.id.linear_expert);
        linearExpert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id", authorID);
                intent.setClass(StudyGroupMemberListActivity.this, ExpertViewActivity.class);
                StudyGroupMemberListActivity.this.startActivity(intent);
                StudyGroupMemberListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        authorNameTxt = (TextView) findViewById(R.id.authorNameTxt);
        adminNameTxt = (TextView) findViewById(R.id.adminNameTxt);
        adminPhoneImg = (CircleImageView) findViewById(R.id.adminPhoneImg);
        authorPhoneImg = (CircleImageView) findViewById(R.id.authorPhoneImg);

        // 下拉刷新、上拉加载
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing the rows and resetting to page 1 makes the reload replace the list
                // rather than append to the old rows.
                memberList.clear();
                adapter.notifyDataSetChanged();
                currentPage = 1;
                load();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Requests currentPage, which onSuccess has already moved past the last full page.
                load();
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is used directly as the memberList index; memberID and frontShowName
                // from that map are passed on as strings.
                Map map = memberList.get(position);

                Intent intent = new Intent();
                intent.putExtra("memberID", (String) map.get("memberID"));
                intent.putExtra("memberName", (String) map.get("frontShowName"));
                intent.setClass(StudyGroupMemberListActivity.this, StudyGroupMemberActivity.class);
                StudyGroupMemberListActivity.this.startActivity(intent);
                StudyGroupMemberListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        // The adapter wraps memberList itself, so it needs no copy or reload when entries are
        // added.
        adapter = new StudyGroupMemberListAdapter(StudyGroupMemberListActivity.this, memberList);
        listView.setAdapter(adapter);

        initTopView();

        // Called after the adapter is attached, because onSuccess calls
        // adapter.notifyDataSetChanged.
        load();
    }

    private void initTopView() {
        // The admin row gets a fixed label; only the author name and photo come from the Intent.
        adminNameTxt.setText("书城小助手");
        authorNameTxt.setText(authorName);
        // authorPhotoPath is server-relative and is appended to the site base before loading.
        PicUtil.displayImage(this, "http://www.readerstore.example" + authorPhotoPath, authorPhoneImg);
    }

    /**
     * 加载成员列表
     */
    private void load() {
        // Without a network the refresh indicator is still stopped, so a pull gesture does not
        // keep spinning.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            listView.onRefreshComplete();
            return;
        }

        // For example, currentPage 2 with perPage 20 asks for page 2 of size 20 of this forum's
        // members.
        String path = "http://www.readerstore.example" + "/app/jstudygroup_getMemberList.action?forumID=" + forumID + "&pageCurrent=" + currentPage + "&size=" + perPage;
        HttpUtil.get(path, null, new JsonHttpResponseHandler() {
            // A dialog is made per request but only shown in onStart when memberList is empty,
            // that is, on the first load or after pull-down cleared it.
            private LoadDialog loadDialog = new LoadDialog(StudyGroupMemberListActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                if (memberList.size() == 0) {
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
                    // Entries are only appended when err_msg equals "success"; otherwise the list
                    // stays as it was.
                    if ("success".equals(response.get("err_msg"))) {
                        // dataList is turned back into a JSON string and decoded by flexjson into
                        // a list of maps.
                        List<Map<String, Object>> mList = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("dataList").toString());

                        memberList.addAll(mList);

                        listView.onRefreshComplete();

                        // A short page means no more data: with perPage 20, 20 entries keep paging
                        // and move to the next page, while 7 entries set the list complete and
                        // leave currentPage unchanged.
                        if (mList.size() < perPage) {
                            listView.setIsComplete(true);
                        } else {
                            listView.setIsComplete(false);
                            currentPage++;
                        }
                    }
                } catch (Exception e) {

                }

                // Reached in each case, whether success, a non-success err_msg or a decode error,
                // so the list and the pull indicator are both brought up to date.
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                // currentPage is left unchanged on failure, so the next pull-up asks for the same
                // page again.
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Row adapter over the activity's member list; each row shows frontShowName and a photo loaded
     * from photoPath.
     */
    public class StudyGroupMemberListAdapter extends BaseAdapter {
        private List<Map<String, Object>> blist;
        private Context context;

        public StudyGroupMemberListAdapter(Context context, List<Map<String, Object>> list) {
            this.context = context;
            this.blist = list;
        }

        @Override
        public int getCount() {
            return blist.size();
        }

        @Override
        public Object getItem(int position) {
            return blist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when no recycled view is offered; the ViewHolder kept in the
            // view's tag saves repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.activity_studygroup_memberlist_item, null);

                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.phoneImg = (CircleImageView) convertView.findViewById(R.id.phoneImg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map map = blist.get(position);

            holder.title.setText((String) map.get("frontShowName"));
            PicUtil.displayImage(context, "http://www.readerstore.example" + map.get("photoPath"), holder.phoneImg);

            return convertView;
        }

        class ViewHolder {
            TextView title;
            CircleImageView phoneImg;
        }
    }
}

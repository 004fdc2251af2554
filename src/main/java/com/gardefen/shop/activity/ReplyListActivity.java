/*
 * Shows a paged list of replies for one subject, with a like button on each row. Pull-down clears
 * the rows and restarts at page 1. Pull-up fetches the next page until a page shorter than perPage
 * marks the end. Each page arrives as JSON and is flattened into plain maps that are appended to
 * aList, the same list object the adapter reads. Liking needs network and a stored login flag, and
 * a new like raises the row's count locally instead of reloading the list.
 */
package com.gardefen.shop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyListActivity extends BaseActivity {
    private PullToRefreshListView listView;
    /**
     * Handed to the adapter by reference, so any change here must be followed by
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
    private LyListViewAdapter adapter;
    /**
     * The next page to request; it advances only after a full page arrives.
     */
    private int currentPage = 1;
    private int perPage = 20;
    /**
     * Stays -1 while more pages may exist. Once a page returns fewer than perPage rows, it is set
     * to that page and pull-up stops requesting. For example, with replies arriving 20, 20 and 7,
     * pages 1 and 2 advance currentPage to 3, and page 3 sets pageCount to 3.
     */
    private int pageCount = -1;
    private String subjectID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_list);

        subjectID = getIntent().getStringExtra("subjectID");

        listView = (PullToRefreshListView) findViewById(R.id.answer_list);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Rows are cleared and paging is reset before reloading, so old rows do not mix
                // with the fresh page 1.
                aList.clear();
                adapter.notifyDataSetChanged();
                currentPage = 1;
                pageCount = -1;
                loadReplyList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (pageCount == -1) {
                    loadReplyList();
                } else {
                    // The end has been reached: mark the list complete and stop the spinner
                    // without a request.
                    listView.setIsComplete(true);
                    listView.onRefreshComplete();
                }
            }
        });
        LinearLayout l2 = (LinearLayout) findViewById(R.id.LinearLayout_back);
        l2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
                ReplyListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                        R.anim.umeng_fb_slide_out_from_right);
            }
        });
        adapter = new LyListViewAdapter(this, aList);
        listView.setAdapter(adapter);
        loadReplyList();
    }

    private void loadReplyList() {
        // Without network the refresh indicator is still ended, so a pull gesture does not stay
        // spinning.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            listView.onRefreshComplete();
            return;
        }

        String url = "http://www.store.example/app/jly_getReplyList.action?subjectID=" + subjectID;
        // The page number and size go into the query, so currentPage must be updated before the
        // next call.
        url += "&pageCurrent=" + currentPage + "&size=" + perPage;

        HttpUtil.get(url, null, new JsonHttpResponseHandler() {

            // Each request has its own dialog, shown in onStart and dismissed on success or
            // failure.
            private LoadDialog loadDialog = new LoadDialog(ReplyListActivity.this);

            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject responseObj) {
                super.onSuccess(responseObj);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // Only an err_msg equal to "success" is used; any other value leaves rows and
                    // paging unchanged.
                    if ("success".equals(responseObj.get("err_msg"))) {
                        // dataList is re-parsed from its string form and converted to maps, so the
                        // adapter reads fields with get.
                        List<Map<String, Object>> list = toMapList(new JSONArray(responseObj.get("dataList").toString()));
                        aList.addAll(list);
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        // A short page is the only end signal. If the total is an exact multiple
                        // of 20, one more pull-up fetches an empty page, which then sets
                        // pageCount.
                        if (list.size() < perPage) {
                            listView.setIsComplete(true);
                            pageCount = currentPage;
                        } else {
                            listView.setIsComplete(false);
                            currentPage++;
                        }
                    }
                } catch (Exception e) {
                    // A JSON error such as a missing key only ends the refresh; rows already added
                    // stay.
                    listView.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                listView.onRefreshComplete();
            }
        });
    }

    // 点赞
    public void addlyzan(final String id) {

        // Network and then login are checked before any request; a failed login check has already
        // opened the login screen.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        if (!checkLogin()) {
            return;
        }
        String url = "http://www.store.example/app/jly_addzan.action?memberID="
                + PreferenceUtil.getString(this, "user_memberid") + "&id=" + id;
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(ReplyListActivity.this);

            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject responseObj) {
                super.onSuccess(responseObj);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // The server sets exist to "1" when this member already liked the reply. A
                    // missing key throws and falls into the failure toast.
                    if ("1".equals(responseObj.get("exist"))) {
                        Toast.makeText(ReplyListActivity.this, "您已点过", Toast.LENGTH_LONG).show();
                    } else {
                        // Raises the shown count locally rather than reloading the page.
                        resetQaList(id);
                        Toast.makeText(ReplyListActivity.this, "点赞成功", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ReplyListActivity.this, "点赞失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Converts a JSON value recursively: objects become HashMaps, arrays become ArrayLists, and
     * JSONObject.NULL becomes Java null. Other values are returned as is, so {"a":[1,null]}
     * becomes a map with key a holding the list [1, null].
     */
    private static Object toJavaValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJavaValue(array.get(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * Key order is not kept, since the result is a HashMap.
     */
    private static Map<String, Object> toMap(JSONObject obj) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<?> keys = obj.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, toJavaValue(obj.get(key)));
        }
        return map;
    }

    /**
     * getJSONObject throws if any element is not an object, so the whole page is then rejected.
     */
    private static List<Map<String, Object>> toMapList(JSONArray array) throws JSONException {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toMap(array.getJSONObject(i)));
        }
        return list;
    }

    private void resetQaList(String qid) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> map : aList) {
            // Every row whose id string equals qid is changed. approveNum is parsed from its text
            // form, so a stored 4 or "4" both become 5.
            if (qid.equals(map.get("id").toString())) {
                map.put("approveNum", Integer.valueOf(map.get("approveNum") + "").intValue() + 1);
            }
            list.add(map);
        }
        // The rebuilt list holds the same map objects in the same order, and aList stays the
        // adapter's list.
        aList.clear();
        aList.addAll(list);
        adapter.notifyDataSetChanged(); // 更新界面
    }

    /**
     * 检测登录
     */
    private boolean checkLogin() {
        // Only a stored flag of "1" counts as logged in; otherwise the user gets a hint and is
        // sent to the login screen.
        if (!"1".equals(PreferenceUtil.getString(this, "user_islogin"))) {
            SvoToast.showHint(this, "请您登录后操作", 5);
            Intent intent = new Intent();
            intent.setClass(this, UserLoginActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            return false;
        }
        return true;
    }

    /**
     * Works on the list passed in rather than a copy, so it always shows the activity's current
     * aList.
     */
    class LyListViewAdapter extends BaseAdapter {
        private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();

        private Context mContext;

        public LyListViewAdapter(Context context, List<Map<String, Object>> list) {
            mContext = context;
            mList = list;
        }

        public int getCount() {
            return mList.size();
        }

        public Map<String, Object> getItem(int paramInt) {
            return mList.get(paramInt);
        }

        public long getItemId(int paramInt) {
            // The row position doubles as the item id.
            return paramInt;
        }

        public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {

            GViewHolder holder = null;
            // A new view gets a holder that tags itself onto the view; a recycled view reuses that
            // tag.
            if (paramView == null) {
                paramView = LayoutInflater.from(mContext).inflate(R.layout.qa_subitem, paramViewGroup, false);
                holder = new GViewHolder(paramView);
            } else {
                holder = (GViewHolder) paramView.getTag();
            }
            final Map<String, Object> item = getItem(paramInt);
            String imgpath = "http://www.store.example" + item.get("imgPath");
            PicUtil.displayImage(mContext, imgpath, holder.phoneImg);
            holder.answerTxt.setText((String) item.get("content"));
            holder.memberNameTxt.setText((String) item.get("memberName"));
            holder.approveNumTxt.setText("" + item.get("approveNum"));
            // The reply id is stored on the like area's tag, so the click reads the id of the row
            // this view now shows.
            holder.zan_linear.setTag(item.get("id"));
            holder.zan_linear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Appending "" turns the tag into a string for the id comparison in
                    // resetQaList.
                    String qid = arg0.getTag() + "";
                    addlyzan(qid);
                }
            });

            return paramView;
        }

        class GViewHolder {
            TextView answerTxt;
            TextView memberNameTxt;
            TextView approveNumTxt;
            LinearLayout zan_linear;
            CircleImageView phoneImg;

            public GViewHolder(View paramView) {
                answerTxt = (TextView) paramView.findViewById(R.id.answer);
                memberNameTxt = (TextView) paramView.findViewById(R.id.memberName);
                approveNumTxt = (TextView) paramView.findViewById(R.id.approveNum);
                zan_linear = (LinearLayout) paramView.findViewById(R.id.zan_linear);
                phoneImg = (CircleImageView) paramView.findViewById(R.id.phoneImg);
                // Stores the holder so getView can fetch it from a recycled view.
                paramView.setTag(this);
            }
        }
    }
}

/*
 * Lists books for either a category or a search keyword, paging through server results with
 * pull-to-refresh. A non-empty keyword wins over the category in both the title and which endpoint
 * load calls. Each response's pager.pages sets pageCount, which decides when pull-up stops. A row
 * tap opens book details. The read button adds the book to the bookshelf, which is kept as JSON in
 * preferences, then posts a reload event and opens the book.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.BookListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListActivity extends BaseActivity {

    private PullToRefreshListView listView;
    private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
    private BookListAdapter adapter;
    private int currentPage = 1;
    private int perPage = 10;
    /**
     * Starts at 1, so pull-up is allowed until the first response sets the server's page count.
     */
    private int pageCount = 1;
    private String sortCode;
    /**
     * Stays "0" until a logged-in response carries a non-empty enddate, and is passed to the
     * adapter after each page.
     */
    private String isMember = "0";
    private String keyword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlist);

        Bundle bundle = (Bundle) getIntent().getExtras();

        sortCode = bundle.getString("sortCode");
        String sortName = bundle.getString("sortName");
        keyword = bundle.getString("keyword");

        TextView titleTxt = (TextView) findViewById(R.id.navigate_title);
        if (sortName != null && !"".equals(sortName))
            titleTxt.setText(sortName);
        // This is set after the category name, so a search title replaces it.
        if (keyword != null && !"".equals(keyword))
            titleTxt.setText("搜索结果");

        listView = (PullToRefreshListView) findViewById(R.id.bookall_list);

        LinearLayout l2 = (LinearLayout) findViewById(R.id.LinearLayout_back);
        l2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
                SearchListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                        R.anim.umeng_fb_slide_out_from_right);
            }
        });
        load(sortCode, keyword);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only currentPage is reset; the response to this request overwrites pageCount.
                bookList.clear();
                adapter.notifyDataSetChanged();
                currentPage = 1;
                load(sortCode, keyword);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // All pages are loaded once currentPage passes pageCount. For example, with 3
                // pages, loading page 3 leaves currentPage at 4, and pull-up stops.
                if (currentPage <= pageCount) {
                    load(sortCode, keyword);
                } else {
                    listView.setIsComplete(true);
                    listView.onRefreshComplete();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> book = bookList.get(position);
                Intent intent = new Intent();
                // The book's bookID is passed to the detail screen as the bookId extra.
                intent.putExtra("bookId", (String) book.get("bookID"));
                intent.setClass(SearchListActivity.this, BookDetailActivity.class);
                startActivity(intent);
                SearchListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                        R.anim.umeng_fb_slide_out_from_left);
            }
        });

        adapter = new BookListAdapter(this, bookList);
        adapter.setOnReadClickListener(new BookListAdapter.ReadListener() {

            @Override
            public void onReadClick(Map<String, Object> book) {
                String booklistStr = PreferenceUtil.getString(SearchListActivity.this, Constant.BOOKSHELF_KEY);

                List<BookShelfVo> itemList = null;
                // An empty, null or "null" stored value, or a parse that returns null, starts a
                // new empty shelf.
                if (booklistStr == null || "".equals(booklistStr) || "null".equals(booklistStr)) {
                    itemList = new ArrayList<BookShelfVo>();
                } else {
                    itemList = BookShelfManager.jsonToBookList(booklistStr);
                }
                if (itemList == null) {
                    itemList = new ArrayList<BookShelfVo>();
                }

                BookShelfVo vo = new BookShelfVo();
                vo.setId((String) book.get("bookID"));
                vo.setName((String) book.get("bookName"));
                vo.setImgurl((String) book.get("coverImgPath"));
                // The book is added with fixed flags: isTryRead "3" and type "f". Its file path is
                // under the save path, named after the book id with an .epub extension.
                vo.setIsTryRead("3");
                vo.setFilePath(Constant.getSavePath() + File.separator + vo.getId() + ".epub");
                vo.setType("f");

                BookShelfManager.addBookToShelf(itemList, vo);
                // The whole shelf is written back as JSON before the reload event is posted, so
                // subscribers read the updated list.
                PreferenceUtil.putString(SearchListActivity.this, Constant.BOOKSHELF_KEY,
                        BookShelfManager.bookListToJson(itemList));

                EventBus.getDefault().post("bookshelf_reload");
                BookShelfManager.openBook(SearchListActivity.this, vo, "0");
            }
        });
        listView.setAdapter(adapter);

    }

    /**
     * Converts a JSON value recursively: objects become HashMaps, arrays become ArrayLists,
     * JSONObject.NULL becomes null, and other values are returned unchanged.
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
     * Copies each key into a HashMap, so key order is not kept.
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
     * Every element must be an object; getJSONObject throws otherwise, and the page is dropped.
     */
    private static List<Map<String, Object>> toMapList(JSONArray array) throws JSONException {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toMap(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * 获取图书列表
     */
    private void load(String category_id, String keyword) {
        // Without network only the refresh is ended; the paging state is left unchanged.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            listView.onRefreshComplete();
            return;
        }

        // memberID is sent empty when the stored login flag is not "1".
        String userId = "";
        if ("1".equals(PreferenceUtil.getString(this, "user_islogin"))) {
            userId = PreferenceUtil.getString(this, "user_memberid");
        }
        String url = "http://www.store.example/app/book_getBookList.action?category_id=" + category_id;
        url += "&pageCurrent=" + currentPage + "&size=" + perPage + "&memberID=" + userId;

        // A non-empty keyword replaces the category URL entirely. Uri.encode escapes spaces and
        // non-ASCII text for the query.
        if (keyword != null && !"".equals(keyword)) {
            url = "http://www.store.example/app/book_getSearchBookList.action?keyword=" + Uri.encode(keyword);
            url += "&pageCurrent=" + currentPage + "&size=" + perPage + "&memberID=" + userId;
        }

        HttpUtil.get(url, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(SearchListActivity.this);

            public void onStart() {
                super.onStart();
                // The blocking dialog appears only when the list is empty, that is, on the first
                // page or after a pull-down. Paging in more rows does not show it.
                if (bookList.size() == 0) {
                    loadDialog.show("加载中...");
                    loadDialog.setCanceledOnTouchOutside(false);
                }
            }

            @Override
            public void onSuccess(JSONObject responseObj) {
                super.onSuccess(responseObj);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }

                try {
                    Map<String, Object> map = toMap(new JSONObject(responseObj.get("pager").toString()));
                    // The server's page total drives the pull-up check against currentPage.
                    pageCount = (Integer) map.get("pages");
                    List<Map<String, Object>> list = toMapList(
                            new JSONArray(responseObj.get("dataList").toString()));
                    bookList.addAll(list);

                    // Membership is re-evaluated only for a logged-in user; otherwise the previous
                    // isMember value is passed on.
                    if ("1".equals(PreferenceUtil.getString(SearchListActivity.this, "user_islogin"))) {
                        String enddate = responseObj.getString("enddate");
                        if (!"".equals(enddate)) {
                            isMember = "1";
                        } else {
                            isMember = "0";
                        }
                    }
                    adapter.setIsMember(isMember);
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();

                    // Both branches advance currentPage. Equality marks the list complete; for
                    // example, with pages 2, loading page 2 sets complete and currentPage to 3.
                    if (currentPage == pageCount) {
                        listView.setIsComplete(true);
                        currentPage++;
                    } else {
                        listView.setIsComplete(false);
                        currentPage++;
                    }
                } catch (Exception e) {
                    // A parse error is only printed; rows added before the error stay in bookList.
                    e.printStackTrace();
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
}

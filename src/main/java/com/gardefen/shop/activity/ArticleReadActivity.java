/*
 * Shows one article in a WebView inside a scrolling page, together with the book's catalogue, more
 * articles of the same sort, related books, lessons, tools and experts, and buttons to share,
 * like, collect and follow. onCreate binds the views and listeners, then calls loadArticle with
 * the intent's "id" and "authorID". Its response fills the article and author maps, the catalogue
 * and the id fields, and only then starts loadRelativeList and loadArticleList, which read those
 * fields. The article body is wrapped in an HTML page. When that page finishes loading, its
 * JavaScript calls back resize with the body height, which clips long articles and shows the
 * read-more bar until readMore gets permission from the server to expand them. Picking a catalogue
 * row swaps in another article through loadArticleByCataID. The handlers share article, articleID,
 * totalWordNum and webviewHeight as mutable state.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.ArticleListAdapter;
import com.gardefen.shop.adapter.BookCatalogListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.CustomScrollView;
import com.gardefen.shop.common.ExpandListView;
import com.gardefen.shop.common.InnerListView;
import com.gardefen.shop.common.StudyLogManager;
import com.gardefen.shop.download.DownFileService;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.ToolUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 文章阅读
 */
public class ArticleReadActivity extends BaseActivity implements
        CustomScrollView.OnSrcollDireChanged {

    private TextView titleTxt;
    private TextView bookNameTxt;
    private TextView authorNameTxt;
    /**
     * Label reading "you have read N words". resize and readMore show it only when the whole
     * article is visible, and it is hidden while read_more is showing.
     */
    private TextView total_wordnum;
    /**
     * Like count. addzan parses this text as an integer to add one to it, so it must hold digits
     * only; initView writes "0" when the article has no attNum.
     */
    private TextView zan_num;
    private CircleImageView phoneImg;
    private LinearLayout contentLinear;
    private LinearLayout join_atten;
    /**
     * Bar shown under a clipped article. Tapping it calls readMore, and it is hidden again once
     * the full height is shown.
     */
    private LinearLayout read_more;
    private TextView joinAttenTxt;
    private LinearLayout view_book;

    /**
     * Stays null until the first article is rendered. The two-argument initView creates it once
     * and reuses it, while the one-argument initView destroys it and builds a new one on every
     * call.
     */
    private WebView webview;
    /**
     * Backing list of the ArticleListAdapter. loadArticleList clears and refills it in place, so
     * the adapter keeps the same list reference.
     */
    private List<Map<String, Object>> articleList = new ArrayList<Map<String, Object>>();
    /**
     * Last article map read from the server, null until loadArticle succeeds. The share and
     * reload-batch handlers read title, subjectName and sortID from it.
     */
    private Map<String, Object> article;
    /**
     * Set only by loadArticle. Catalogue navigation leaves it unchanged, so sharing still uses the
     * first author's image.
     */
    private Map<String, Object> author;
    private ArticleListAdapter adapter;
    private InnerListView cataListView;
    /**
     * Backing list of the BookCatalogListAdapter, refilled in place by loadArticle.
     */
    private List<Map<String, Object>> cataList = new ArrayList<Map<String, Object>>();
    private BookCatalogListAdapter cataAdapter;
    private ExpandListView listView;
    private LinearLayout reload_batch;
    /**
     * Starts as the intent's "id" and is replaced by loadArticleByCataID. Every request URL and
     * the study log use the current value.
     */
    private String articleID;
    /**
     * Taken from the article's "subjectID". When it is null or empty, the view-book button does
     * nothing.
     */
    private String bookID;
    /**
     * The field is set from the author map. onCreate declares a local variable of the same name,
     * which only feeds the first request.
     */
    private String authorID;
    private HorizontalScrollView bookScroller;
    private HorizontalScrollView lessonScroller;
    private HorizontalScrollView toolScroller;
    /**
     * Word count of the current article. readMore sends it as wordNum.
     */
    private int totalWordNum;
    /**
     * Full content height in CSS pixels as reported by the page. It is stored before clipping so
     * that readMore can expand the view to it.
     */
    private int webviewHeight;
    private LinearLayout share_bar;
    private CustomScrollView detail_scroller;
    private ImageView wxShare;
    private ImageView wxpyqShare;
    private LoadDialog wxloadDialog;// 微信分享加载中
    /**
     * A new UUID is made on each share click. The share callback reads this field when it
     * completes, not the value it had at click time.
     */
    private String sid;
    private ImageView zan;

    // 底部工具条
    LinearLayout mBottomView;
    /**
     * Clip height in CSS pixels. For example, content 600 high is shown as (250 + 10) times
     * density pixels, and read_more appears.
     */
    private int initWebviewHeight = 250;
    private ClearEditText editText;
    /**
     * Passed to the article adapter once and not reassigned in this class.
     */
    private String isMember = "0";
    private TextView collectBtnTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and listeners are bound and both adapters are created over the shared lists before
        // loadArticle is called, so the response callbacks find every view and adapter ready.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_read);
        titleTxt = (TextView) findViewById(R.id.title);
        bookNameTxt = (TextView) findViewById(R.id.bookname);
        authorNameTxt = (TextView) findViewById(R.id.authorNameTxt);
        total_wordnum = (TextView) findViewById(R.id.total_wordnum);
        zan_num = (TextView) findViewById(R.id.zan_num);
        phoneImg = (CircleImageView) findViewById(R.id.phoneImg);
        contentLinear = (LinearLayout) findViewById(R.id.content);
        detail_scroller = (CustomScrollView) findViewById(R.id.detail_scroller);
        // This activity receives the scroll-direction callbacks below, which slide the bottom bar
        // in and out.
        detail_scroller.setOnSrcollDireChanged(ArticleReadActivity.this);
        mBottomView = (LinearLayout) findViewById(R.id.bottom_main_bar);
        initBottomViewClickListener(ArticleReadActivity.this);
        wxloadDialog = new LoadDialog(ArticleReadActivity.this);
        share_bar = (LinearLayout) findViewById(R.id.share_bar);
        wxShare = (ImageView) findViewById(R.id.wxshare);
        wxpyqShare = (ImageView) findViewById(R.id.wxpyqshare);
        wxShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress dialog cannot be closed by touching outside it. Each of the three
                // platform callbacks dismisses it.
                wxloadDialog.show("加载中...");// 显示进度窗
                wxloadDialog.setCanceledOnTouchOutside(false);
                // The same sid goes into the shared link here and is later sent to addShareUrl.
                // This lets the server match the stored record to the link.
                sid = ToolUtil.makeUUID();
                String url = "http://www.readershop.example/m/article/detail?from=share&id="
                        + articleID + "&sid=" + sid;
                Platform.ShareParams sp = new Platform.ShareParams();
                // article and author must already be loaded. Before loadArticle succeeds, both are
                // null and the click cannot build the share.
                sp.setTitle((String) article.get("title"));
                sp.setTitleUrl(url); // 标题的超链接
                sp.setUrl(url);
                sp.setText("出自《" + article.get("subjectName") + "》");
                // The image URL is the site root plus the author's imgPath, the same form initView
                // uses for phoneImg.
                sp.setImageUrl("http://www.readershop.example"
                        + author.get("imgPath"));
                sp.setShareType(Platform.SHARE_WEBPAGE);
                // The Wechat platform shares to a chat. The handler below is the same except that
                // it uses WechatMoments.
                Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
                weixin.setPlatformActionListener(new PlatformActionListener() {

                    @Override
                    public void onError(Platform arg0, int arg1, Throwable arg2) {
                        if (wxloadDialog != null) {
                            wxloadDialog.dismiss();
                        }
                        Toast.makeText(ArticleReadActivity.this, "分享失败", 5)
                                .show();
                    }

                    @Override
                    public void onComplete(Platform arg0, int arg1,
                                           HashMap<String, Object> arg2) {
                        // 分享成功
                        if (wxloadDialog != null) {
                            wxloadDialog.dismiss();
                        }
                        // The share is recorded only after completion. addShareUrl quietly does
                        // nothing when offline or logged out.
                        addShareUrl(sid);
                    }

                    @Override
                    public void onCancel(Platform arg0, int arg1) {
                        if (wxloadDialog != null) {
                            wxloadDialog.dismiss();
                        }
                        Toast.makeText(ArticleReadActivity.this, "分享取消", 5)
                                .show();
                    }
                });
                // 执行图文分享
                weixin.share(sp);
            }
        });
        // Same flow as the Wechat share above, but it posts to WechatMoments.
        wxpyqShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                wxloadDialog.show("加载中...");// 显示进度窗
                wxloadDialog.setCanceledOnTouchOutside(false);
                sid = ToolUtil.makeUUID();
                String url = "http://www.readershop.example/m/article/detail?from=share&id="
                        + articleID + "&sid=" + sid;
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle((String) article.get("title"));
                sp.setTitleUrl(url); // 标题的超链接
                sp.setUrl(url);
                sp.setText("出自《" + article.get("subjectName") + "》");
                sp.setImageUrl("http://www.readershop.example"
                        + author.get("imgPath"));
                sp.setShareType(Platform.SHARE_WEBPAGE);
                // Only the platform differs from the handler above. The link, sid and text are
                // built the same way.
                Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);
                weixin.setPlatformActionListener(new PlatformActionListener() {

                    @Override
                    public void onError(Platform arg0, int arg1, Throwable arg2) {
                        if (wxloadDialog != null) {
                            wxloadDialog.dismiss();
                        }
                        Toast.makeText(ArticleReadActivity.this, "分享失败", 5)
                                .show();
                    }

                    @Override
                    public void onComplete(Platform arg0, int arg1,
                                           HashMap<String, Object> arg2) {
                        // 分享成功
                        if (wxloadDialog != null) {
                            wxloadDialog.dismiss();
                        }
                        addShareUrl(sid);
                    }

                    @Override
                    public void onCancel(Platform arg0, int arg1) {
                        if (wxloadDialog != null) {
                            wxloadDialog.dismiss();
                        }
                        Toast.makeText(ArticleReadActivity.this, "分享取消", 5)
                                .show();
                    }
                });
                // share runs asynchronously, and the listener set above reports the outcome.
                weixin.share(sp);
            }
        });

        // 点赞
        zan = (ImageView) findViewById(R.id.zan);
        zan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The like request and its login check are in addzan.
                addzan();
            }
        });

        // 阅读更多
        read_more = (LinearLayout) findViewById(R.id.read_more);
        read_more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                readMore();
            }
        });
        // 加入收藏
        collectBtnTxt = (TextView) findViewById(R.id.joinCollectTxt);
        LinearLayout join_collect = (LinearLayout) findViewById(R.id.join_collect);
        join_collect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addOrRemoveCollect();
            }
        });
        // 了解更多 跳转到书籍页面
        view_book = (LinearLayout) findViewById(R.id.view_book);
        view_book.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no book id the tap is ignored. Otherwise the book detail page opens with
                // the id under "bookId".
                if (bookID == null || "".equals(bookID)) {

                } else {
                    Intent intent = new Intent();
                    intent.putExtra("bookId", bookID);
                    intent.setClass(ArticleReadActivity.this,
                            BookDetailActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                            R.anim.umeng_fb_slide_out_from_left);
                }

            }
        });
        // 换一批
        reload_batch = (LinearLayout) findViewById(R.id.reload_batch);
        reload_batch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks again for articles of the same sortID. Whether a different batch comes back
                // is decided by the server.
                String sortId = (String) article.get("sortID");
                loadArticleList(sortId);
            }
        });

        editText = (ClearEditText) findViewById(R.id.search_txt);
        editText.setHintTextColor(getResources().getColor(R.color.black_bababa)); // 设置字体hint颜色
        // 搜素标题输入框监听事件
        LinearLayout LinearLayout_search = (LinearLayout) findViewById(R.id.LinearLayout_search);
        LinearLayout_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a trimmed empty keyword is rejected, so a keyword made of spaces also gets
                // the warning.
                if ("".equals(editText.getText().toString().trim())) {
                    Toast.makeText(ArticleReadActivity.this, "搜索关键字不能为空", Toast.LENGTH_LONG)
                            .show();
                } else {
                    // 友盟发送统计数据 查找频率最高的搜索内容
                    HashMap<String, String> searchMap = new HashMap<String, String>();
                    // The analytics event records the trimmed text, but the search intent receives
                    // the untrimmed text.
                    searchMap.put("searchContent", editText.getText().toString()
                            .trim());
                    MobclickAgent.onEvent(ArticleReadActivity.this,
                            "searchContent", searchMap);
                    Intent intent = new Intent();
                    intent.putExtra("keyword", editText.getText().toString());
                    intent.setClass(ArticleReadActivity.this,
                            SearchResultActivity.class);
                    // CLEAR_TOP plus finish means this reading page closes once the search results
                    // open.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                            R.anim.umeng_fb_slide_out_from_left);
                    finish();
                }
            }
        });
        LinearLayout LinearLayout_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
        LinearLayout_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // The reverse slide animations are used so that leaving looks opposite to
                // entering.
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                        R.anim.umeng_fb_slide_out_from_right);
            }
        });
        // 加入关注
        joinAttenTxt = (TextView) findViewById(R.id.joinAttenTxt);
        join_atten = (LinearLayout) findViewById(R.id.join_atten);
        join_atten.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addAttend();
            }
        });
        phoneImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The server can send the literal text "null" as an id, so that value is rejected
                // along with null and empty.
                if (authorID != null && !"".equals(authorID)
                        && !"null".equals(authorID)) {

                    openTo("expert", authorID);
                }
            }
        });

        // 相关资源
        bookScroller = (HorizontalScrollView) findViewById(R.id.book_scroller);
        lessonScroller = (HorizontalScrollView) findViewById(R.id.video_scroller);
        toolScroller = (HorizontalScrollView) findViewById(R.id.tool_scroller);

        listView = (ExpandListView) findViewById(R.id.articleall_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The click position is used directly as an index into articleList, the adapter's
                // backing list.
                Map<String, Object> item = articleList.get(arg2);
                openTo("article", (String) item.get("articleID"));
            }
        });

        // 相关目录
        cataListView = (InnerListView) findViewById(R.id.cata_list);
        cataListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int arg2, long arg3) {
                        Map<String, Object> item = cataList.get(arg2);
                        // The request starts first, and the row is highlighted and scrolled to at
                        // once, without waiting for the new article to arrive.
                        loadArticleByCataID((String) item.get("catalogueID"));
                        cataAdapter.setSelectedIndex(arg2);
                        cataAdapter.notifyDataSetChanged();
                        cataListView.setSelection(arg2);
                    }
                });

        // Both adapters wrap the field lists, so later clear and addAll calls followed by
        // notifyDataSetChanged refresh them.
        cataAdapter = new BookCatalogListAdapter(this, cataList);
        cataListView.setAdapter(cataAdapter);

        adapter = new ArticleListAdapter(this, articleList);
        adapter.setIsMember(isMember);
        listView.setAdapter(adapter);

        // articleID is stored in the field before the request, so later handlers can use it. The
        // local authorID only decides whether the first URL carries an authorID parameter.
        articleID = getIntent().getStringExtra("id");
        String authorID = getIntent().getStringExtra("authorID");
        loadArticle(articleID, authorID);
    }

    @Override
    public void onScroll(int scrollY) {

    }

    @Override
    public void onSrcollUp() {
        // 动画隐藏底部按钮
        isBottomShow = false;
        mBottomView.animate().translationY(mBottomView.getHeight());
        mBottomView.setVisibility(View.GONE);
    }

    @Override
    public void onSrollDown() {
        // The bar is made visible before it animates back to offset 0, so the slide-in can be
        // seen.
        isBottomShow = true;
        mBottomView.setVisibility(View.VISIBLE);
        mBottomView.animate().translationY(0);
    }

    /**
     * 阅读更多
     */
    private void readMore() {
        // Unlocks the rest of a clipped article. It stops with a toast when offline and redirects
        // to login when not logged in.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(ArticleReadActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        boolean islogin = checkLogin();
        if (!islogin) {
            return;
        }
        String pointUrl = "https://www.readershop.example/app/jarticle_updateReadWordNum.action";
        String memberId = PreferenceUtil.getString(this, "user_memberid");
        // The member, the article and the total word count go in the query string. Nothing is sent
        // when either check above fails.
        String url = pointUrl + "?articleID=" + articleID + "&memberID="
                + memberId + "&wordNum=" + totalWordNum;
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            // Each request has its own dialog. It is shown in onStart and dismissed in onSuccess
            // and in onFailure.
            private LoadDialog loadDialog = new LoadDialog(
                    ArticleReadActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");// 显示进度窗
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject arg1) {
                super.onSuccess(arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    Object canRead = arg1.get("canRead");
                    // canRead must be the string "1". A numeric 1 would not equal it and would
                    // fall to the balance toast, which tells the user their coin balance is too
                    // low.
                    if ("1".equals(canRead)) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) webview
                                .getLayoutParams();
                        // Converts the stored CSS height to pixels. For example, 1200 at density
                        // 2.0 gives 2400 px, with none of the 10-unit margin that resize adds.
                        lp.height = (int) (webviewHeight * getResources()
                                .getDisplayMetrics().density);
                        webview.setLayoutParams(lp);

                        // Same visibility state as the short-article branch in resize: read_more
                        // hidden, share bar and word count shown.
                        read_more.setVisibility(View.GONE);
                        share_bar.setVisibility(View.VISIBLE);
                        total_wordnum.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(ArticleReadActivity.this,
                                "您的书币余额不足，请充值后再进行阅读", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // A missing canRead key makes get throw JSONException, which ends here with a
                    // permission-check error toast.
                    Toast.makeText(ArticleReadActivity.this, "阅读权限验证错误", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * 读取文章
     *
     * @param articleID
     */
    private void loadArticle(String articleID, String authorID) {
        // Offline, no request is made and the page stays empty apart from the toast.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(ArticleReadActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        String pointUrl = "https://www.readershop.example/app/jarticle_getArticle.action";
        String memberId = PreferenceUtil.getString(this, "user_memberid");
        String url = pointUrl + "?articleID=" + articleID + "&memberID="
                + memberId;

        // authorID is appended only when it is non-empty. Otherwise the parameter is left out
        // entirely.
        if (authorID == null || "".equals(authorID)) {
            //不用拼authorID
        } else {
            url += "&authorID=" + authorID;
        }
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(
                    ArticleReadActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                // The dialog covers the whole load. loadRelativeList and loadArticleList then show
                // their own dialogs.
                loadDialog.show("加载中...");// 显示进度窗
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject arg1) {
                super.onSuccess(arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // get throws if article, author or bookCatalogList is missing. The catch then
                    // shows a failure toast, and no field has been changed yet because all
                    // assignments come after the three parses.
                    Object articleObj = arg1.get("article");
                    Object authorObj = arg1.get("author");
                    Object cataListObj = arg1.get("bookCatalogList");
                    // Each JSON value is turned back into text and parsed by flexjson into plain
                    // maps and lists. The rest of the class reads these with casts.
                    JSONDeserializer<Map<String, Object>> deserializer = new JSONDeserializer<Map<String, Object>>();
                    Map<String, Object> articleMap = deserializer
                            .deserialize(articleObj.toString());
                    JSONDeserializer<Map<String, Object>> deserializer1 = new JSONDeserializer<Map<String, Object>>();
                    Map<String, Object> authorMap = deserializer1
                            .deserialize(authorObj.toString());
                    JSONDeserializer<List<Map<String, Object>>> deserializer2 = new JSONDeserializer<List<Map<String, Object>>>();
                    List<Map<String, Object>> cataList = deserializer2
                            .deserialize(cataListObj.toString());
                    article = articleMap;
                    author = authorMap;

                    // The list is refilled in place so that cataAdapter, which holds this same
                    // list, sees the new rows.
                    ArticleReadActivity.this.cataList.clear();
                    ArticleReadActivity.this.cataList.addAll(cataList);
                    // The adapter receives the current catalogue id and works out which row to
                    // mark. The list then scrolls to that row.
                    cataAdapter.setCataId((String) article.get("catalogueID"));
                    cataAdapter.initSelectedIndex();
                    cataAdapter.notifyDataSetChanged();
                    cataListView.setSelection(cataAdapter.getSelectedIndex());

                    // These fields must be set before loadRelativeList, which builds its URL from
                    // articleID, authorID and bookID.
                    totalWordNum = (Integer) article.get("wordNum");
                    bookID = (String) article.get("subjectID");
                    // The qualified name sets the field, because the parameter authorID hides it
                    // inside this method.
                    ArticleReadActivity.this.authorID = (String) author.get("authorID");
                    // Fills the header texts and renders the HTML body, which later triggers
                    // resize.
                    initView(article, author);

                    // The related lists and the same-sort list load as two independent requests.
                    loadRelativeList();
                    String sortId = (String) article.get("sortID");
                    loadArticleList(sortId);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ArticleReadActivity.this, "加载失败", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * 读取文章
     *
     * @param catalogueID
     */
    private void loadArticleByCataID(String catalogueID) {
        // Loads another article of the same book when a catalogue row is tapped.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(ArticleReadActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        String pointUrl = "https://www.readershop.example/app/jarticle_getArticleByCataId.action";
        String memberId = PreferenceUtil.getString(this, "user_memberid");
        // Only the catalogue id and member go to the server. The article to return is chosen from
        // those.
        String url = pointUrl + "?cataID=" + catalogueID + "&memberID="
                + memberId;
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(
                    ArticleReadActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");// 显示进度窗
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject arg1) {
                super.onSuccess(arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {

                    Object articleObj = arg1.get("article");
                    JSONDeserializer<Map<String, Object>> deserializer = new JSONDeserializer<Map<String, Object>>();
                    Map<String, Object> articleMap = deserializer
                            .deserialize(articleObj.toString());
                    // articleID and totalWordNum are replaced, so later reads, likes, collects,
                    // shares and study logs refer to the new article. author and bookID stay as
                    // they were.
                    totalWordNum = (Integer) articleMap.get("wordNum");
                    articleID = (String) articleMap.get("articleID");
                    article = articleMap;
                    // The one-argument initView updates only the title, word count and body. The
                    // author, like count and collect label keep the previous article's values.
                    initView(articleMap);
                } catch (Exception e) {
                    // A missing article key or bad JSON leaves the old article on screen with a
                    // failure toast.
                    Toast.makeText(ArticleReadActivity.this, "加载失败", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * 读取文章列表
     *
     * @param sortId
     */
    private void loadArticleList(String sortId) {
        // Fills the "more articles" list for a sort. It is called after loadArticle and from the
        // reload-batch button.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(ArticleReadActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        String pointUrl = "https://www.readershop.example/app/jrecom_getArticleListBySort.action";
        String memberId = PreferenceUtil.getString(this, "user_memberid");
        // sortId comes from the article map. If the map lacks it, null is concatenated as text.
        String url = pointUrl + "?memberID=" + memberId + "&sortID=" + sortId;
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(
                    ArticleReadActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");// 显示进度窗
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject arg1) {
                super.onSuccess(arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    Object articleListObj = arg1.get("dataList");
                    JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<List<Map<String, Object>>>();
                    List<Map<String, Object>> list = deserializer
                            .deserialize(articleListObj.toString());
                    // In-place refill keeps the adapter bound to the same list.
                    articleList.clear();
                    articleList.addAll(list);
                    adapter.notifyDataSetChanged();

                    // An empty batch hides the reload-batch button. Any rows make it visible
                    // again.
                    if (list.size() == 0) {
                        reload_batch.setVisibility(View.GONE);
                    } else {
                        reload_batch.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Parse errors are ignored, and the list keeps its previous rows.
                    return;
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * 获取相关推荐
     */
    private void loadRelativeList() {
        // Unlike the other loaders, it returns quietly when offline, with no toast.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            return;
        }
        String memberId = PreferenceUtil.getString(this, "user_memberid");
        String pointUrl = "https://www.readershop.example/app/jrecom_getRelativeRecomList.action?type=android&recomType=bvt";
        // Uses the id fields, so it must run after loadArticle has set them. Calling it earlier
        // would send null values.
        String url = pointUrl + "&articleID=" + articleID + "&authorID="
                + authorID + "&bookID=" + bookID + "&memberID=" + memberId;

        HttpUtil.get(url, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(
                    ArticleReadActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");// 显示进度窗
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject arg1) {
                super.onSuccess(arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // The four lists are read one after another, each skipped when it is JSON
                    // null. A missing key throws and skips the rest: if "videoList" is absent,
                    // books are built but videos, tools and experts are not.
                    Object isLoginObj = arg1.get("bookList");
                    if (isLoginObj != null
                            && !"null".equals(isLoginObj.toString())) {
                        JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<List<Map<String, Object>>>();
                        List<Map<String, Object>> list = deserializer
                                .deserialize(isLoginObj.toString());
                        // Each builder clears its row first, so running this again does not
                        // duplicate items.
                        initRelativeBookListView(list);
                    }

                    isLoginObj = arg1.get("videoList");
                    if (isLoginObj != null
                            && !"null".equals(isLoginObj.toString())) {
                        JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<List<Map<String, Object>>>();
                        List<Map<String, Object>> list = deserializer
                                .deserialize(isLoginObj.toString());
                        initRelativeVideoListView(list);
                    }

                    isLoginObj = arg1.get("toolList");
                    if (isLoginObj != null
                            && !"null".equals(isLoginObj.toString())) {
                        JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<List<Map<String, Object>>>();
                        List<Map<String, Object>> list = deserializer
                                .deserialize(isLoginObj.toString());
                        initRelativeToolListView(list);
                    }

                    isLoginObj = arg1.get("expertList");
                    if (isLoginObj != null
                            && !"null".equals(isLoginObj.toString())) {
                        JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<List<Map<String, Object>>>();
                        List<Map<String, Object>> list = deserializer
                                .deserialize(isLoginObj.toString());
                        initRelativeExpertListView(list);
                    }

                } catch (Exception e) {
                    return;
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * 初始化相关书籍列表
     *
     * @param list
     */
    private void initRelativeBookListView(final List<Map<String, Object>> list) {
        // The scroller is hidden for an empty list but still cleared, so no stale books remain.
        LinearLayout booklist = (LinearLayout) findViewById(R.id.book_list);
        if (list.size() == 0) {
            bookScroller.setVisibility(View.GONE);
        } else {
            bookScroller.setVisibility(View.VISIBLE);
        }
        booklist.removeAllViews();
        //使用layoutInflater加载布局文件，它会在解析xml文件时将所有的layout参数转换为父容器所规定好的参数。
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> entry = list.get(i);
            // Inflating against the row without attaching it gives the item the row's layout
            // parameters. It is attached by addView below.
            View v = layoutInflater.inflate(R.layout.recombook_item, booklist, false);
            ImageView cover = (ImageView) v.findViewById(R.id.book_cover);
            TextView bookTitle = (TextView) v.findViewById(R.id.book_title);
            PicUtil.displayImage(ArticleReadActivity.this,
                    "http://www.readershop.example" + entry.get("coverImgPath"), cover);
            bookTitle.setText((String) entry.get("bookName"));
            // The bookID is carried in the tag, so each click opens the book of its own item.
            v.setTag(entry.get("bookID"));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String bookID = (String) v.getTag();
                    openTo("book", bookID);
                }
            });
            booklist.addView(v);
        }
    }

    /**
     * 初始化视频列表
     *
     * @param list
     */
    private void initRelativeVideoListView(final List<Map<String, Object>> list) {
        // The video row is held in a variable named booklist. The flow is the same as for books.
        LinearLayout booklist = (LinearLayout) findViewById(R.id.video_list);
        if (list.size() == 0) {
            lessonScroller.setVisibility(View.GONE);
        } else {
            lessonScroller.setVisibility(View.VISIBLE);
        }

        booklist.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> entry = list.get(i);
            View v = layoutInflater.inflate(R.layout.recomlesson_item, booklist, false);
            TextView lessonName = (TextView) v.findViewById(R.id.lesson_title);
            ImageView lessonImg = (ImageView) v.findViewById(R.id.lesson_image);
            TextView totalNumTxt = (TextView) v
                    .findViewById(R.id.lesson_totalNum);
            TextView studyNumTxt = (TextView) v
                    .findViewById(R.id.lesson_studyNum);
            ImageView audioLogo = (ImageView) v.findViewById(R.id.audio_logo);
            ImageView videoLogo = (ImageView) v.findViewById(R.id.video_logo);
            ImageView trylisten_logo = (ImageView) v.findViewById(R.id.trylisten_logo);
            ImageView trywatch_logo = (ImageView) v.findViewById(R.id.trywatch_logo);
            lessonName.setText((String) entry.get("title"));
            // totalNum is cast to Integer and shown with a lessons suffix, and price is shown with
            // a yuan suffix.
            totalNumTxt.setText((Integer) entry.get("totalNum") + "节课");
            studyNumTxt.setText(entry.get("price") + "元");
            // "audio" and "video" set opposite icon pairs. Any other type leaves the icons as the
            // layout defines them.
            if ("audio".equals(entry.get("type"))) {
                videoLogo.setVisibility(View.GONE);
                audioLogo.setVisibility(View.VISIBLE);
                trylisten_logo.setVisibility(View.VISIBLE);
                trywatch_logo.setVisibility(View.GONE);
            } else if ("video".equals(entry.get("type"))) {
                videoLogo.setVisibility(View.VISIBLE);
                audioLogo.setVisibility(View.GONE);
                trylisten_logo.setVisibility(View.GONE);
                trywatch_logo.setVisibility(View.VISIBLE);
            }

            PicUtil.displayImage(ArticleReadActivity.this,
                    "http://www.readershop.example" + entry.get("path"), lessonImg);
            // The whole entry is the tag. The click passes its type to openTo, so audio opens the
            // audio lesson page, video opens the lesson page, and any other type does nothing.
            v.setTag(entry);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, Object> temp = (Map<String, Object>) v.getTag();
                    openTo((String) temp.get("type"),
                            (String) temp.get("videoId"));
                }
            });
            booklist.addView(v);
        }
    }

    /**
     * 初始化工具列表
     *
     * @param list
     */
    private void initRelativeToolListView(final List<Map<String, Object>> list) {
        // Builds the tool row. Tapping an item opens its detail page, and its button opens the
        // file directly.
        LinearLayout toollist = (LinearLayout) findViewById(R.id.tool_list);
        if (list.size() == 0) {
            toolScroller.setVisibility(View.GONE);
        } else {
            toolScroller.setVisibility(View.VISIBLE);
        }

        toollist.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> entry = list.get(i);
            View v = layoutInflater.inflate(R.layout.recomtool_item, toollist, false);
            ImageView toolImg = (ImageView) v.findViewById(R.id.tool_image);
            TextView listenlessonName = (TextView) v
                    .findViewById(R.id.tool_title);
            TextView teacherName = (TextView) v.findViewById(R.id.tool_price);
            Button buttonView = (Button) v.findViewById(R.id.button_view);
            listenlessonName.setText((String) entry.get("affixName"));
            teacherName.setText(entry.get("price") + "元");
            // Suffixes are matched with the leading dot. For example, ".pdf" matches nothing and
            // keeps the layout's default image.
            String suffix = (String) entry.get("affixType");
            if (".doc".equals(suffix) || ".docx".equals(suffix)) {
                toolImg.setImageResource(R.drawable.tool_doc);
            } else if (".xls".equals(suffix) || ".xlsx".equals(suffix)) {
                toolImg.setImageResource(R.drawable.tool_xls);
            } else if (".ppt".equals(suffix) || ".pptx".equals(suffix)) {
                toolImg.setImageResource(R.drawable.tool_ppt);
            }
            // Item clicks open the tool page by affixID through openTo.
            v.setTag(entry.get("affixID"));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = (String) v.getTag();
                    openTo("tool", id);
                }
            });
            buttonView.setTag(entry);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The file button requires login. Without it checkLogin opens the login page
                    // and nothing is opened.
                    boolean islogin = checkLogin();
                    if (!islogin) {
                        return;
                    }

                    Map<String, Object> temp = (Map<String, Object>) v.getTag();
                    DownFileService downFileService = new DownFileService(ArticleReadActivity.this);
                    // DownFileService receives the file path and id and decides how to fetch and
                    // open the file.
                    downFileService.preOpenFile((String) temp.get("affixPath"), (String) temp.get("affixID"));
                }
            });

            // Only "0" hides the button. Any other value, including a missing one, shows it.
            if ("0".equals(entry.get("canView"))) {
                buttonView.setVisibility(View.GONE);
            } else {
                buttonView.setVisibility(View.VISIBLE);
            }
            toollist.addView(v);
        }
    }

    /**
     * 初始化相关专家列表
     *
     * @param list
     */
    private void initRelativeExpertListView(List<Map<String, Object>> list) {
        // The expert row has no scroller toggle. It is cleared and refilled even when the list is
        // empty.
        LinearLayout explist = (LinearLayout) findViewById(R.id.expert_list);
        explist.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> entry = list.get(i);
            View v = layoutInflater.inflate(R.layout.recomexpert_item, explist, false);
            CircleImageView img = (CircleImageView) v
                    .findViewById(R.id.phoneImg);
            TextView expertName = (TextView) v
                    .findViewById(R.id.authorNameTxt);
            PicUtil.displayImage(ArticleReadActivity.this,
                    "http://www.readershop.example" + entry.get("imgPath"), img);
            expertName.setText((String) entry.get("authorName"));
            v.setTag(entry.get("authorID"));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String authorId = (String) v.getTag();
                    openTo("expert", authorId);
                }
            });
            explist.addView(v);
        }
    }

    /**
     * 页面跳转统一处理
     */
    private void openTo(String type, String id) {
        // Maps a type string to a target page and passes the id. Unmatched types do nothing. Books
        // use the "bookId" extra, and every other page uses "id".
        if ("article".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            // CLEAR_TOP opens another article on this same screen class and clears any activities
            // above an existing instance in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(this, ArticleReadActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
        } else if ("book".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(this, BookDetailActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
        } else if ("suitbook".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(this, BookSuitDetailActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
        } else if ("audio".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(this, LessonAudioViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
        } else if ("video".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(this, LessonViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
        } else if ("expert".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(this, ExpertViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
        } else if ("tool".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(this, ToolViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
        }
    }

    private void initView(Map<String, Object> article, Map<String, Object> author) {
        // Only the followed state changes the label. Otherwise it keeps whatever text it had
        // before.
        if ("1".equals(author.get("isFocus"))) {
            joinAttenTxt.setText("— 关注");
        }

        // Both states are written here, so the collect label always matches the loaded article.
        if ("1".equals(article.get("ifCollect"))) {
            collectBtnTxt.setText("— 收藏");
        } else {
            collectBtnTxt.setText("+ 收藏");
        }
        // Titles can contain HTML, which Html.fromHtml renders as styled text.
        titleTxt.setText(Html.fromHtml((String) article.get("title")));
        bookNameTxt.setText("出自《" + (String) article.get("subjectName") + "》");
        authorNameTxt.setText((String) author.get("authorName"));

        total_wordnum.setText("(您已阅读" + article.get("wordNum") + "字)");
        // A missing attNum becomes "0", which keeps the label numeric for addzan.
        zan_num.setText(article.get("attNum") == null ? "0" : "" + article.get("attNum"));

        PicUtil.displayImage(ArticleReadActivity.this,
                "http://www.readershop.example" + author.get("imgPath"), phoneImg);

        String content = (String) article.get("content");
        // 第一次加载文章时，初始化webview，并绑定setting 以及 addJavascriptInterface;

        if (webview == null) {
            webview = new WebView(this);
            WebSettings settings = webview.getSettings();
            settings.setJavaScriptEnabled(true);
            webview.setSaveEnabled(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setLoadWithOverviewMode(true);
            contentLinear.addView(webview);
        }
        // After each page load, the page's JavaScript calls resize with the body's scroll height
        // through the interface registered below.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webview.loadUrl("javascript:ArticleReadActivity.resize(document.body.scrollHeight)");
                super.onPageFinished(view, url);
            }
        });
        // Exposes this activity to page scripts under the name "ArticleReadActivity". Only methods
        // annotated with JavascriptInterface, here resize, can be called.
        webview.addJavascriptInterface(this, "ArticleReadActivity");
        // Styles for mobile reading: device-width viewport, 18px justified text, indented
        // paragraphs and images scaled to the page width.
        StringBuffer head = new StringBuffer(500);
        head.append("<head> <meta name=\"viewport\" content=\"width=device-width, "
                + "initial-scale=1.0, user-scalable=no\">");
        head.append("<style type=\"text/css\">");
        head.append("body {text-align:justify;font-size:18px;line-height:30px;"
                + "padding:0 15px;}");
        head.append("p,div{text-indent:2em;}");
        head.append("img{max-width: 100%; width:100%; height:auto;}");
        head.append("</style></head>");

        StringBuffer html = new StringBuffer(500);
        html.append("<html>");
        html.append(head.toString());
        html.append("<body>");
        // The server's content is inserted into the body as it is, without escaping.
        html.append(content);
        html.append("</body>");
        html.append("</html>");
        // With a null base URL, the page loads as about:blank, so the content needs absolute image
        // URLs.
        webview.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8",
                null);

    }

    /**
     * Page script calls this on a background thread, so all view work is posted to the UI thread.
     */
    @JavascriptInterface
    public void resize(final float height) {

        // 切换到主线程执行
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The full height is stored before clipping so that readMore can later expand to
                // it.
                webviewHeight = (int) height;
                float size = height;
                // Example at density 3.0: height 800 is clipped to 250, read_more shows, and the
                // view gets (250 + 10) × 3 = 780 px. Height 180 shows everything at 190 × 3 = 570
                // px.
                if (size > initWebviewHeight) {
                    size = initWebviewHeight;
                    read_more.setVisibility(View.VISIBLE);
                    total_wordnum.setVisibility(View.GONE);
                    share_bar.setVisibility(View.GONE);
                } else {
                    read_more.setVisibility(View.GONE);
                    total_wordnum.setVisibility(View.VISIBLE);
                    share_bar.setVisibility(View.VISIBLE);
                }

                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                // The width is the full screen width in pixels. Horizontal padding comes from the
                // page's CSS.
                int contentWidth = (int) (screenWidth);
                int contentHeight = (int) ((size + 10) * getResources()
                        .getDisplayMetrics().density);

                // New params replace the old ones. readMore later changes the height on this same
                // params object.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        contentWidth, contentHeight);
                webview.setLayoutParams(params);
            }
        });
    }

    private void initView(Map<String, Object> article) {
        titleTxt.setText(Html.fromHtml((String) article.get("title")));

        total_wordnum.setText("(您已阅读" + article.get("wordNum") + "字)");

        String content = (String) article.get("content");

        // The old view is removed and destroyed so that the new article starts from a fresh page
        // and a fresh height callback.
        if (webview != null) {
            contentLinear.removeView(webview);
            webview.destroy();
            webview = null;
        }

        if (webview == null) {
            webview = new WebView(this);
            // Unlike the first render, only JavaScript is enabled here. The layout algorithm and
            // overview settings are not set.
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setSaveEnabled(true);
            contentLinear.addView(webview);
        }
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // As in the first render, the finished page reports its height to resize, which
                // clips the new article again.
                webview.loadUrl("javascript:ArticleReadActivity.resize(document.body.scrollHeight)");
                super.onPageFinished(view, url);
            }
        });
        webview.addJavascriptInterface(this, "ArticleReadActivity");
        StringBuffer head = new StringBuffer(500);
        head.append("<head> <meta name=\"viewport\" content=\"width=device-width, "
                + "initial-scale=1.0, user-scalable=no\">");
        head.append("<style type=\"text/css\">");

        head.append("body {text-align:justify;font-size:18px;line-height:30px;"
                + "padding:0 15px;}");
        head.append("p,div{text-indent:2em;}");
        head.append("img{max-width: 100%; width:100%; height:auto;}");
        head.append("</style></head>");

        StringBuffer html = new StringBuffer(500);
        html.append("<html>");
        html.append(head.toString());
        html.append("<body>");
        html.append(content);
        html.append("</body>");
        html.append("</html>");
        // The same HTML wrapper as the two-argument initView is used, so both render paths produce
        // the same style.
        webview.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8",
                null);

    }

    /**
     * 添加微信分享记录
     */
    private void addShareUrl(String sid) {
        // Records a completed share. It returns quietly when offline or logged out, without
        // redirecting to login.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            return;
        }
        boolean islogin = "1".equals(PreferenceUtil.getString(this, "user_islogin"));
        if (!islogin) {
            return;
        }
        String pointUrl = "https://www.readershop.example/app/jarticle_share.action";
        String memberId = PreferenceUtil.getString(this, "user_memberid");
        RequestParams params = new RequestParams();
        params.put("memberId", memberId);
        params.put("sid", sid);
        // The URL is rebuilt from the current articleID and must match the link that was shared
        // for the sid to line up.
        params.put("url", "http://www.readershop.example/m/article/detail?from=share&id="
                + articleID + "&sid=" + sid);
        // The POST response is not read, and success or failure changes nothing on screen.
        HttpUtil.post(pointUrl, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(JSONObject arg1) {
                super.onSuccess(arg1);
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
            }
        });
    }

    /**
     * 添加关注
     */
    private void addAttend() {
        // Offline shows a toast. Not logged in opens the login page through checkLogin.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(ArticleReadActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }

        boolean islogin = checkLogin();
        if (!islogin) {
            return;
        }

        String pointUrl = "https://www.readershop.example/app/jauthor_addFocus.action";
        String memberId = PreferenceUtil.getString(this, "user_memberid");
        // Sends the author from the field set by loadArticle.
        String url = pointUrl + "?authorID=" + authorID + "&memberID="
                + memberId;
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(
                    ArticleReadActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");// 显示进度窗
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject arg1) {
                super.onSuccess(arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    Object isLoginObj = arg1.get("isFocus");
                    // The client trusts the returned isFocus. "1" marks the author followed, and
                    // anything else marks them unfollowed, so the same call works as a toggle.
                    if ("1".equals(isLoginObj)) {
                        joinAttenTxt.setText("— 关注");
                        Toast.makeText(ArticleReadActivity.this, "关注成功", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        joinAttenTxt.setText("+ 关注");
                        Toast.makeText(ArticleReadActivity.this, "取消关注成功", Toast.LENGTH_LONG)
                                .show();
                    }
                } catch (Exception e) {
                    // A missing isFocus key throws, and the label stays unchanged.
                    Toast.makeText(ArticleReadActivity.this, "操作失败", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });

    }

    /**
     * 添加收藏
     */
    private void addOrRemoveCollect() {
        // Toggles the collected state of the current article.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(ArticleReadActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }

        boolean islogin = checkLogin();
        if (!islogin) {
            return;
        }

        String pointUrl = "https://www.readershop.example/app/user_addOrRemoveCollect.action";
        String memberId = PreferenceUtil.getString(this, "user_memberid");
        // collectType is fixed at 1 for articles. targetID is the current articleID, which can
        // change through catalogue navigation.
        String url = pointUrl + "?memberID=" + memberId + "&targetID="
                + articleID + "&collectType=1";
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(
                    ArticleReadActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");// 显示进度窗
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject arg1) {
                super.onSuccess(arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    Object isLoginObj = arg1.get("ifCollect");
                    // "1" means the article is now collected. Anything else is treated as removed
                    // and the label flips back to "+".
                    if ("1".equals(isLoginObj)) {
                        collectBtnTxt.setText("— 收藏");
                        Toast.makeText(ArticleReadActivity.this, "添加收藏成功", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        collectBtnTxt.setText("+ 收藏");
                        Toast.makeText(ArticleReadActivity.this, "删除收藏成功", Toast.LENGTH_LONG)
                                .show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ArticleReadActivity.this, "操作失败", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * 添加点赞
     */
    private void addzan() {
        // Sends a like for the current article after the network and login checks.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(ArticleReadActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        boolean islogin = checkLogin();
        if (!islogin) {
            return;
        }
        String pointUrl = "https://www.readershop.example/app/jarticle_addZan.action";
        String memberId = PreferenceUtil.getString(this, "user_memberid");
        String url = pointUrl + "?memberID=" + memberId + "&targetID="
                + articleID;
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(
                    ArticleReadActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");// 显示进度窗
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                super.onSuccess(jsonObject);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }

                try {
                    // The err_msg text selects the outcome. "success" raises the count, "isZan"
                    // reports that the user already liked it, and any other value gets a generic
                    // done toast.
                    if ("success".equals(jsonObject.getString("err_msg"))) {

                        Toast.makeText(ArticleReadActivity.this, "点赞成功", Toast.LENGTH_LONG).show();
                        // Adds one on screen, without reloading from the server. For example, "12"
                        // becomes "13". Non-digit text throws here after the toast and is ignored.
                        int zannum = Integer.valueOf((String) zan_num.getText());
                        zan_num.setText(zannum + 1 + "");

                    } else if ("isZan".equals(jsonObject.getString("err_msg"))) {
                        Toast.makeText(ArticleReadActivity.this, "已经点赞", Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(ArticleReadActivity.this, "点赞完成", Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    return;
                }

            }

            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }

            }

        });
    }

    private boolean checkLogin() {
        // Logged in means the stored flag equals "1". Any other value, including none, counts as
        // logged out.
        String isLogin = PreferenceUtil.getString(this, "user_islogin");
        if (!"1".equals(isLogin)) {
            // Shows a hint and opens the login page. The caller then stops, and the user must
            // start the action again after logging in.
            SvoToast.showHint(ArticleReadActivity.this,
                    "请您登录后操作", 5);
            Intent intent = new Intent();
            intent.setClass(this, UserLoginActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
            return false;
        }
        return true;
    }

    /**
     * 页面恢复
     */
    @Override
    public void onResume() {
        super.onResume();
        // Starts a study log of kind "2" for the current article each time the page comes to the
        // front.
        StudyLogManager.begin(this, "2", articleID);
    }

    /**
     * 页面暂停
     */
    @Override
    public void onPause() {
        super.onPause();
        // Ends the log with the articleID current at pause time. This may differ from the id
        // passed to begin if a catalogue row was picked in between.
        StudyLogManager.end(this, "2", articleID);
    }
}

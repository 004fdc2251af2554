/*
 * Runs a discovery tab built on a pull-to-refresh list. The list's header holds a banner carousel,
 * five column radio buttons, recommendation strips, membership info and shortcut buttons, and its
 * body shows one paged list for the selected column. selectColumn sets currentColumn, swaps the
 * adapter, toggles header sections and fires an "init" load plus any recommendation request; pull
 * gestures route through loadListByTab to the same loader with "more". All five loaders share
 * currentPage, perPage and pageCount, so paging state belongs to whichever column was selected
 * last, and each successful page is appended to that column's list. Taps on list rows and header
 * strips go through openTo, while EventBus messages update login panels and the cart badge.
 */
package com.gardefen.shop.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.utils.TimeConvert;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.ArticleReadActivity;
import com.gardefen.shop.activity.BookDetailActivity;
import com.gardefen.shop.activity.BookSuitDetailActivity;
import com.gardefen.shop.activity.ExpertViewActivity;
import com.gardefen.shop.activity.LessonAudioViewActivity;
import com.gardefen.shop.activity.LessonViewActivity;
import com.gardefen.shop.activity.RankListActivity;
import com.gardefen.shop.activity.RentOrderActivity;
import com.gardefen.shop.activity.RewardPolicyActivity;
import com.gardefen.shop.activity.SearchResultActivity;
import com.gardefen.shop.activity.ShopCarActivity;
import com.gardefen.shop.activity.ToolViewActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.adapter.ArticleListAdapter;
import com.gardefen.shop.adapter.BookListAdapter;
import com.gardefen.shop.adapter.ExpertListAdapter;
import com.gardefen.shop.adapter.LessonListAdapter;
import com.gardefen.shop.adapter.ToolsListAdapter;
import com.gardefen.shop.agent.activity.AgentProdListActivity;
import com.gardefen.shop.agent.activity.AgentProdViewActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.ShopCarManager;
import com.gardefen.shop.common.ShopCarVo;
import com.gardefen.shop.common.slideview.AbSlidingPlayView;
import com.gardefen.shop.download.DownFileService;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.StringUtil;
import com.gardefen.shop.util.ToolUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 发现--资源
 *
 */
public class FindFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Request code passed to EasyPermissions.requestPermissions in viewFile; it comes back with
     * the grant and deny callbacks, though neither of them branches on it here.
     */
    private static final int RC_STORAGE_PERM = 123;
    private View rootView;
    /**
     * Backing list for the article adapter; each row is a map deserialized from JSON and read for
     * "articleID" on tap. Pull-down refresh and switching to the tool column both clear it.
     */
    private List<Map<String, Object>> articleList = new ArrayList<>(); // 文章列表
    /**
     * These lists, like articleList, are each wrapped by an adapter created once, so every loader
     * changes them in place with clear and addAll; assigning a new list to the field would leave
     * the adapter showing the old one.
     */
    private List<Map<String, Object>> bookList = new ArrayList<>();
    private List<Map<String, Object>> lessonList = new ArrayList<>();
    private List<Map<String, Object>> expertList = new ArrayList<>();
    private List<Map<String, Object>> toolList = new ArrayList<>();
    private ArticleListAdapter articleAdapter;
    private ToolsListAdapter toolAdapter; // 工具列表适配器
    private BookListAdapter bookAdapter;
    private LessonListAdapter lessonAdapter;
    private ExpertListAdapter expertAdapter;
    /**
     * The refreshable list. Its inner ListView carries the header view as position 0, so row
     * positions from the item listener are one past the index in the backing list.
     */
    private PullToRefreshListView listView;
    private ClearEditText editText;
    private Activity activity;
    private LinearLayout linearLayout_shopcar;
    /**
     * shopcarNumTxt is the cart badge filled by loadCarNum; the four "more" links are hidden by
     * setRecomListHidden and shown again only in the free-read column.
     */
    private TextView shopcarNumTxt, moreLessonView, moreAgentLessonView, moreBookView, moreToolView;
    private AbSlidingPlayView mSlidingPlayView;// 轮播
    /**
     * Banner entries from loadHotList, each with "imgPath" and "mobileUrl". Null until the first
     * successful response, which makes the initThemeList call in onCreateView return early on a
     * fresh instance.
     */
    private List<Map<String, Object>> adImgList; // 首页轮播图列表
    private RadioButton radioFreeread, radioBook, radioVideo, radioExpert, radioTool;
    private LinearLayout LinearLayout_rentread, LinearLayout_memberinfo, linear_recom_booklist, booksort_bar, linear_recom_videolist, linear_recom_toollist, linear_recom_expertlist, linear_recom_agentlesson, linear_rank;
    private TextView bookScrollerTitleTxt, videoScrollerTitleTxt, toolScrollerTitleTxt, expertScrollerTitleTxt, memberinfoTxt;
    private LinearLayout freereadTitleTxt;
    private Button booksort_recommand, booksort_pubdate, booksort_salenum;
    /**
     * "1" or "0"; rewritten from the article response's "enddate" field and handed to the article
     * adapter. Starts as "0", so the member panel is shown at view creation only if a previous
     * load on this instance set it.
     */
    private String isMember = "0";
    /**
     * Next page to request, 1-based. Shared by all five column loaders; each "init" load resets it
     * to 1 and each successful page adds 1.
     */
    private int currentPage = 1;
    /**
     * Sent as the "size" parameter of every paged request.
     */
    private int perPage = 10;
    /**
     * Total pages from the most recent response's "pager.pages". Pull-up keeps loading while
     * currentPage is at most this value, or while it is -1.
     */
    private int pageCount = 1;

    /**
     * Set only by selectColumn; the item-click listener and loadListByTab both branch on it. Note
     * the expert column is 3 and the tool column is 4.
     */
    private int currentColumn = 0; // 当前栏目 0-->最新文章 1-->最新书籍 2-->最新视频 3-->最新作者 4-->工具
    /**
     * "recommand" makes loadBookList use the recommendation endpoint; "time" and "sale" switch to
     * the sorted endpoint and are sent as its sortType. The value survives column switches, so
     * returning to the book column keeps the last chosen order.
     */
    private String sortType = "recommand"; // 列表排序类型

    @Override
    public void onAttach(Activity activity) {
        // The stored activity is used by most methods for toasts, dialogs, image loading and
        // intents instead of calling getActivity() each time.
        super.onAttach(activity);
        // 在这里获取到FragmentActivity的实例
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Registered once per created view and unregistered in onDestroyView, so a recreated view
        // registers again without being subscribed twice.
        EventBus.getDefault().register(this);
        rootView = inflater.inflate(R.layout.tab_find_fragment, container, false);
        editText = rootView.findViewById(R.id.search_txt);
        editText.setHintTextColor(getResources().getColor(R.color.black_bababa));
        LinearLayout LinearLayout_search = rootView.findViewById(R.id.LinearLayout_search);
        LinearLayout_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input stops with a toast. The analytics event gets the
                // trimmed keyword while the intent extra carries the raw text, e.g. "  tea " logs
                // "tea" but passes "  tea ".
                if ("".equals(editText.getText().toString().trim())) {
                    Toast.makeText(activity, "搜索关键字不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("searchContent", editText.getText().toString().trim());
                MobclickAgent.onEvent(activity, "searchContent", map);
                Intent intent = new Intent();
                intent.putExtra("keyword", editText.getText().toString());
                intent.setClass(activity, SearchResultActivity.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        listView = rootView.findViewById(R.id.articleall_list);
        // 设置上拉加载更多
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            // Pull-down empties all five row lists, not only the current column's, and resets
            // currentPage to 1; loadListByTab then loads with "more", which here fetches page 1
            // into the emptied list because the reset already happened.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                articleList.clear();
                bookList.clear();
                lessonList.clear();
                expertList.clear();
                toolList.clear();
                currentPage = 1;
                loadListByTab();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example with pages = 3: after the init load currentPage is 2; pulls load pages 2
                // and 3, leaving currentPage at 4; the next pull finds 4 > 3 and only marks the
                // list complete and ends the refresh animation.
                if (currentPage <= pageCount || pageCount == -1) {
                    loadListByTab();
                } else {
                    listView.setIsComplete(true);
                    listView.onRefreshComplete();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each branch subtracts one from position to skip the header view at position 0,
                // then reads the id key that the matching detail screen expects.
                if (currentColumn == 0) {
                    Map<String, Object> article = articleList.get(position - 1);
                    openTo("article", (String) article.get("articleID"));
                } else if (currentColumn == 1) {
                    Map<String, Object> book = bookList.get(position - 1);
                    // Books flagged with ifSuit "1" open the suit detail screen; any other value,
                    // including a missing flag, opens the single-book screen.
                    if ("1".equals(book.get("ifSuit"))) {
                        openTo("suitbook", (String) book.get("bookID"));
                    } else {
                        openTo("book", (String) book.get("bookID"));
                    }
                } else if (currentColumn == 2) {
                    Map<String, Object> lesson = lessonList.get(position - 1);
                    // The lesson's own "type" string becomes the openTo type, so "audio" and
                    // "video" choose different players and any other value opens nothing.
                    String type = (String) lesson.get("type");
                    openTo(type, (String) lesson.get("videoId"));
                } else if (currentColumn == 3) {
                    Map<String, Object> expert = expertList.get(position - 1);
                    openTo("expert", (String) expert.get("authorID"));
                } else if (currentColumn == 4) {
                    Map<String, Object> tool = toolList.get(position - 1);
                    openTo("tool", (String) tool.get("affixID"));
                }
            }
        });
        // 购物车
        linearLayout_shopcar = rootView.findViewById(R.id.LinearLayout_shopcar);
        // Opens the cart screen; the badge is refreshed separately through the "shopcar_changed"
        // event.
        linearLayout_shopcar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ShopCarActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });
        shopcarNumTxt = rootView.findViewById(R.id.shopcar_num);
        // Header layout inflated with the container only for layout params and not attached; it is
        // then given AbsListView params because it becomes a ListView header, which requires that
        // params type.
        View currentPageView = inflater.inflate(R.layout.tab_find_adv, container, false);
        currentPageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mSlidingPlayView = (AbSlidingPlayView) currentPageView.findViewById(R.id.mAbSlidingPlayView);
        LinearLayout_rentread = currentPageView.findViewById(R.id.LinearLayout_rentread);
        LinearLayout_memberinfo = currentPageView.findViewById(R.id.LinearLayout_memberinfo);
        memberinfoTxt = currentPageView.findViewById(R.id.memberinfo);
        radioFreeread = currentPageView.findViewById(R.id.id_column_freeread);
        radioBook = currentPageView.findViewById(R.id.id_column_book);
        radioVideo = currentPageView.findViewById(R.id.id_column_video);
        radioExpert = currentPageView.findViewById(R.id.id_column_expert);
        radioTool = currentPageView.findViewById(R.id.id_column_tool);
        linear_recom_booklist = currentPageView.findViewById(R.id.recom_booklist);
        booksort_bar = currentPageView.findViewById(R.id.booksort_bar);
        linear_recom_videolist = currentPageView.findViewById(R.id.recom_videolist);
        linear_recom_toollist = currentPageView.findViewById(R.id.recom_toollist);
        linear_recom_expertlist = currentPageView.findViewById(R.id.recom_expertlist);

        bookScrollerTitleTxt = currentPageView.findViewById(R.id.book_scroller_title);
        videoScrollerTitleTxt = currentPageView.findViewById(R.id.video_scroller_title);
        toolScrollerTitleTxt = currentPageView.findViewById(R.id.tool_scroller_title);
        expertScrollerTitleTxt = currentPageView.findViewById(R.id.expert_scroller_title);
        freereadTitleTxt = currentPageView.findViewById(R.id.freeread_title);

        booksort_recommand = currentPageView.findViewById(R.id.booksort_recommand);
        booksort_pubdate = currentPageView.findViewById(R.id.booksort_pubdate);
        booksort_salenum = currentPageView.findViewById(R.id.booksort_salenum);
        // Each of the three sort buttons highlights itself, resets the other two to the white
        // style, sets sortType and reloads the book list from page 1. The bar holding them is
        // visible only in the book column.
        booksort_recommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                booksort_recommand.setBackgroundResource(R.drawable.buttonpurple_round);
                booksort_recommand.setTextColor(ContextCompat.getColor(activity, R.color.bg_white));
                booksort_pubdate.setBackgroundResource(R.drawable.buttonwhite_round);
                booksort_pubdate.setTextColor(ContextCompat.getColor(activity, R.color.black_333333));
                booksort_salenum.setBackgroundResource(R.drawable.buttonwhite_round);
                booksort_salenum.setTextColor(ContextCompat.getColor(activity, R.color.black_333333));
                sortType = "recommand"; // 推荐
                // loadBookList("init") itself resets currentPage and clears bookList, so no reset
                // is needed here.
                loadBookList("init");
            }
        });
        booksort_pubdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                booksort_pubdate.setBackgroundResource(R.drawable.buttonpurple_round);
                booksort_pubdate.setTextColor(ContextCompat.getColor(activity, R.color.bg_white));
                booksort_recommand.setBackgroundResource(R.drawable.buttonwhite_round);
                booksort_recommand.setTextColor(ContextCompat.getColor(activity, R.color.black_333333));
                booksort_salenum.setBackgroundResource(R.drawable.buttonwhite_round);
                booksort_salenum.setTextColor(ContextCompat.getColor(activity, R.color.black_333333));
                sortType = "time"; // 时间
                loadBookList("init");
            }
        });
        booksort_salenum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                booksort_salenum.setBackgroundResource(R.drawable.buttonpurple_round);
                booksort_salenum.setTextColor(ContextCompat.getColor(activity, R.color.bg_white));
                booksort_pubdate.setBackgroundResource(R.drawable.buttonwhite_round);
                booksort_pubdate.setTextColor(ContextCompat.getColor(activity, R.color.black_333333));
                booksort_recommand.setBackgroundResource(R.drawable.buttonwhite_round);
                booksort_recommand.setTextColor(ContextCompat.getColor(activity, R.color.black_333333));
                sortType = "sale"; // 销售
                loadBookList("init");
            }
        });

        linear_recom_agentlesson = currentPageView.findViewById(R.id.agentlesson_videolist);
        moreLessonView = currentPageView.findViewById(R.id.more_lesson);
        moreAgentLessonView = currentPageView.findViewById(R.id.more_agentlesson);
        moreBookView = currentPageView.findViewById(R.id.more_book);
        moreToolView = currentPageView.findViewById(R.id.more_tool);
        // The "more" links reuse selectColumn so the checked radio button, header sections and
        // list adapter stay consistent with the column shown.
        moreLessonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColumn("lesson");
            }
        });
        // Agent lessons have no column of their own; this link leaves the tab for a separate list
        // screen.
        moreAgentLessonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AgentProdListActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });
        moreBookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColumn("book");
            }
        });
        moreToolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColumn("tool");
            }
        });

        // Shown when the user is not a member (LinearLayout_rentread visible); opens the rental
        // order screen.
        Button button_openrent = currentPageView.findViewById(R.id.button_openrent);
        button_openrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), RentOrderActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        // Rank block visible only in the free-read column; its two buttons open the rank list and
        // the reward policy screens.
        linear_rank = currentPageView.findViewById(R.id.linear_rank);
        Button btn_ranklist = currentPageView.findViewById(R.id.btn_ranklist);
        btn_ranklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), RankListActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });
        Button btn_policy = currentPageView.findViewById(R.id.btn_policy);
        btn_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), RewardPolicyActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        // Must run after the radio buttons are looked up from the header, since it attaches
        // listeners to those fields.
        initRadioColumnClickListener();

        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        listView.getRefreshableView().addHeaderView(currentPageView);
        // The tab starts in the article column (currentColumn 0), so the article adapter is
        // attached first and receives the current member flag.
        articleAdapter = new ArticleListAdapter(getActivity(), articleList);
        articleAdapter.setIsMember(isMember);
        articleAdapter.notifyDataSetInvalidated();
        listView.setAdapter(articleAdapter);

        // On a fresh instance isMember is "0" and this is skipped; the article response decides
        // the panels later.
        if ("1".equals(isMember)) {
            // 是租借用户
            LinearLayout_memberinfo.setVisibility(View.VISIBLE);
            LinearLayout_rentread.setVisibility(View.GONE);
        }
        // Start-up order: cart badge from stored preferences, page 1 of articles, then the header
        // recommendation strips. initThemeList draws the banner now only if adImgList already
        // holds data; otherwise loadHotList's response draws it.
        loadCarNum();
        loadArticleList("init");
        loadHotList();// 首页看推荐列表
        initThemeList();
        return rootView;
    }

    /**
     * 打开type
     */
    private void openTo(String type, String id) {
        // Maps a type string to a detail screen. Book and suit-book screens receive the id as
        // "bookId", all others as "id"; an unknown or null type starts nothing.
        if ("article".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(activity, ArticleReadActivity.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        } else if ("book".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(activity, BookDetailActivity.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        } else if ("suitbook".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(activity, BookSuitDetailActivity.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        } else if ("audio".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(activity, LessonAudioViewActivity.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        } else if ("video".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(activity, LessonViewActivity.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        } else if ("expert".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(activity, ExpertViewActivity.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        } else if ("tool".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(activity, ToolViewActivity.class);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }
    }

    /**
     * 单选按钮点击事件监听
     */
    private void initRadioColumnClickListener() {
        // Each radio button delegates to selectColumn; the video button uses the key "lesson".
        radioFreeread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColumn("freeread");
            }
        });
        radioBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColumn("book");
            }
        });
        radioVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColumn("lesson");
            }
        });
        radioExpert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColumn("expert");
            }
        });
        radioTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColumn("tool");
            }
        });
    }

    /**
     * 选中某个栏目显示其列表
     */
    private void selectColumn(String columnKey) {
        // Every branch checks its radio button, sets currentColumn, attaches its adapter, hides
        // all optional header sections and then shows only its own, and starts loads. The
        // free-read branch restores the full header layout.
        if ("freeread".equals(columnKey)) {
            radioFreeread.setChecked(true);
            currentColumn = 0;
            // Leaving the tool column clears the tool rows; the tool branch likewise clears the
            // article rows.
            toolList.clear();
            if (articleAdapter == null) {
                articleAdapter = new ArticleListAdapter(getActivity(), articleList);
            }
            setRecomListHidden();
            linear_rank.setVisibility(View.VISIBLE);
            linear_recom_agentlesson.setVisibility(View.VISIBLE);
            moreBookView.setVisibility(View.VISIBLE);
            moreLessonView.setVisibility(View.VISIBLE);
            moreToolView.setVisibility(View.VISIBLE);
            moreAgentLessonView.setVisibility(View.VISIBLE);
            bookScrollerTitleTxt.setText("新书上架");
            linear_recom_booklist.setVisibility(View.VISIBLE);
            booksort_bar.setVisibility(View.GONE);
            videoScrollerTitleTxt.setText("热门好课");
            linear_recom_videolist.setVisibility(View.VISIBLE);
            toolScrollerTitleTxt.setText("热门工具");
            linear_recom_toollist.setVisibility(View.VISIBLE);
            freereadTitleTxt.setVisibility(View.VISIBLE);
            listView.setAdapter(articleAdapter);
            // Reloads every header strip, which also puts the hot books back into the book strip
            // after the book column filled it with bestsellers.
            loadHotList();
            loadArticleList("init");
        } else if ("book".equals(columnKey)) {
            freereadTitleTxt.setVisibility(View.GONE);
            booksort_bar.setVisibility(View.VISIBLE);
            radioBook.setChecked(true);
            currentColumn = 1;
            // Cleared before the adapter is attached so the list shows empty, not stale rows,
            // until the response arrives.
            bookList.clear();
            if (bookAdapter == null) {
                bookAdapter = new BookListAdapter(getActivity(), bookList);
            }
            listView.setAdapter(bookAdapter);
            setRecomListHidden();
            bookScrollerTitleTxt.setText("畅销榜");
            linear_recom_booklist.setVisibility(View.VISIBLE);
            // Fills the same book strip container as loadHotList, now under the bestseller title.
            loadRecomBookList();
            loadBookList("init");
        } else if ("lesson".equals(columnKey)) {
            freereadTitleTxt.setVisibility(View.GONE);
            booksort_bar.setVisibility(View.GONE);
            radioVideo.setChecked(true);
            currentColumn = 2;
            // No recommendation request here: the video strip keeps whatever loadHotList last put
            // in it. loadLessonList("init") clears lessonList.
            if (lessonAdapter == null) {
                lessonAdapter = new LessonListAdapter(getActivity(), lessonList);
            }
            listView.setAdapter(lessonAdapter);
            setRecomListHidden();
            videoScrollerTitleTxt.setText("推荐");
            linear_recom_videolist.setVisibility(View.VISIBLE);
            loadLessonList("init");
        } else if ("tool".equals(columnKey)) {
            freereadTitleTxt.setVisibility(View.GONE);
            booksort_bar.setVisibility(View.GONE);
            radioTool.setChecked(true);
            currentColumn = 4;
            articleList.clear();// 文章列表清空
            if (toolAdapter == null) {
                toolAdapter = new ToolsListAdapter(getActivity(), toolList);
                // Only the tool adapter is given this fragment through setContainer, and only when
                // it is first created.
                toolAdapter.setContainer(FindFragment.this);
            }
            listView.setAdapter(toolAdapter);
            setRecomListHidden();
            toolScrollerTitleTxt.setText("推荐");
            linear_recom_toollist.setVisibility(View.VISIBLE);
            loadRecomToolList();
            loadToolList("init");
        } else if ("expert".equals(columnKey)) {
            freereadTitleTxt.setVisibility(View.GONE);
            booksort_bar.setVisibility(View.GONE);
            radioExpert.setChecked(true);
            currentColumn = 3;
            if (expertAdapter == null) {
                expertAdapter = new ExpertListAdapter(getActivity(), expertList);
            }
            listView.setAdapter(expertAdapter);
            setRecomListHidden();
            expertScrollerTitleTxt.setText("推荐");
            linear_recom_expertlist.setVisibility(View.VISIBLE);
            // Refills the expert strip, then loads page 1 of the paged expert list.
            loadRecomExpertList();
            loadExpertList("init");
        }
    }

    /**
     * 隐藏推荐列表
     */
    private void setRecomListHidden() {
        // Hides all optional header sections. Callers show their own sections after this call;
        // calling it later would hide what they just revealed.
        linear_recom_agentlesson.setVisibility(View.GONE);
        linear_recom_booklist.setVisibility(View.GONE);
        linear_recom_videolist.setVisibility(View.GONE);
        linear_recom_toollist.setVisibility(View.GONE);
        linear_recom_expertlist.setVisibility(View.GONE);
        linear_rank.setVisibility(View.GONE);
        moreBookView.setVisibility(View.GONE);
        moreLessonView.setVisibility(View.GONE);
        moreToolView.setVisibility(View.GONE);
        moreAgentLessonView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // 初始化推荐图
    private void initThemeList() {
        // With no banner data the current slides stay as they are.
        if (adImgList == null || adImgList.size() == 0) {
            return;
        }
        // Clears old slides so a repeated load replaces them instead of appending.
        mSlidingPlayView.removeAllViews();
        for (final Map<String, Object> themeMap : adImgList) {
            ImageView imageView = new ImageView(activity);
            // 加载图片
            PicUtil.displayImage(activity, "http://www.bookshop.example" + (String) themeMap.get("imgPath"), imageView);
            mSlidingPlayView.addView(imageView);
            // The mobileUrl string is stored as the tag and parsed on click, not when the slide is
            // built.
            imageView.setTag((String) themeMap.get("mobileUrl"));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && !"".equals(v.getTag())) {
                        String bookId = v.getTag().toString();
                        // The first three characters are a marker and the rest is the id, e.g.
                        // "[T]42" gives marker "[T]" and id "42", opening the suit detail; "[D]"
                        // opens a single book, and any other marker does nothing.
                        String bookIdentify = bookId.substring(0, 3);
                        bookId = bookId.substring(3, bookId.length());

                        if ("[T]".equals(bookIdentify)) {
                            // 打开整本
                            openTo("suitbook", bookId);
                        } else if ("[D]".equals(bookIdentify)) {
                            openTo("book", bookId);
                        }
                    }
                }
            });
        }
        // Started only after every slide view has been added.
        mSlidingPlayView.startPlay();
    }

    // 热门图书
    private void initHotBookListView(List<Map<String, Object>> dataList) {
        // Rebuilds the book strip from scratch on each call. Each row is tagged with its bookID
        // and always opens the single-book screen, without checking ifSuit.
        LinearLayout ListView = rootView.findViewById(R.id.book_list);
        ListView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            View view = inflater.inflate(R.layout.recombook_item, ListView, false);
            ImageView coverImgPathView = view.findViewById(R.id.book_cover);
            TextView bookNameView = view.findViewById(R.id.book_title);
            // 加载图片
            PicUtil.displayImage(activity, "http://www.bookshop.example" + dataMap.get("coverImgPath"), coverImgPathView);
            bookNameView.setText((String) dataMap.get("bookName"));

            // 加载数据
            view.setTag(dataMap.get("bookID"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String bookId = (String) v.getTag();
                    openTo("book", bookId);
                }
            });
            ListView.addView(view);
        }
    }

    // 热门视频
    private void initHotVideoListView(List<Map<String, Object>> dataList) {
        LinearLayout ListView = rootView.findViewById(R.id.video_list);
        ListView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            View view = inflater.inflate(R.layout.recomlesson_item, ListView, false);
            TextView titleTxt = view.findViewById(R.id.lesson_title);
            ImageView imageView = view.findViewById(R.id.lesson_image);
            TextView totalNumView = view.findViewById(R.id.lesson_totalNum);
            TextView studyNumView = view.findViewById(R.id.lesson_studyNum);
            ImageView logoAudioView = view.findViewById(R.id.audio_logo);
            ImageView logoVideoView = view.findViewById(R.id.video_logo);
            ImageView logoTryListenView = view.findViewById(R.id.trylisten_logo);
            ImageView logoTryWatchView = view.findViewById(R.id.trywatch_logo);

            titleTxt.setText((String) dataMap.get("title"));
            // Lesson count read as an Integer and shown with the lesson suffix, e.g. 12 becomes
            // "12节课".
            totalNumView.setText((Integer) dataMap.get("totalNum") + "节课");
            studyNumView.setText("¥" + dataMap.get("price"));
            // Audio shows the audio and try-listen logos, video shows the video and try-watch
            // logos; any other type leaves the layout defaults.
            if ("audio".equals(dataMap.get("type"))) {
                logoVideoView.setVisibility(View.GONE);
                logoAudioView.setVisibility(View.VISIBLE);
                logoTryListenView.setVisibility(View.VISIBLE);
                logoTryWatchView.setVisibility(View.GONE);
            } else if ("video".equals(dataMap.get("type"))) {
                logoVideoView.setVisibility(View.VISIBLE);
                logoAudioView.setVisibility(View.GONE);
                logoTryListenView.setVisibility(View.GONE);
                logoTryWatchView.setVisibility(View.VISIBLE);
            }
            // 加载图片
            PicUtil.displayImage(activity, "http://www.bookshop.example" + dataMap.get("path"), imageView);

            // 加载数据
            view.setTag(dataMap);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, Object> dataMap = (Map<String, Object>) v.getTag();
                    openTo((String) dataMap.get("type"), (String) dataMap.get("videoId"));
                }
            });
            ListView.addView(view);
        }
    }

    // 热门工具
    private void initHotToolListView(List<Map<String, Object>> dataList) {
        LinearLayout ListView = rootView.findViewById(R.id.tool_list);
        ListView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            View view = inflater.inflate(R.layout.recomtool_item, ListView, false);
            ImageView imageView = view.findViewById(R.id.tool_image);
            TextView titleTxt = view.findViewById(R.id.tool_title);
            TextView descTxt = view.findViewById(R.id.tool_desc);
            TextView priceTxt = view.findViewById(R.id.tool_price);
            Button viewButton = view.findViewById(R.id.button_view);

            descTxt.setText((String) dataMap.get("affixDesc"));
            titleTxt.setText((String) dataMap.get("affixName"));
            priceTxt.setText("¥" + dataMap.get("price"));
            // 加载图片
            String affixType = (String) dataMap.get("affixType");
            // Icon chosen by the file extension, which includes the leading dot; other extensions
            // keep the layout's default image.
            if (".doc".equals(affixType) || ".docx".equals(affixType)) {
                imageView.setImageResource(R.drawable.tool_doc);
            } else if (".xls".equals(affixType) || ".xlsx".equals(affixType)) {
                imageView.setImageResource(R.drawable.tool_xls);
            } else if (".ppt".equals(affixType) || ".pptx".equals(affixType)) {
                imageView.setImageResource(R.drawable.tool_ppt);
            }

            // 加载数据
            view.setTag(dataMap.get("affixID"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String affixID = (String) v.getTag();
                    openTo("tool", affixID);
                }
            });
            viewButton.setTag(dataMap);
            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Viewing requires login: checkLogin sends the user to the login screen and
                    // the file is not opened.
                    if (!checkLogin()) return;
                    Map<String, Object> dataMap = (Map<String, Object>) v.getTag();
                    viewFile((String) dataMap.get("affixPath"), (String) dataMap.get("affixID"));
                }
            });
            // Only an explicit "0" hides the view button; any other value, including a missing
            // one, shows it.
            if ("0".equals(dataMap.get("canView"))) {
                viewButton.setVisibility(View.GONE); // 无权限看
            } else {
                viewButton.setVisibility(View.VISIBLE);// 有权限看
            }
            ListView.addView(view);
        }
    }

    // 热门作者
    private void initHotExpertListView(List<Map<String, Object>> dataList) {
        // Same rebuild pattern as the book strip; rows are tagged with authorID and open the
        // expert screen.
        LinearLayout ListView = rootView.findViewById(R.id.expert_list);
        ListView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            View view = inflater.inflate(R.layout.recomexpert_item, ListView, false);
            CircleImageView imgPathView = view.findViewById(R.id.phoneImg);
            TextView authorNameView = view.findViewById(R.id.authorNameTxt);

            // 加载图片
            PicUtil.displayImage(activity, "http://www.bookshop.example" + dataMap.get("imgPath"), imgPathView);
            authorNameView.setText((String) dataMap.get("authorName"));

            // 加载数据
            view.setTag(dataMap.get("authorID"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String authorID = (String) v.getTag();
                    openTo("expert", authorID);
                }
            });
            ListView.addView(view);
        }
    }

    // 代运营产品
    private void initAgentLessonListView(List<Map<String, Object>> dataList) {
        // Agent product rows open their own detail screen directly rather than going through
        // openTo.
        LinearLayout ListView = rootView.findViewById(R.id.agentlesson_list);
        ListView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            View view = inflater.inflate(R.layout.recomagentlesson_item, ListView, false);

            ImageView coverView = view.findViewById(R.id.cover);
            TextView prodNameView = view.findViewById(R.id.prodName);
            TextView priceView = view.findViewById(R.id.price);
            TextView prodRemarkView = view.findViewById(R.id.prodRemark);
            TextView adDescView = view.findViewById(R.id.adDesc);
            TextView agentNameView = view.findViewById(R.id.agentName);

            // The current time is appended as a query value, so each load requests a distinct
            // image address.
            PicUtil.displayImage(activity, "http://www.bookshop.example" + dataMap.get("coverImgPath") + "?id=" + ToolUtil.getCurrentTime(), coverView);
            prodNameView.setText((String) dataMap.get("prodName"));
            // The price goes through its string form before parsing, so an integer or decimal
            // value both work: 25 becomes "25", then 25.0, before StringUtil.formatDouble formats
            // it.
            priceView.setText("¥ " + StringUtil.formatDouble(Double.valueOf(dataMap.get("price") + "")));
            prodRemarkView.setText((String) dataMap.get("prodRemark"));
            adDescView.setText((String) dataMap.get("adDesc"));
            agentNameView.setText("提供方：" + (String) dataMap.get("agentName"));

            // 加载数据
            view.setTag(dataMap);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, Object> dataMap = (Map<String, Object>) v.getTag();
                    Intent intent = new Intent();
                    // The product screen receives the id under "prodId".
                    intent.putExtra("prodId", (String) dataMap.get("prodId"));
                    intent.setClass(activity, AgentProdViewActivity.class);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
                }
            });
            ListView.addView(view);
        }
    }

    /**
     * 按当前栏目加载列表
     */
    private void loadListByTab() {
        // Always loads with "more", so it relies on currentPage already pointing at the right
        // page; the pull-down handler resets it to 1 before calling this.
        if (currentColumn == 0) {
            loadArticleList("more");
        } else if (currentColumn == 1) {
            loadBookList("more");
        } else if (currentColumn == 2) {
            loadLessonList("more");
        } else if (currentColumn == 3) {
            loadExpertList("more");
        } else if (currentColumn == 4) {
            loadToolList("more");
        }
    }

    /**
     * 加载最新文章
     */
    private void loadArticleList(String loadAction) {
        // The network check comes first, so when offline even an "init" call returns before
        // clearing rows or resetting currentPage.
        boolean isNetConnected = NetStateUtil.isNetworkAvailable(getActivity());

        if (!isNetConnected) {
            Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        if ("init".equals(loadAction)) {
            articleList.clear();
            currentPage = 1;
        }
        String memberID = "";
        // memberID stays empty unless the stored login flag is exactly "1".
        if ("1".equals(PreferenceUtil.getString(activity, "user_islogin"))) {
            // 登录
            memberID = PreferenceUtil.getString(activity, "user_memberid");
        }
        HttpUtil.get("https://www.bookshop.example/app/jrecom_getArticleList.action?memberID=" + memberID + "&pageCurrent=" + currentPage + "&size=" + perPage, null, new JsonHttpResponseHandler() {

            // Each request owns a new loading dialog, shown in onStart and dismissed on either
            // success or failure; touches outside it do not close it.
            private LoadDialog loadDialog = new LoadDialog(activity);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // pageCount is updated from the pager before the rows are appended.
                    Map<String, Object> pageMap = new JSONDeserializer<Map<String, Object>>().deserialize(result.get("pager").toString());
                    pageCount = (int) pageMap.get("pages");

                    List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("dataList").toString());
                    articleList.addAll(dataList);

                    // A non-empty enddate means membership: the member panel replaces the rent
                    // panel and isMember becomes "1"; an empty one reverses both.
                    if (!"".equals(result.getString("enddate"))) {
                        LinearLayout_memberinfo.setVisibility(View.VISIBLE);
                        LinearLayout_rentread.setVisibility(View.GONE);
                        // The panel shows the number returned by TimeConvert.getDayGapCount for
                        // the end date, called with null as its first argument.
                        int dayGap = TimeConvert.getDayGapCount(null, result.getString("enddate"));
                        memberinfoTxt.setText("" + dayGap);
                        isMember = "1";
                    } else {
                        LinearLayout_memberinfo.setVisibility(View.GONE);
                        LinearLayout_rentread.setVisibility(View.VISIBLE);
                        isMember = "0";
                    }
                    // The adapter gets the membership flag before it is notified, so rows redraw
                    // with the current status.
                    articleAdapter.setIsMember(isMember);
                    articleAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    // This loader never marks the list complete on success; the pull-up handler
                    // does so once currentPage passes pageCount.
                    listView.setIsComplete(false);
                    // Advanced only after a fully handled response.
                    currentPage += 1;
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                // On failure currentPage is unchanged, so the next pull-up asks for the same page
                // again.
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * 首页看推荐列表
     */
    private void loadHotList() {
        // Recommendation loads fail silently when offline, unlike the list loaders, which show a
        // toast.
        boolean isNetConnected = NetStateUtil.isNetworkAvailable(getActivity());
        if (!isNetConnected) {
            return;
        }
        String hotType = "bvta";
        String memberID = "";
        if ("1".equals(PreferenceUtil.getString(activity, "user_islogin"))) {
            memberID = PreferenceUtil.getString(activity, "user_memberid");
        }
        // The fixed hotType value is sent as recomType together with the android type flag.
        HttpUtil.get("https://www.bookshop.example/app/jrecom_getSysRecomList.action?type=android&recomType=" + hotType + "&memberID=" + memberID, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(activity);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // Each section is applied only if its key holds something other than JSON
                    // null. JSONObject.get throws when a key is absent, so a missing key ends
                    // processing and the sections after it keep their previous content; the order
                    // is banner, books, videos, tools, agent lessons.
                    if (result.get("imgList") != null && !"null".equals(result.get("imgList").toString())) {
                        adImgList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("imgList").toString());
                        initThemeList();
                    }
                    if (result.get("bookList") != null && !"null".equals(result.get("bookList").toString())) {
                        List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("bookList").toString());
                        initHotBookListView(dataList);
                    }
                    if (result.get("videoList") != null && !"null".equals(result.get("videoList").toString())) {
                        List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("videoList").toString());
                        initHotVideoListView(dataList);
                    }
                    if (result.get("toolList") != null && !"null".equals(result.get("toolList").toString())) {
                        List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("toolList").toString());
                        initHotToolListView(dataList);
                    }
                    if (result.get("agentLessonList") != null && !"null".equals(result.get("agentLessonList").toString())) {
                        List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("agentLessonList").toString());
                        initAgentLessonListView(dataList);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * 加载图书列表
     */
    private void loadBookList(String loadAction) {
        // Same offline behaviour as the article loader: a toast, and no state reset.
        boolean isNetConnected = NetStateUtil.isNetworkAvailable(getActivity());

        if (!isNetConnected) {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        if ("init".equals(loadAction)) {
            currentPage = 1;
            bookList.clear();// 书籍列表清空
        }
        String memberID = "";
        if ("1".equals(PreferenceUtil.getString(activity, "user_islogin"))) {
            memberID = PreferenceUtil.getString(activity, "user_memberid");
        }

        // Recommended order uses the recommendation endpoint; "time" or "sale" switches to the
        // sorted endpoint and adds sortType.
        String url = "https://www.bookshop.example/app/jrecom_getBookList.action?type=android&memberID=" + memberID + "&pageCurrent=" + currentPage + "&size=" + perPage;
        if ("time".equals(sortType) || "sale".equals(sortType)) {
            url = "https://www.bookshop.example/app/book_getBookListBySort.action?type=android&sortType=" + sortType + "&memberID=" + memberID + "&pageCurrent=" + currentPage + "&size=" + perPage;
        }
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(getActivity());

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("dataList").toString());
                    Map<String, Object> pageMap = new JSONDeserializer<Map<String, Object>>().deserialize(result.get("pager").toString());
                    pageCount = (int) pageMap.get("pages");
                    bookList.addAll(dataList);
                    bookAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();

                    // Only sorted listings mark completion here. Example with pages = 2: page 1
                    // leaves it open and sets currentPage to 2; page 2 equals pageCount, marks it
                    // complete and sets currentPage to 3. The recommended order leaves marking to
                    // the pull-up handler.
                    if ("time".equals(sortType) || "sale".equals(sortType)) {
                        if (currentPage == pageCount) {
                            listView.setIsComplete(true);
                            currentPage += 1;
                        } else {
                            listView.setIsComplete(false);
                            currentPage += 1;
                        }
                    } else {
                        listView.setIsComplete(false);
                        currentPage += 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * 加载推荐书籍
     */
    private void loadRecomBookList() {
        // Fetches the bestseller set shown in the book strip while the book column is selected.
        boolean isNetConnected = NetStateUtil.isNetworkAvailable(getActivity());
        if (!isNetConnected) {
            return;
        }
        String memberID = "";
        if ("1".equals(PreferenceUtil.getString(activity, "user_islogin"))) {
            memberID = PreferenceUtil.getString(activity, "user_memberid");
        }
        HttpUtil.get("https://www.bookshop.example/app/jrecom_getNewBookList.action?type=android&memberID=" + memberID, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(activity);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // Same null guard as loadHotList; a JSON null keeps the strip's current rows.
                    if (result.get("bookList") != null && !"null".equals(result.get("bookList").toString())) {
                        List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("bookList").toString());
                        initHotBookListView(dataList);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * 加载最新课程列表
     */
    private void loadLessonList(String loadAction) {
        // Same network and "init" handling as the other paged loaders.
        boolean isNetConnected = NetStateUtil.isNetworkAvailable(getActivity());

        if (!isNetConnected) {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        if ("init".equals(loadAction)) {
            currentPage = 1;
            lessonList.clear();
        }
        // The member id is read from preferences without checking the login flag, unlike the
        // article and book loaders.
        HttpUtil.get("https://www.bookshop.example/app/jvideo_getLessonList.action?memberID=" + PreferenceUtil.getString(activity, "user_memberid") + "&pageCurrent=" + currentPage + "&size=" + perPage, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(getActivity());

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("dataList").toString());
                    Map<String, Object> pageMap = new JSONDeserializer<Map<String, Object>>().deserialize(result.get("pager").toString());
                    pageCount = (int) pageMap.get("pages");
                    lessonList.addAll(dataList);
                    lessonAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();

                    // Example with pages = 1: the first load equals pageCount, marks the list
                    // complete and moves currentPage to 2. With pages = 0, 1 never equals 0, so it
                    // stays open until the pull-up handler sees 2 > 0.
                    if (currentPage == pageCount) {
                        listView.setIsComplete(true);
                        currentPage += 1;
                    } else {
                        listView.setIsComplete(false);
                        currentPage += 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * 加载作者列表
     */
    private void loadExpertList(String loadAction) {
        // Mirrors the lesson loader for the expert column.
        boolean isNetConnected = NetStateUtil.isNetworkAvailable(getActivity());

        if (!isNetConnected) {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        if ("init".equals(loadAction)) {
            currentPage = 1;
            expertList.clear();
        }

        // Like the lesson loader, it sends the stored member id regardless of login state.
        HttpUtil.get("https://www.bookshop.example/app/jauthor_getAuthorList.action?memberID=" + PreferenceUtil.getString(activity, "user_memberid") + "&pageCurrent=" + currentPage + "&size=" + perPage, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(getActivity());

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("dataList").toString());
                    Map<String, Object> pageMap = new JSONDeserializer<Map<String, Object>>().deserialize(result.get("pager").toString());
                    pageCount = (int) pageMap.get("pages");
                    expertList.addAll(dataList);
                    expertAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    // The completion flag set here is overwritten by the branch below, which
                    // decides it from currentPage and pageCount.
                    listView.setIsComplete(false);

                    if (currentPage == pageCount) {
                        listView.setIsComplete(true);
                        currentPage += 1;
                    } else {
                        listView.setIsComplete(false);
                        currentPage += 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * 加载推荐作者列表
     */
    private void loadRecomExpertList() {
        // Fills the expert strip shown while the expert column is selected.
        boolean isNetConnected = NetStateUtil.isNetworkAvailable(getActivity());
        if (!isNetConnected) {
            return;
        }
        String memberID = "";
        if ("1".equals(PreferenceUtil.getString(activity, "user_islogin"))) {
            memberID = PreferenceUtil.getString(activity, "user_memberid");
        }
        HttpUtil.get("https://www.bookshop.example/app/jrecom_getRecomExpertList.action?memberID=" + memberID, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(activity);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // Reads the "expertList" key; a JSON null leaves the strip unchanged.
                    if (result.get("expertList") != null && !"null".equals(result.get("expertList").toString())) {
                        List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("expertList").toString());
                        initHotExpertListView(dataList);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * 加载工具列表
     */
    private void loadToolList(String loadAction) {
        // Tool paging follows the same rules as the lesson list.
        boolean isNetConnected = NetStateUtil.isNetworkAvailable(getActivity());

        if (!isNetConnected) {
            Toast.makeText(getActivity(), "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }

        if ("init".equals(loadAction)) {
            currentPage = 1;
            toolList.clear();
        }
        // The only paged request that sends no member id.
        HttpUtil.get("https://www.bookshop.example/app/jtool_getList.action?pageCurrent=" + currentPage + "&size=" + perPage, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(getActivity());

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("dataList").toString());
                    Map<String, Object> pageMap = new JSONDeserializer<Map<String, Object>>().deserialize(result.get("pager").toString());
                    pageCount = (int) pageMap.get("pages");
                    toolList.addAll(dataList);
                    toolAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();

                    if (currentPage == pageCount) {
                        listView.setIsComplete(true);
                        currentPage += 1;
                    } else {
                        listView.setIsComplete(false);
                        currentPage += 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * 加载推荐工具列表
     */
    private void loadRecomToolList() {
        // Fills the tool strip with recommendations for the tool column, replacing the hot tools
        // put there by loadHotList.
        boolean isNetConnected = NetStateUtil.isNetworkAvailable(getActivity());
        if (!isNetConnected) {
            return;
        }
        String memberID = "";
        if ("1".equals(PreferenceUtil.getString(activity, "user_islogin"))) {
            memberID = PreferenceUtil.getString(activity, "user_memberid");
        }
        HttpUtil.get("https://www.bookshop.example/app/jrecom_getRecomToolList.action?memberID=" + memberID, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(activity);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject result) {
                super.onSuccess(result);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // Reads the "toolList" key and reuses initHotToolListView, so the same login
                    // check and canView rule apply to these rows.
                    if (result.get("toolList") != null && !"null".equals(result.get("toolList").toString())) {
                        List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("toolList").toString());
                        initHotToolListView(dataList);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    @Subscribe
    public void onEventMainThread(String msg) {
        // "login" and "loginout" only toggle the member and rent panels, without reloading data;
        // "shopcar_changed" recounts the cart badge. Other messages are ignored.
        if ("login".equals(msg)) {
            LinearLayout_memberinfo.setVisibility(View.VISIBLE);
            LinearLayout_rentread.setVisibility(View.GONE);
        } else if ("loginout".equals(msg)) {
            LinearLayout_memberinfo.setVisibility(View.GONE);
            LinearLayout_rentread.setVisibility(View.VISIBLE);
        } else if ("shopcar_changed".equals(msg)) {
            // 加载我的购物车商品列表
            loadCarNum();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true only when the stored login flag is "1"; otherwise it shows a hint, opens the
     * login screen and returns false so the caller stops.
     */
    private boolean checkLogin() {
        // 没有登录
        if (!"1".equals(PreferenceUtil.getString(getActivity(), "user_islogin"))) {
            SvoToast.showHint(getActivity(), "请您登录后操作", 5);
            Intent mainIntent = new Intent();
            mainIntent.setClass(getActivity(), UserLoginActivity.class);
            startActivity(mainIntent);
            getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);  //切换动画
            return false;
        }
        return true;
    }

    /**
     * Sums the quantities of all cart entries stored as JSON in preferences; no stored value or an
     * empty string shows 0. Example: two entries with 2 and 3 copies show "5".
     */
    private void loadCarNum() {
        int carNum = 0;
        String json = PreferenceUtil.getString(getActivity(), Constant.SHOPCAR_KEY);
        if (json != null && !"".equals(json)) {
            // This local bookList is separate from the field of the same name, which is not
            // touched.
            List<ShopCarVo> bookList = ShopCarManager.jsonToBookList(json);
            for (ShopCarVo book : bookList) {
                carNum += book.getBookNum();
            }
        }
        shopcarNumTxt.setText(carNum + "");
    }

    /**
     * With storage permission it hands the path and id to DownFileService.preOpenFile. Without it,
     * permission is requested and nothing is opened; after a grant the user has to tap the view
     * button again.
     */
    public void viewFile(String filePath, String affixId) {
        if (hasStoragePermission()) {
            DownFileService downFileService = new DownFileService(getActivity());
            downFileService.preOpenFile(filePath, affixId);
        } else {
            EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_ask),
                    RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private boolean hasStoragePermission() {
        // Checks only WRITE_EXTERNAL_STORAGE, the same permission that viewFile requests.
        return EasyPermissions.hasPermissions(
                getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A grant only shows a toast; the pending file is not opened automatically.
        Toast.makeText(getActivity(), "授权成功", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The settings dialog appears only when a permission is permanently denied; an ordinary
        // denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showPermissionConfirmDlg();
        }
    }

    /**
     * 显示授权对话框
     */
    private void showPermissionConfirmDlg() {
        // The positive button is labelled cancel and just dismisses; the negative one, labelled
        // confirm, opens this app's system settings page.
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setType("info").setTitle("提示信息").setMessage(getString(R.string.rationale_ask_again))
                .setPositiveButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        builder.setNegativeButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // Builds a package URI from the host activity's package name, which the
                        // app-details settings action expects as its data.
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
        builder.create().show();
    }
}

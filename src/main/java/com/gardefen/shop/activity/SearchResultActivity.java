/*
 * Shows the results of one keyword search in four grids (articles, books, lessons, tools), all
 * filled from a single HTTP request, and sends each tapped item to the matching detail screen.
 * onCreate wires the views and listeners, then reads the keyword from the launching intent and
 * calls loadListByKeyword. The search button runs that same method again with the trimmed text
 * from the edit box. Each grid's adapter wraps one of the list fields, and the response handler
 * clears and refills those lists in place, so the adapters see the new data. viewFile opens a file
 * through DownFileService once write-storage permission is held; otherwise it asks for that
 * permission through EasyPermissions.
 */
package com.gardefen.shop.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.ArticleListAdapter;
import com.gardefen.shop.adapter.BookListAdapter;
import com.gardefen.shop.adapter.LessonList2Adapter;
import com.gardefen.shop.adapter.ToolsListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.download.DownFileService;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so that onRequestPermissionsResult can pass
 * permission results back to onPermissionsGranted and onPermissionsDenied.
 */
public class SearchResultActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private ExtendGridView articlesGridView;
    private ExtendGridView lessonsGridView;
    private ExtendGridView toolsGridView;
    private ExtendGridView booksGridView;
    private ClearEditText editText;
    /**
     * Last submitted search term, and the only input to loadListByKeyword. It is set from the
     * intent extra in onCreate and from the edit box on each search tap.
     */
    private String keyword;
    /**
     * Each of the four lists is handed to its adapter in onCreate and must stay the same instance.
     * The response handler refills it with clear/addAll rather than replacing it, and the
     * item-click listeners index into it by grid position.
     */
    private List<Map<String, Object>> articleList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> lessonList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> toolList = new ArrayList<Map<String, Object>>();
    private ArticleListAdapter articleListAdapter;
    private BookListAdapter bookListAdapter;
    private LessonList2Adapter lessonListAdapter;
    private ToolsListAdapter toolListAdapter;
    /**
     * The four "more" containers are shown or hidden after each successful load, based on the size
     * of their section.
     */
    private LinearLayout more_article;
    private LinearLayout more_book;
    private LinearLayout more_lesson;
    private LinearLayout more_tool;

    /**
     * Request code passed to EasyPermissions when asking for storage. The grant and deny callbacks
     * below do not check it.
     */
    private static final int RC_STORAGE_PERM = 123;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout and listeners must be set up before the final loadListByKeyword call, because the
        // response handler writes to the adapters and the more_* views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchresult);

        ScrollView scroller = (ScrollView) findViewById(R.id.detail_scroller);

        LinearLayout layout_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
        layout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchResultActivity.this.finish();
                // Runs after finish() so that closing this screen uses the slide-in-from-left
                // animation instead of the default transition.
                SearchResultActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });

        editText = (ClearEditText) findViewById(R.id.search_txt);
        editText.setHintTextColor(getResources().getColor(R.color.black_bababa));

        LinearLayout layout_search = (LinearLayout) findViewById(R.id.LinearLayout_search);
        layout_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A blank or whitespace-only entry shows a toast and returns, so no analytics
                // event is sent and the previous results stay on screen.
                if ("".equals(editText.getText().toString().trim())) {
                    Toast.makeText(SearchResultActivity.this, "搜索关键字不能为空", Toast.LENGTH_LONG).show();
                    return;
                }

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("searchContent", editText.getText().toString().trim());

                // Sends an analytics event named "searchContent" with the trimmed query under the
                // same key.
                MobclickAgent.onEvent(SearchResultActivity.this, "searchContent", map);

                // The keyword must be assigned before the call, because loadListByKeyword reads
                // the field rather than taking a parameter.
                keyword = editText.getText().toString().trim();
                loadListByKeyword();
            }
        });

        more_article = (LinearLayout) findViewById(R.id.more_article);
        more_article.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The column code is passed as a string. The four links send "0", "1", "2" and
                // "4". The keyword sent is the untrimmed current edit-box text, which can differ
                // from the last searched keyword if the user typed without pressing search.
                intent.putExtra("currentColumn", "0");
                intent.putExtra("keyword", editText.getText().toString());
                intent.setClass(SearchResultActivity.this, SearchMoreActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        more_book = (LinearLayout) findViewById(R.id.more_book);
        more_book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("currentColumn", "1");
                intent.putExtra("keyword", editText.getText().toString());
                intent.setClass(SearchResultActivity.this, SearchMoreActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        more_lesson = (LinearLayout) findViewById(R.id.more_lesson);
        more_lesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("currentColumn", "2");
                intent.putExtra("keyword", editText.getText().toString());
                intent.setClass(SearchResultActivity.this, SearchMoreActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        more_tool = (LinearLayout) findViewById(R.id.more_tool);
        more_tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("currentColumn", "4");
                intent.putExtra("keyword", editText.getText().toString());
                intent.setClass(SearchResultActivity.this, SearchMoreActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });

        articlesGridView = (ExtendGridView) findViewById(R.id.articleListGridView);
        articleListAdapter = new ArticleListAdapter(this, articleList);
        articlesGridView.setAdapter(articleListAdapter);
        articlesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into articleList because the adapter was built over
                // that same list. The article ID is read from the "articleID" key.
                Map<String, Object> map = articleList.get(position);
                openTo("article", (String) map.get("articleID"));
            }
        });


        booksGridView = (ExtendGridView) findViewById(R.id.bookListGridView);
        bookListAdapter = new BookListAdapter(this, bookList);
        booksGridView.setAdapter(bookListAdapter);
        booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> map = bookList.get(position);
                // Only a book whose "ifSuit" value equals the string "1" opens the suit-book
                // screen. Any other value, including a missing key, opens the normal book detail.
                if ("1".equals(map.get("ifSuit"))) {
                    openTo("suitbook", (String) map.get("bookID"));
                } else {
                    openTo("book", (String) map.get("bookID"));
                }
            }
        });

        lessonsGridView = (ExtendGridView) findViewById(R.id.lessonListGridView);
        lessonListAdapter = new LessonList2Adapter(this, lessonList);
        lessonsGridView.setAdapter(lessonListAdapter);
        lessonsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> map = lessonList.get(position);
                // The lesson's own "type" value picks the screen. openTo handles "audio" and
                // "video"; any other type falls through every branch and the tap does nothing.
                openTo((String) map.get("type"), (String) map.get("videoId"));
            }
        });

        toolsGridView = (ExtendGridView) findViewById(R.id.toolListGridView);
        toolListAdapter = new ToolsListAdapter(this, toolList);
        toolListAdapter.setContainer(this);
        toolsGridView.setAdapter(toolListAdapter);
        toolsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> map = toolList.get(position);
                // Tools are opened by their "affixID" value.
                openTo("tool", (String) map.get("affixID"));
            }
        });

        // The initial keyword comes only from the intent's "keyword" extra, and the search runs
        // immediately with it.
        keyword = getIntent().getStringExtra("keyword");
        editText.setText(keyword);
        loadListByKeyword();
    }

    /**
     * Builds the query URL from the keyword field and the stored member ID, then issues an async
     * GET. Its handler shows a loading dialog, and on success replaces all four lists and updates
     * the more links.
     */
    private void loadListByKeyword() {
        // With no network, a toast is shown and nothing is requested, so the previous results and
        // dialogs stay as they were.
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        // The member ID is read from preferences under "user_memberid" and sent along with the
        // keyword.
        String memberId = PreferenceUtil.getString(this, "user_memberid");

        // Uri.encode percent-encodes both values so spaces, non-ASCII text or an "&" in the
        // keyword cannot break the query string. For example, "a&b" becomes "a%26b".
        String url = "http://www.shop.example/app/jrecom_queryListByKeyword.action?type=android&keyword=" + Uri.encode(keyword) + "&memberID=" + Uri.encode(memberId);

        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            // Each request gets its own dialog, created together with its handler, so the dismiss
            // calls below close only the dialog this request opened.
            private LoadDialog loadDialog = new LoadDialog(SearchResultActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                // The dialog is shown when the request starts, and outside taps cannot dismiss it.
                // Only onSuccess or onFailure closes it.
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                // The dialog is dismissed before parsing, so a parse error caught below still
                // leaves the screen usable.
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // Clearing first means a section whose value is absent or JSON null ends up
                    // empty rather than keeping old results. JSONObject.get throws when the key
                    // itself is missing, which jumps to the catch, so later sections keep their
                    // old contents and the more links are not updated.
                    articleList.clear();
                    // Two checks are needed: the "null" string comparison catches a JSON null
                    // value, which org.json returns as a non-null sentinel whose toString is
                    // "null".
                    if (response.get("articleList") != null && !"null".equals(response.get("articleList").toString())) {
                        // flexjson turns the array's JSON text into a list of maps, one per
                        // result, keyed by the server's field names. The item-click listeners read
                        // those keys.
                        List<Map<String, Object>> tmpList = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("articleList")
                                .toString());
                        articleList.addAll(tmpList);
                    }
                    // Each adapter is notified right after its own list changes, so the grids
                    // refresh section by section.
                    articleListAdapter.notifyDataSetChanged();

                    bookList.clear();
                    if (response.get("bookList") != null && !"null".equals(response.get("bookList").toString())) {
                        List<Map<String, Object>> tmpList = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("bookList")
                                .toString());
                        bookList.addAll(tmpList);
                    }
                    bookListAdapter.notifyDataSetChanged();

                    lessonList.clear();
                    // The server's "videoList" array fills lessonList, which holds both audio and
                    // video lessons.
                    if (response.get("videoList") != null && !"null".equals(response.get("videoList").toString())) {
                        List<Map<String, Object>> tmpList = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("videoList")
                                .toString());
                        lessonList.addAll(tmpList);
                    }
                    lessonListAdapter.notifyDataSetChanged();

                    toolList.clear();
                    // The "toolList" array fills toolList. Its items need an "affixID" key for the
                    // click handler.
                    if (response.get("toolList") != null && !"null".equals(response.get("toolList").toString())) {
                        List<Map<String, Object>> tmpList = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("toolList")
                                .toString());
                        toolList.addAll(tmpList);
                    }
                    toolListAdapter.notifyDataSetChanged();

                    // "More" links only appear once a section has at least four results
                    if (articleList.size() < 4) {
                        more_article.setVisibility(View.GONE);
                    } else {
                        more_article.setVisibility(View.VISIBLE);
                    }
                    // The threshold is applied to each section on its own. For example, 5 books
                    // and 2 tools shows more_book and hides more_tool.
                    if (bookList.size() < 4) {
                        more_book.setVisibility(View.GONE);
                    } else {
                        more_book.setVisibility(View.VISIBLE);
                    }
                    if (lessonList.size() < 4) {
                        more_lesson.setVisibility(View.GONE);
                    } else {
                        more_lesson.setVisibility(View.VISIBLE);
                    }
                    if (toolList.size() < 4) {
                        more_tool.setVisibility(View.GONE);
                    } else {
                        more_tool.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }

        });
    }

    /**
     * Maps a content type string to its detail screen and passes the ID as an extra. Each check is
     * a separate if, so an unknown type opens nothing. Book screens take the ID under "bookId";
     * the others take it under "id".
     */
    private void openTo(String type, String id) {
        if ("article".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(SearchResultActivity.this, ArticleReadActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }

        if ("book".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(SearchResultActivity.this, BookDetailActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }

        if ("suitbook".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(SearchResultActivity.this, BookSuitDetailActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }

        if ("audio".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(SearchResultActivity.this, LessonAudioViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }

        if ("video".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(SearchResultActivity.this, LessonViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }

        if ("tool".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(SearchResultActivity.this, ToolViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }

    }

    /**
     * Public entry point for opening a remote file by URL and name. If permission is missing, the
     * file is not opened at all, and the grant callback only shows a toast, so the caller has to
     * trigger viewFile again after the user grants access.
     */
    public void viewFile(String fileUrl, String fileName) {
        if (hasStoragePermission()) {
            DownFileService downFileService = new DownFileService(this);
            downFileService.preOpenFile(fileUrl, fileName);
        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask), RC_STORAGE_PERM, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private boolean hasStoragePermission() {
        // Only WRITE_EXTERNAL_STORAGE is checked, and the same permission is the one requested in
        // viewFile.
        return EasyPermissions.hasPermissions(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The grant only confirms with a toast and does not retry the pending file open.
        Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A normal denial does nothing. Only when the user has blocked future prompts does the app
        // offer to open system settings, since a new request would not show the dialog.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showPermissionConfirmDlg();
        }
    }

    private void showPermissionConfirmDlg() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        // The positive-button slot carries the cancel label and just closes the dialog.
        builder.setType("info").setTitle("提示信息").setMessage(getString(R.string.rationale_ask_again)).setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The negative-button slot carries the confirm label and sends the user to this app's
        // details page in system settings, where the permission can be turned on by hand.
        builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                // A "package:" URI with this app's package name makes the settings action open
                // this app's own page.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
        builder.create().show();
    }

}

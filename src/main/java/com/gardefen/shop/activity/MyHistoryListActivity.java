/*
 * Shows the signed-in member's browsing history in four grids (articles, books, lessons, tools),
 * filled by one network request that loadList starts as the last step of onCreate. Each grid's
 * adapter is built on one of the list fields, and the response handler clears and refills those
 * same list objects before notifying the adapters, so the fields are never reassigned. A tap on
 * any grid item goes through openTo, which maps a type string to a detail screen and the extra key
 * it expects. The activity also removes book entries after a confirmation dialog, and opens files
 * once storage permission is held, asking for it through EasyPermissions otherwise.
 */
package com.gardefen.shop.activity;

import android.Manifest;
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
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.download.DownFileService;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 我的浏览历史
 */
public class MyHistoryListActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code passed to EasyPermissions by viewFile; onPermissionsGranted and
     * onPermissionsDenied receive it back but neither one checks its value.
     */
    private static final int RC_STORAGE_PERM = 123;

    /*文章列表*/
    private List<Map<String, Object>> articleList = new ArrayList<Map<String, Object>>();
    private ExtendGridView articlesGridView; // 显示已打开文章列表的GridView
    private ArticleListAdapter articleListAdapter; // 数据适配器

    /*图书列表*/
    private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
    private ExtendGridView booksGridView; // 显示已打开图书列表的GridView
    private BookListAdapter bookListAdapter; // 数据适配器

    /*课程列表*/
    private List<Map<String, Object>> lessonList = new ArrayList<Map<String, Object>>();
    private ExtendGridView lessonsGridView; // 显示已打开课程列表的GridView
    private LessonList2Adapter lessonListAdapter; // 数据适配器

    /*工具列表*/
    private List<Map<String, Object>> toolList = new ArrayList<Map<String, Object>>();
    private ExtendGridView toolsGridView; // 显示已打开工具列表的GridView
    private ToolsListAdapter toolListAdapter; // 数据适配器

    /**
     * Whole-section containers for each category; resetLinearTitle hides them, and nothing in this
     * activity sets them back to VISIBLE.
     */
    private LinearLayout linear_article, linear_book, linear_lesson, linear_tool;

    /**
     * "More" buttons, one per category; loadList shows each one only when its list holds at least
     * 4 entries.
     */
    private LinearLayout more_article, more_book, more_lesson, more_tool;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_myhistorylist);

        // Looked up here but not read again in this method.
        final ScrollView detail_scroller = (ScrollView) this.findViewById(R.id.detail_scroller);

        LinearLayout backLayout = (LinearLayout) this.findViewById(R.id.LinearLayout_back);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyHistoryListActivity.this.finish();
                // Uses the reverse of the slide used when opening child screens, so leaving looks
                // like going back.
                MyHistoryListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);

            }
        });

        linear_article = (LinearLayout) findViewById(R.id.linear_article);
        linear_book = (LinearLayout) findViewById(R.id.linear_book);
        linear_lesson = (LinearLayout) findViewById(R.id.linear_lesson);
        linear_tool = (LinearLayout) findViewById(R.id.linear_tool);

        more_article = (LinearLayout) this.findViewById(R.id.more_article);
        more_article.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // collectType tags the category: the four more buttons send "1" article, "2" book,
                // "3" lesson and "4" tool, in the same order as the grids.
                i.putExtra("collectType", "1");

                i.setClass(MyHistoryListActivity.this, MyHistoryListMoreActivity.class);
                startActivity(i);
                MyHistoryListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

            }
        });

        more_book = (LinearLayout) this.findViewById(R.id.more_book);
        more_book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("collectType", "2");

                i.setClass(MyHistoryListActivity.this, MyHistoryListMoreActivity.class);
                startActivity(i);
                MyHistoryListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

            }
        });

        more_lesson = (LinearLayout) this.findViewById(R.id.more_lesson);
        more_lesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("collectType", "3");

                i.setClass(MyHistoryListActivity.this, MyHistoryListMoreActivity.class);
                startActivity(i);
                MyHistoryListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

            }
        });

        more_tool = (LinearLayout) this.findViewById(R.id.more_tool);
        more_tool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("collectType", "4");

                i.setClass(MyHistoryListActivity.this, MyHistoryListMoreActivity.class);
                startActivity(i);
                MyHistoryListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

            }
        });

        articlesGridView = (ExtendGridView) this.findViewById(R.id.articleListGridView);
        // The adapter is given articleList, and loadList only clears and refills that same list
        // object before notifyDataSetChanged, which is how new data reaches this grid.
        articleListAdapter = new ArticleListAdapter(this, articleList);
        articlesGridView.setAdapter(articleListAdapter);
        articlesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are JSON objects that flexjson turned into maps; articleID is passed on as
                // the "id" extra of ArticleReadActivity.
                Map map = articleList.get(position);
                openTo("article", (String) map.get("articleID"));
            }

        });

        booksGridView = (ExtendGridView) this.findViewById(R.id.bookListGridView);
        bookListAdapter = new BookListAdapter(this, bookList);
        booksGridView.setAdapter(bookListAdapter);
        booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map map = bookList.get(position);
                // Only the string "1" picks the suitbook route, e.g. {bookID:"b7", ifSuit:"1"}
                // opens BookSuitDetailActivity; a missing key or the number 1 fails String.equals
                // and opens BookDetailActivity.
                if ("1".equals(map.get("ifSuit"))) {
                    openTo("suitbook", (String) map.get("bookID"));
                } else {
                    openTo("book", (String) map.get("bookID"));
                }
            }

        });

        lessonsGridView = (ExtendGridView) this.findViewById(R.id.lessonListGridView);
        lessonListAdapter = new LessonList2Adapter(this, lessonList);
        lessonsGridView.setAdapter(lessonListAdapter);
        lessonsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map map = lessonList.get(position);
                // The server's type value picks the screen: "audio" opens LessonAudioViewActivity,
                // "video" opens LessonViewActivity, and any other or missing type makes openTo do
                // nothing.
                openTo((String) map.get("type"), (String) map.get("videoId"));
            }

        });

        toolsGridView = (ExtendGridView) this.findViewById(R.id.toolListGridView);
        toolListAdapter = new ToolsListAdapter(this, toolList);
        // Passes this activity to the tool adapter, the only one of the four adapters given a
        // reference to it.
        toolListAdapter.setContainer(this);
        toolsGridView.setAdapter(toolListAdapter);
        toolsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map map = toolList.get(position);
                // Tools are keyed by affixID, which openTo sends to ToolViewActivity as "id".
                openTo("tool", (String) map.get("affixID"));
            }

        });

        // Runs last because its callbacks write to the adapters and more_* views assigned above.
        loadList();
    }

    /**
     * With no network it toasts and returns before any request, so the lists stay empty and
     * resetLinearTitle never runs, leaving every section as the layout defines it.
     */
    private void loadList() {
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }

        // The stored member ID is appended to the query string as it is, with no URL encoding.
        String memberid = PreferenceUtil.getString(this, "user_memberid");

        HttpUtil.get("https://www.shop.example/app/user_queryMyHistoryList.action?memberID=" + memberid, null, new JsonHttpResponseHandler() {

            // Each request builds its own dialog; it is shown in onStart and dismissed in both
            // onSuccess and onFailure.
            private LoadDialog loadDialog = new LoadDialog(MyHistoryListActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @SuppressWarnings({"resource", "unchecked"})
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    articleList.clear();
                    // A list is treated as absent when get returns Java null or its text is "null"
                    // (a JSON null), and then it stays empty after the clear. JSONObject.get
                    // throws on a missing key, which jumps to the catch and skips every later
                    // list, the more buttons and resetLinearTitle.
                    if (!(response.get("articleList") == null)
                            && !("null".equals(response.get("articleList").toString()))) {
                        // Parses the array's JSON text again with flexjson into plain maps, the
                        // form the adapters and click handlers read through map.get.
                        List articleListJson = (List<Map<String, Object>>) new JSONDeserializer<>().deserialize(response.get("articleList").toString());
                        articleList.addAll(articleListJson);
                    }
                    // Notified even when nothing was added, so a list that became empty also
                    // clears its grid.
                    articleListAdapter.notifyDataSetChanged();

                    bookList.clear();
                    if (!(response.get("bookList") == null)
                            && !("null".equals(response.get("bookList").toString()))) {
                        List bookListJson = (List<Map<String, Object>>) new JSONDeserializer<>().deserialize(response.get("bookList").toString());
                        bookList.addAll(bookListJson);
                    }
                    bookListAdapter.notifyDataSetChanged();

                    lessonList.clear();
                    if (!(response.get("lessonList") == null)
                            && !("null".equals(response.get("lessonList").toString()))) {
                        List lessonListJson = (List<Map<String, Object>>) new JSONDeserializer<>().deserialize(response.get("lessonList").toString());
                        lessonList.addAll(lessonListJson);
                    }
                    lessonListAdapter.notifyDataSetChanged();

                    toolList.clear();
                    if (!(response.get("toolList") == null)
                            && !("null".equals(response.get("toolList").toString()))) {
                        List toolListJson = (List<Map<String, Object>>) new JSONDeserializer<>().deserialize(response.get("toolList").toString());
                        toolList.addAll(toolListJson);
                    }
                    toolListAdapter.notifyDataSetChanged();

                    // The threshold is inclusive at 4: 3 articles hide the more button, 4 or more
                    // show it; the same rule holds for every category below.
                    if (articleList.size() < 4) {
                        more_article.setVisibility(View.GONE);
                    } else {
                        more_article.setVisibility(View.VISIBLE);
                    }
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
                    // Must come after all four lists are refilled, since it decides visibility
                    // from their sizes.
                    resetLinearTitle();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @SuppressWarnings("deprecation")
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // A failed request only closes the dialog: no message is shown, and the lists keep
                // what they held before.
                super.onFailure(e, errorResponse);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }

        });
    }

    /**
     * Hides a category's section when its list is empty; it never shows one again, so a section
     * hidden by one load stays hidden for this activity even if a later load fills it.
     */
    private void resetLinearTitle() {
        if (articleList == null || articleList.size() == 0) {
            this.linear_article.setVisibility(View.GONE);
        }
        if (bookList == null || bookList.size() == 0) {
            this.linear_book.setVisibility(View.GONE);
        }
        if (lessonList == null || lessonList.size() == 0) {
            this.linear_lesson.setVisibility(View.GONE);
        }
        if (toolList == null || toolList.size() == 0) {
            this.linear_tool.setVisibility(View.GONE);
        }
    }

    /**
     * Maps type to a target screen and extra key: book and suitbook send "bookId", every other
     * type sends "id", and an unknown type is ignored. Every branch plays the same forward slide.
     */
    private void openTo(String type, String id) {
        if ("article".equals(type)) {
            Intent i = new Intent();
            i.putExtra("id", id);

            i.setClass(this, ArticleReadActivity.class);
            startActivity(i);
            this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

        } else if ("book".equals(type)) {
            Intent i = new Intent();
            i.putExtra("bookId", id);

            i.setClass(this, BookDetailActivity.class);
            startActivity(i);
            this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        } else if ("suitbook".equals(type)) {
            Intent i = new Intent();
            i.putExtra("bookId", id);

            i.setClass(this, BookSuitDetailActivity.class);
            startActivity(i);
            this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        } else if ("audio".equals(type)) {
            Intent i = new Intent();
            i.putExtra("id", id);

            i.setClass(this, LessonAudioViewActivity.class);
            startActivity(i);
            this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        } else if ("video".equals(type)) {
            Intent i = new Intent();
            i.putExtra("id", id);

            i.setClass(this, LessonViewActivity.class);
            startActivity(i);
            this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        } else if ("tool".equals(type)) {
            Intent i = new Intent();
            i.putExtra("id", id);

            i.setClass(this, ToolViewActivity.class);
            startActivity(i);
            this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }
    }

    /**
     * Asks for confirmation first; the button registered as negative ("确定") is the one that calls
     * execDelete, while the positive button ("取消") only closes the dialog.
     */
    public void delete(final String favid) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setType("confirm").setTitle("确认信息").setMessage("您确认要删除收藏的图书吗？")
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                execDelete(favid);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sends favid to the removal endpoint and, on success, drops the matching entry from bookList
     * only; the other three lists are not touched.
     */
    public void execDelete(final String favid) {
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }

        // favid is concatenated into the query without encoding, as memberid is in loadList.
        HttpUtil.get("https://www.shop.example/app/user_removeFav.action?id=" + favid, null, new JsonHttpResponseHandler() {

            private LoadDialog loadDialog = new LoadDialog(MyHistoryListActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("处理中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @SuppressWarnings({"resource", "unchecked"})
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // An err_msg other than "success" returns with no message; only an exception,
                    // such as a missing err_msg key, shows the failure toast.
                    if ("success".equals(response.get("err_msg"))) {
                        // Compares with favid.equals, so an entry whose favID was deserialized as
                        // a number never matches. The break right after remove stops the loop
                        // before the iterator checks again, which avoids a
                        // ConcurrentModificationException, and only the first match is removed.
                        for (Map<String, Object> map : bookList) {
                            if (favid.equals(map.get("favID"))) {
                                bookList.remove(map);
                                break;
                            }
                        }

                        // Runs even when no entry matched, which leaves the grid unchanged.
                        bookListAdapter.notifyDataSetChanged();
                    } else {
                        return;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(MyHistoryListActivity.this, "删除失败", Toast.LENGTH_LONG).show();
                }

            }

            @SuppressWarnings("deprecation")
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                super.onFailure(e, errorResponse);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }

        });
    }

    /*查看文件*/
    public void viewFile(String fileAddress, String fileName) {
        // check for permission
        if (hasStoragePermission()) {
            // A new DownFileService is built for each call, with this activity as its context.
            DownFileService downFileService = new DownFileService(this);
            downFileService.preOpenFile(fileAddress, fileName);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask),
                    RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is already held.
     */
    private boolean hasStoragePermission() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        // The forward below is what makes EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, perms, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, perms, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Granting only shows a toast; the pending viewFile is not repeated, so the user has to
        // trigger it again.
        Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial leads to the settings dialog; an ordinary denial does nothing,
        // and the next viewFile call asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // 当用户永久拒绝权限授权，提示用户前往设置页面授权
            showPermissionConfirmDlg();
        }
    }

    /**
     * Offers a way to the system settings, since after a permanent denial requestPermissions can
     * no longer show the system prompt.
     */
    private void showPermissionConfirmDlg()
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setType("info")
                .setTitle("提示信息")
                .setMessage(getString(R.string.rationale_ask_again))
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                // This action, with a "package" URI holding this app's package name, opens the
                // system app-details page where the permission can be granted by hand.
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.create().show();
    }
}

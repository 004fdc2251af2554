/*
 * Shows a member's saved items in five sections (articles, books, lessons, tools and forum posts),
 * each a grid backed by its own list of maps. onCreate wires the grids, the back button and five
 * "more" links, then calls loadList. loadList fetches one JSON object, refills all five lists,
 * refreshes their adapters and hides empty sections or unneeded "more" links. Grid taps go through
 * openTo, which picks a detail screen from a type keyword. delete and execDelete remove a
 * favourite on the server and then from the book list, and viewFile opens a file once storage
 * permission is granted through EasyPermissions.
 */
package com.gardefen.shop.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.ArticleListAdapter;
import com.gardefen.shop.adapter.MyCollectionListAdapter;
import com.gardefen.shop.adapter.LessonList2Adapter;
import com.gardefen.shop.adapter.StudyForumCollectionListAdapter;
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
 * Implements EasyPermissions.PermissionCallbacks so that the result forwarded in
 * onRequestPermissionsResult comes back to onPermissionsGranted or onPermissionsDenied on this
 * same activity.
 */
public class MyCollectionListActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks{
    
    /**
     * Request code sent with the storage permission request; the callbacks below receive it but do
     * not branch on it.
     */
    private static final int RC_STORAGE_PERM = 123;
    
    /**
     * Whole section containers, each wrapping a title and a grid; resetLinearTitle hides any whose
     * list is empty after a load.
     */
    private LinearLayout linear_article, linear_book, linear_lesson, linear_tool, linear_forum;
    /**
     * The five backing lists are created once and handed to their adapters in onCreate. loadList
     * clears and refills these same instances instead of replacing them, so the adapters keep
     * reading current data; each entry is one deserialized JSON object.
     */
    private List<Map<String, Object>> articleList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> lessonList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> toolList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> forumList = new ArrayList<Map<String, Object>>();
    /**
     * Links to the full list of one section, shown only when that section holds at least four
     * items.
     */
    private LinearLayout more_article, more_book, more_lesson, more_tool, more_forum;
    
    private ExtendGridView articlesGridView;
    private ArticleListAdapter articleListAdapter;
    private ExtendGridView booksGridView;
    private MyCollectionListAdapter bookListAdapter;
    private ExtendGridView lessonsGridView;
    private LessonList2Adapter lessonListAdapter;
    private ExtendGridView toolsGridView;
    private ToolsListAdapter toolListAdapter;
    private ExtendGridView forumsGridView;
    private StudyForumCollectionListAdapter forumListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycollectionlist);
        
        ScrollView shop_detail_scroller = (ScrollView) findViewById(R.id.detail_scroller);
        
        // The back control closes this screen and plays a slide in the reverse direction of the
        // forward transitions used when opening other screens.
        LinearLayout LinearLayout_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
        LinearLayout_back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
                        R.anim.umeng_fb_slide_out_from_right);
            }
        });
        
        linear_article = (LinearLayout) findViewById(R.id.linear_article);
        linear_book = (LinearLayout) findViewById(R.id.linear_book);
        linear_lesson = (LinearLayout) findViewById(R.id.linear_lesson);
        linear_tool = (LinearLayout) findViewById(R.id.linear_tool);
        linear_forum = (LinearLayout) findViewById(R.id.linear_forum);
        
        more_article = (LinearLayout) findViewById(R.id.more_article);
        more_article.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // collectType "1" marks the article section; the book, lesson, tool and forum
                // links below send "2" to "5" to the same more screen.
                intent.putExtra("collectType", "1");
                intent.setClass(MyCollectionListActivity.this, MyCollectionListMoreActivity.class);
                MyCollectionListActivity.this.startActivity(intent);
                MyCollectionListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                        R.anim.umeng_fb_slide_out_from_left);
            }
        });
        more_book = (LinearLayout) findViewById(R.id.more_book);
        more_book.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("collectType", "2");
                intent.setClass(MyCollectionListActivity.this, MyCollectionListMoreActivity.class);
                MyCollectionListActivity.this.startActivity(intent);
                MyCollectionListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                        R.anim.umeng_fb_slide_out_from_left);
            }
        });
        more_lesson = (LinearLayout) findViewById(R.id.more_lesson);
        more_lesson.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("collectType", "3");
                intent.setClass(MyCollectionListActivity.this, MyCollectionListMoreActivity.class);
                MyCollectionListActivity.this.startActivity(intent);
                MyCollectionListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                        R.anim.umeng_fb_slide_out_from_left);
            }
        });
        more_tool = (LinearLayout) findViewById(R.id.more_tool);
        more_tool.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("collectType", "4");
                intent.setClass(MyCollectionListActivity.this, MyCollectionListMoreActivity.class);
                MyCollectionListActivity.this.startActivity(intent);
                MyCollectionListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                        R.anim.umeng_fb_slide_out_from_left);
            }
        });
        more_forum = (LinearLayout) findViewById(R.id.more_forum);
        more_forum.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("collectType", "5");
                intent.setClass(MyCollectionListActivity.this, MyCollectionListMoreActivity.class);
                MyCollectionListActivity.this.startActivity(intent);
                MyCollectionListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                        R.anim.umeng_fb_slide_out_from_left);
            }
        });

        // Each click handler reads its list by the clicked position, which matches adapter order
        // because the adapter was built on that same list object.
        articlesGridView = (ExtendGridView) findViewById(R.id.articleListGridView);
        articleListAdapter = new ArticleListAdapter(this, articleList);
        articlesGridView.setAdapter(articleListAdapter);
        articlesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Map<String, Object> item = articleList.get(pos);
                openTo("article", (String) item.get("articleID"));
            }
        });
        booksGridView = (ExtendGridView) findViewById(R.id.bookListGridView);
        bookListAdapter = new MyCollectionListAdapter(this, (List) bookList);
        booksGridView.setAdapter(bookListAdapter);
        booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Map<String, Object> item = bookList.get(pos);
                // Only the String "1" counts as a suit; any other ifSuit value, including a
                // missing one or a number, opens the plain book detail screen.
                if ("1".equals(item.get("ifSuit"))) {
                    openTo("suitbook", (String) item.get("bookID"));
                } else {
                    openTo("book", (String) item.get("bookID"));
                }
            }
        });
        lessonsGridView = (ExtendGridView) findViewById(R.id.lessonListGridView);
        lessonListAdapter = new LessonList2Adapter(this, lessonList);
        lessonsGridView.setAdapter(lessonListAdapter);
        lessonsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Map<String, Object> item = lessonList.get(pos);
                // The item's own type field is passed on, so only "audio" or "video" open a lesson
                // screen; any other value makes openTo do nothing.
                openTo((String)item.get("type"), (String)item.get("videoId"));
            }
        });
        toolsGridView = (ExtendGridView) findViewById(R.id.toolListGridView);
        toolListAdapter = new ToolsListAdapter(this, toolList);
        // The tool adapter is also handed this activity, in addition to the context given to its
        // constructor.
        toolListAdapter.setContainer(this);
        toolsGridView.setAdapter(toolListAdapter);
        toolsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Map<String, Object> item = toolList.get(pos);
                openTo("tool", (String)item.get("affixID"));
            }
        });
        forumsGridView = (ExtendGridView) findViewById(R.id.forumListGridView);
        forumListAdapter = new StudyForumCollectionListAdapter(this, forumList);
        forumsGridView.setAdapter(forumListAdapter);
        forumsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Map<String, Object> item = forumList.get(pos);
                // String concatenation turns whatever id value the deserializer produced, such as
                // a number, into text; a missing id becomes the text "null".
                openTo("forum", ""+item.get("id"));
            }
        });
        
        // The lists are fetched once here, at creation; nothing in this class reloads them when
        // the screen is shown again.
        loadList();
    }
    
    /**
     * Fetches all five collections in one GET and applies them in onSuccess. Without a network it
     * only shows a toast and leaves the lists and sections as they are.
     */
    private void loadList(){
        if (!NetStateUtil.isNetworkAvailable(this)){
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        // The member id is read from preferences under "user_memberid" each time this runs and
        // appended to the query as is.
        String urlPath = "http://www.shop.example/app/user_queryMyCollectionList.action?memberID="
                + PreferenceUtil.getString(this, "user_memberid");
        HttpUtil.get(urlPath, null, new JsonHttpResponseHandler() {
            // A new dialog is made per request; it is shown in onStart and dismissed in onSuccess
            // and in onFailure.
            private LoadDialog loadDialog = new LoadDialog(MyCollectionListActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                // Touching outside does not close the dialog, so it stays up until a response or
                // failure arrives.
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // Every section follows the same steps: clear, append the parsed array if
                    // present, notify the adapter. JSONObject.get throws when a key is absent,
                    // which jumps to the catch, so sections already handled hold new data while
                    // that section is left empty and later ones keep their old contents.
                    articleList.clear();
                    // A JSON null comes back as JSONObject.NULL, whose toString is "null"; that is
                    // why the string compare is needed, as the != null test alone would let it
                    // through.
                    if (response.get("articleList") != null && !"null".equals(response.get("articleList").toString())){
                        // The array is turned back into text and parsed by flexjson into plain
                        // maps and lists, the shape the adapters and click handlers read with get.
                        JSONDeserializer<List<Map<String, Object>>> jd = new JSONDeserializer<List<Map<String, Object>>>();  
                        List<Map<String, Object>> rsList = jd.deserialize(response.get("articleList").toString());  
                        articleList.addAll(rsList);
                    }
                    articleListAdapter.notifyDataSetChanged();
                    
                    bookList.clear();
                    if (response.get("bookList") != null && !"null".equals(response.get("bookList").toString())){
                        JSONDeserializer<List<Map<String, Object>>> jd = new JSONDeserializer<List<Map<String, Object>>>();  
                        List<Map<String, Object>> rsList = jd.deserialize(response.get("bookList").toString());  
                        bookList.addAll(rsList);
                    }
                    bookListAdapter.notifyDataSetChanged();
                    
                    lessonList.clear();
                    if (response.get("lessonList") != null && !"null".equals(response.get("lessonList").toString())){
                        JSONDeserializer<List<Map<String, Object>>> jd = new JSONDeserializer<List<Map<String, Object>>>();  
                        List<Map<String, Object>> rsList = jd.deserialize(response.get("lessonList").toString());  
                        lessonList.addAll(rsList);
                    }
                    lessonListAdapter.notifyDataSetChanged();
                    
                    toolList.clear();
                    if (response.get("toolList") != null && !"null".equals(response.get("toolList").toString())){
                        JSONDeserializer<List<Map<String, Object>>> jd = new JSONDeserializer<List<Map<String, Object>>>();  
                        List<Map<String, Object>> rsList = jd.deserialize(response.get("toolList").toString());  
                        toolList.addAll(rsList);
                    }
                    toolListAdapter.notifyDataSetChanged();
                    
                    forumList.clear();
                    if (response.get("forumList") != null && !"null".equals(response.get("forumList").toString())){
                        JSONDeserializer<List<Map<String, Object>>> jd = new JSONDeserializer<List<Map<String, Object>>>();  
                        List<Map<String, Object>> rsList = jd.deserialize(response.get("forumList").toString());  
                        forumList.addAll(rsList);
                    }
                    forumListAdapter.notifyDataSetChanged();
                    
                    // Threshold of four: for example, 3 saved articles hide the link, while 4 or
                    // more show it.
                    if (articleList.size() < 4){
                        more_article.setVisibility(View.GONE);
                    } else {
                        more_article.setVisibility(View.VISIBLE);
                    }
                    if (bookList.size() < 4){
                        more_book.setVisibility(View.GONE);
                    } else {
                        more_book.setVisibility(View.VISIBLE);
                    }
                    if (lessonList.size() < 4){
                        more_lesson.setVisibility(View.GONE);
                    } else {
                        more_lesson.setVisibility(View.VISIBLE);
                    }
                    if (toolList.size() < 4){
                        more_tool.setVisibility(View.GONE);
                    } else {
                        more_tool.setVisibility(View.VISIBLE);
                    }
                    if (forumList.size() < 4){
                        more_forum.setVisibility(View.GONE);
                    } else {
                        more_forum.setVisibility(View.VISIBLE);
                    }
                    
                    // Runs after the "more" links are set. It only ever hides sections, so a
                    // section hidden after one load stays hidden even if a later load in the same
                    // screen refills its list.
                    resetLinearTitle();
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MyCollectionListActivity.this, "数据加载失败", Toast.LENGTH_LONG).show();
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
     * Hides each section whose list is empty; it never makes a section visible again.
     */
    private void resetLinearTitle(){
        if (articleList == null || articleList.size() == 0){
            linear_article.setVisibility(View.GONE);
        }
        if (bookList == null || bookList.size() == 0){
            linear_book.setVisibility(View.GONE);
        }
        if (lessonList == null || lessonList.size() == 0){
            linear_lesson.setVisibility(View.GONE);
        }
        if (toolList == null || toolList.size() == 0){
            linear_tool.setVisibility(View.GONE);
        }
        if (forumList == null || forumList.size() == 0){
            linear_forum.setVisibility(View.GONE);
        }
    }
    
    /**
     * Maps a type keyword to a detail screen and the extra name that screen is given: "id" for
     * article, audio, video and tool, "bookId" for both book kinds, and "subjectId" for forum. A
     * type that matches no branch, including null, opens nothing; each branch uses the same
     * forward slide.
     */
    private void openTo(String type, String id) {
        if ("article".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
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
        } else if ("suitbook".equals(type)){
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(this, BookSuitDetailActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
        } else if ("audio".equals(type)){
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
        } else if ("tool".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(this, ToolViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
        } else if ("forum".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("subjectId", id);
            intent.setClass(this, StudyGroupViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
                    R.anim.umeng_fb_slide_out_from_left);
        }
    }
    
    /**
     * Shows a confirm dialog before calling execDelete with the favourite id. The button in the
     * positive slot is labelled "cancel" and only dismisses, while the negative slot, labelled
     * "confirm", runs execDelete and then dismisses. The message text speaks of a saved book.
     */
    public void delete(final String favid) {
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder
                .setType("confirm")
                .setTitle("确认信息")
                .setMessage("您确认要删除收藏的图书吗？")
                .setPositiveButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                execDelete(favid);
                                dialog.dismiss();
                            }
                        });
        customBuilder.create().show();
    }
    
    /**
     * Sends the removal request for one favourite id. On an err_msg of "success" it drops the
     * first bookList entry whose favID matches and refreshes that grid; the other four sections,
     * the book "more" link and the book section's visibility are left as they were.
     */
    public void execDelete(final String favid){
        if (!NetStateUtil.isNetworkAvailable(this)){
            Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        // The favourite id is appended to the query as is; without a network the method returns
        // after a toast and the server is not asked.
        String urlPath = "http://www.shop.example/app/user_removeFav.action?id="+favid;
        HttpUtil.get(urlPath, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(MyCollectionListActivity.this);

            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("处理中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    // Any other err_msg value leaves the list unchanged and shows nothing; a
                    // missing err_msg key throws and shows the "delete failed" toast.
                    if ("success".equals(response.get("err_msg"))){
                        for (Map<String, Object> item : bookList){
                            // favid.equals compares against the raw map value, so a favID stored
                            // as a number never matches the String id and nothing is removed.
                            if (favid.equals(item.get("favID"))){
                                bookList.remove(item);
                                // Leaving the loop right after the remove stops the for-each
                                // iterator from advancing over a modified ArrayList, which can
                                // raise ConcurrentModificationException.
                                break;
                            }
                        }
                        bookListAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MyCollectionListActivity.this, "删除失败", Toast.LENGTH_LONG).show();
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
     * With write storage permission held, passes the local path and URL to
     * DownFileService.preOpenFile. Otherwise it only requests the permission; a later grant just
     * shows a toast, so the file opens on a subsequent call.
     */
    public void viewFile(String localPath, String fileUrl) {
        if (hasStoragePermission()){
            DownFileService downloadService = new DownFileService(this);
            downloadService.preOpenFile(localPath, fileUrl);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask), RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }
    
    /**
     * Checks the same single permission that viewFile requests.
     */
    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handing the raw result to EasyPermissions is what dispatches onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only confirms the grant with a toast; the pending file is not opened from here.
        Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent refusal leads to the settings dialog; an ordinary refusal is silent,
        // and the next viewFile call asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showPermissionConfirmDlg();
        }
    }
    
    /**
     * Explains the need for the permission and, on confirm, opens this app's system settings page,
     * where the permission can be granted by hand.
     */
    private void showPermissionConfirmDlg() {
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder
                .setType("info")
                .setTitle("提示信息")
                .setMessage(getString(R.string.rationale_ask_again))
                .setPositiveButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
        // As in delete, the negative slot carries the confirming action, while the positive slot
        // only dismisses.
        customBuilder.setNegativeButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Builds a URI of the form "package:" plus this app's package name, which
                        // the application details settings screen uses to pick the app.
                        Uri uri = Uri.fromParts("package",MyCollectionListActivity.this.getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
        customBuilder.create().show();
    }
}

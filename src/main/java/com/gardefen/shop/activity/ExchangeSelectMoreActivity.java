/*
 * Shows the items that can be picked in a multi-item exchange and submits the user's choice.
 * onCreate reads the book ID, ggkCode, a selection map and a BookShelfVo from the launching
 * intent. It wires three grids (books, lessons, tools) to adapters that all share that one
 * selection map, then calls loadList, which fills the three backing lists from one GET response.
 * The confirm button runs submitTc2, which accepts 1 or 2 selected entries, splits them into
 * comma-joined ID strings by category and posts them; on a success reply it updates the cached
 * bookshelf, posts reload events and moves to the success screen. The last part of the class asks
 * for storage permission before opening tool attachment files.
 */
package com.gardefen.shop.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.BookListAdapter;
import com.gardefen.shop.adapter.LessonListAdapter;
import com.gardefen.shop.adapter.ToolsListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.download.DownFileService;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

//选择兑换,多本书
public class ExchangeSelectMoreActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code passed with the storage permission request; the EasyPermissions callbacks below
     * behave the same whatever code they receive.
     */
    private static final int RC_STORAGE_PERM = 123;

    /**
     * bookID and ggkCode both come from the intent and are sent again as parameters of the
     * exchange request; bookID also scopes the list request.
     */
    private String bookID;
    private String ggkCode;
    /**
     * Selection shared by reference with all three adapters and read by submitTc2. Keys are item
     * IDs, and the values "1", "2" and "3" mark an entry as book, lesson or tool. The 1 to 2 item
     * limit counts entries, not categories.
     */
    private Map<String,Object> checkedMap;
    /**
     * Only forwarded, unchanged, to the success screen.
     */
    private BookShelfVo pbook;

    private LinearLayout linear_book;
    private ExtendGridView booksGridView;
    private BookListAdapter bookListAdapter;    //兑换推荐书
    /**
     * The adapters are built on these exact list instances, so loadList clears and refills them in
     * place rather than replacing them; the same holds for lessonList and toolList.
     */
    private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>(); //兑换推荐书列表

    private LinearLayout linear_lesson;
    private ExtendGridView lessonsGridView;
    private LessonListAdapter lessonListAdapter;    //音视频
    private List<Map<String, Object>> lessonList = new ArrayList<Map<String, Object>>(); //音视频列表

    private LinearLayout linear_tool;
    private ExtendGridView toolsGridView;
    private ToolsListAdapter toolListAdapter;    //工具
    private List<Map<String, Object>> toolList = new ArrayList<Map<String, Object>>(); //工具列表

    /**
     * Comma-joined ID strings built by submitTc2. They are kept as fields because the POST success
     * callback reads them later to decide what to cache and which reload events to post.
     */
    private String bookids;
    private String lessonids;
    private String toolids;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_selectmore);

        // getStringExtra returns null for a missing extra, and string concatenation then puts the
        // text null into the list URL.
        bookID = getIntent().getStringExtra("bookID");
        ggkCode = getIntent().getStringExtra("ggkCode");
        Bundle extras = getIntent().getExtras();
        // Unchecked cast. submitTc2 compares the values with String literals, so only String
        // values "1", "2" or "3" are sorted into a category.
        checkedMap = (Map<String,Object>)extras.getSerializable("checkedMap");
        pbook = (BookShelfVo) extras.getSerializable("book");

        /**
         * 返回
         */
        LinearLayout LinearLayout_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
        LinearLayout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                // Back slides in from the left, the reverse of the right-to-left transition used
                // when detail screens are opened.
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
            }
        });

        ((Button)findViewById(R.id.btnConfirm2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTc2();
            }
        });

        //推荐书单
        linear_book = (LinearLayout)findViewById(R.id.linear_book);
        //音视频
        linear_lesson = (LinearLayout)findViewById(R.id.linear_lesson);
        //工具
        linear_tool = (LinearLayout)findViewById(R.id.linear_tool);

        /* 图书热推 bookListGridView */
        booksGridView = (ExtendGridView)findViewById(R.id.bookListGridView);
        bookListAdapter = new BookListAdapter(ExchangeSelectMoreActivity.this,bookList);
        // Giving every adapter the same map keeps one selection across all three grids, which is
        // what submitTc2's count checks rely on.
        bookListAdapter.setCheckedMap(checkedMap);
        booksGridView.setAdapter(bookListAdapter);
        booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String,Object> map = bookList.get(position);
                // Entries with ifSuit "1" open the suit-book detail; every other book, including
                // one with no ifSuit value, opens the single-book detail.
                if ("1".equals(map.get("ifSuit"))) {
                    openTo("suitbook",(String)map.get("bookID"));
                } else {
                    openTo("book",(String)map.get("bookID"));
                }
            }
        });

        /* 音视频 */
        lessonsGridView = (ExtendGridView)findViewById(R.id.lessonListGridView);
        lessonListAdapter = new LessonListAdapter(ExchangeSelectMoreActivity.this,lessonList);
        lessonListAdapter.setCheckedMap(checkedMap);
        lessonsGridView.setAdapter(lessonListAdapter);
        lessonsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String,Object> map = lessonList.get(position);
                // The item's own type chooses the screen in openTo, so a lesson can open as an
                // article, audio or video; a type that openTo does not match does nothing.
                openTo((String)map.get("type"),(String)map.get("videoId"));
            }
        });
        /* 工具 */
        toolsGridView = (ExtendGridView)findViewById(R.id.toolListGridView);
        toolListAdapter = new ToolsListAdapter(ExchangeSelectMoreActivity.this,toolList);
        toolListAdapter.setCheckedMap(checkedMap);
        // Only the tool adapter also receives this activity as its container.
        toolListAdapter.setContainer(this);
        toolsGridView.setAdapter(toolListAdapter);
        toolsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String,Object> map = toolList.get(position);
                // Tools are opened by their affixID.
                openTo("tool",(String)map.get("affixID"));
            }
        });

        // Runs once per onCreate and has no refresh path, so the grids show only what this one
        // request returns.
        loadList();
    }

    /**
     * 获取列表数据信息
     */
    private void loadList() {
        // Without a network the lists stay empty and no section is hidden, because
        // resetLinearTitle is called only from the response callback.
        if (!NetStateUtil.isNetworkAvailable(ExchangeSelectMoreActivity.this)) {
            Toast.makeText(ExchangeSelectMoreActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
            return ;
        }

        // The member ID comes from preferences, and both IDs are concatenated into the query
        // without encoding; type is fixed to more.
        String url = "http://www.store.example/app/user_getExchangeListByCode.action?type=more&memberID="+ PreferenceUtil.getString(ExchangeSelectMoreActivity.this,"user_memberid")+"&bookID="+bookID;
        HttpUtil.get(url,null,new JsonHttpResponseHandler(){
            // Each request gets its own dialog. It is created with the handler, shown in onStart
            // and dismissed in both onSuccess and onFailure.
            private LoadDialog loadDialog = new LoadDialog(ExchangeSelectMoreActivity.this);
            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("加载中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                try {
                    bookList.clear();
                    // JSONObject.get throws when the key is absent, which lands in the catch. A
                    // JSON null stringifies as "null", so that case just leaves the list empty.
                    // Any other value is parsed by flexjson into a list of maps.
                    if (response.get("bookList2") != null && !"null".equals(response.get("bookList2").toString())) {
                        List<Map<String, Object>> listResult = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("bookList2").toString());
                        bookList.addAll(listResult);
                    }
                    // Each adapter is notified right after its own list is refilled.
                    bookListAdapter.notifyDataSetChanged();

                    lessonList.clear();
                    if (response.get("lessonList2") != null && !"null".equals(response.get("lessonList2").toString())) {
                        List<Map<String, Object>> listResult = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("lessonList2").toString());
                        lessonList.addAll(listResult);
                    }
                    lessonListAdapter.notifyDataSetChanged();

                    toolList.clear();
                    if (response.get("toolList2") != null && !"null".equals(response.get("toolList2").toString())) {
                        List<Map<String, Object>> listResult = (List<Map<String, Object>>) new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("toolList2").toString());
                        toolList.addAll(listResult);
                    }
                    toolListAdapter.notifyDataSetChanged();

                    resetLinearTitle();
                } catch (final Exception e) {
                    e.printStackTrace();
                    bookListAdapter.notifyDataSetChanged();
                    lessonListAdapter.notifyDataSetChanged();
                    toolListAdapter.notifyDataSetChanged();
                    resetLinearTitle();
                    Toast.makeText(ExchangeSelectMoreActivity.this, "加载失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null){
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Hides each section whose list is empty. Nothing in this class makes a section visible again,
     * so once hidden it stays hidden for the life of the screen.
     */
    private void resetLinearTitle() {
        //没有阅读推荐不显示
        if (bookList == null || bookList.size() == 0) {
            linear_book.setVisibility(View.GONE);
        }
        //没有学歌看不显示
        if (lessonList == null || lessonList.size() == 0) {
            linear_lesson.setVisibility(View.GONE);
        }
        //没有学工具不显示
        if (toolList == null || toolList.size() == 0) {
            linear_tool.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a content type to its detail activity and passes the ID under the key that activity
     * reads: bookId for book and suitbook, id for all others. Calling equals on the literal means
     * a null type matches nothing and starts no activity.
     */
    private void openTo(String type,String id) {
        if ("article".equals(type)) { //学习
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(ExchangeSelectMoreActivity.this, ArticleReadActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

        } else if ("book".equals(type)) {    //推荐阅读
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(ExchangeSelectMoreActivity.this, BookDetailActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

        } else if ("suitbook".equals(type)) {    //套书
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(ExchangeSelectMoreActivity.this, BookSuitDetailActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

        } else if ("audio".equals(type)) { //音频
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(ExchangeSelectMoreActivity.this, LessonAudioViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

        } else if ("video".equals(type)) {  //视频
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(ExchangeSelectMoreActivity.this, LessonViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);

        } else if ("tool".equals(type)) {   //工具
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(ExchangeSelectMoreActivity.this, ToolViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }
    }

    /**
     * 兑换
     */
    private void submitTc2() {
        // Example: zero entries stops here, and three entries stop below even if they span
        // categories. Only 1 or 2 entries pass.
        if (checkedMap.size() < 1) {
            Toast.makeText(ExchangeSelectMoreActivity.this,"请选择学习产品",Toast.LENGTH_LONG).show();
            return ;
        }
        if (checkedMap.size() > 2) {
            Toast.makeText(ExchangeSelectMoreActivity.this,"最多选择两种学习产品",Toast.LENGTH_LONG).show();
            return ;
        }

        if (!NetStateUtil.isNetworkAvailable(ExchangeSelectMoreActivity.this)) {
            Toast.makeText(ExchangeSelectMoreActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
            return ;
        }
        // Reset on every submit so IDs from an earlier attempt are not carried over.
        bookids = "";
        lessonids = "";
        toolids = "";
        // Worked example: {b1="1", t7="3"} gives bookids ",b1", lessonids "" and toolids ",t7".
        // Entries with any other value are skipped here but were still counted by the size checks.
        for (String key: checkedMap.keySet()) {
            if ("1".equals(checkedMap.get(key))) {
                bookids += ","+key;
            } else if ("2".equals(checkedMap.get(key))) {
                lessonids += ","+key;
            } else if ("3".equals(checkedMap.get(key))) {
                toolids += ","+key;
            }
        }
        // Strip the leading comma, so ",b1" becomes "b1". An empty string stays empty and is still
        // sent as a parameter.
        if (bookids.length() > 0) {
            bookids = bookids.substring(1);
        }
        if (lessonids.length() > 0) {
            lessonids = lessonids.substring(1);
        }
        if (toolids.length() > 0) {
            toolids = toolids.substring(1);
        }

        String memberID = PreferenceUtil.getString(ExchangeSelectMoreActivity.this,"user_memberid");

        RequestParams params = new RequestParams();
        params.put("memberID",memberID);
        params.put("ggkCode",ggkCode);
        params.put("bookID",bookID);
        // source and token are fixed values sent with every exchange.
        params.put("source","2");
        params.put("token", Constant.TOKEN);
        params.put("bookids",bookids);
        params.put("lessonids",lessonids);
        params.put("toolids",toolids);

        String url = "http://www.store.example/app/user_exchangeOptional.action";
        HttpUtil.post(url,params,new JsonHttpResponseHandler(){
            private LoadDialog loadDialog = new LoadDialog(ExchangeSelectMoreActivity.this);
            @Override
            public void onStart() {
                super.onStart();
                loadDialog.show("处理中...");
                loadDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                if (loadDialog != null){
                    loadDialog.dismiss();
                }

                try {
                    // Only an err_msg of exactly "success" triggers the follow-up. Any other reply
                    // just dismisses the dialog and leaves the screen open with no message, and a
                    // missing err_msg key throws into the catch.
                    if ("success".equals(response.get("err_msg"))) {
                        if (bookids.length() > 0) {
                            List<BookShelfVo> bookShelfList = null;
                            // The cached bookshelf is a JSON string in preferences. Unreadable or
                            // null data falls back to an empty list, which is then written back in
                            // place of the stored value.
                            String bookJson = PreferenceUtil.getString(ExchangeSelectMoreActivity.this, Constant.BOOKSHELF_KEY);
                            try {
                                bookShelfList = BookShelfManager.jsonToBookList(bookJson);
                            } catch (Exception e) {
                                bookShelfList = new ArrayList<BookShelfVo>();
                            }
                            if (bookShelfList == null) {
                                bookShelfList = new ArrayList<BookShelfVo>();
                            }

                            // Shelf entries are rebuilt from the loaded bookList, not from
                            // bookids, so a selected book is added only if it is still in
                            // bookList. Each entry is marked as not a trial read, gets type "f"
                            // and is tagged with the exchange code.
                            for (Map<String, Object> b : bookList) {
                                if (checkedMap.containsKey(b.get("bookID"))) {
                                    BookShelfVo book = new BookShelfVo();
                                    book.setId((String) b.get("bookID"));
                                    book.setName((String) b.get("bookName"));
                                    book.setImgurl((String) b.get("coverImgPath"));
                                    book.setIsTryRead("0");
                                    book.setType("f");
                                    book.setGgkCode(ggkCode);
                                    BookShelfManager.addBookToShelf(bookShelfList, book);
                                }
                            }
                            // 缓存
                            PreferenceUtil.putString(ExchangeSelectMoreActivity.this, Constant.BOOKSHELF_KEY, BookShelfManager.bookListToJson(bookShelfList));
                            // Posted after the cache write, so anything that reloads from the
                            // preference afterwards sees the new books.
                            EventBus.getDefault().post("bookshelf_reload");
                        }
                        // Lessons and tools are not cached locally; only their reload events are
                        // posted, and only when that category had a selection.
                        if (lessonids.length() > 0) {
                            EventBus.getDefault().post("bookshelf_mylesson_reload");
                        }
                        if (toolids.length() > 0) {
                            EventBus.getDefault().post("bookshelf_mytool_reload");
                        }

                        // 兑换成功提示
                        showExchangeRes(bookID,ggkCode);
                    }

                } catch (final Exception e) {
                    Toast.makeText(ExchangeSelectMoreActivity.this,"兑换失败",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                super.onFailure(throwable, s);
                if (loadDialog != null){
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * finish() only schedules teardown, so the success activity still starts, and this screen does
     * not remain on the back stack behind it.
     */
    private void showExchangeRes(String bookId,String ggkCode) {
        finish();

        Intent intent = new Intent();
        intent.putExtra("bookID",bookId);
        intent.putExtra("ggkCode",ggkCode);
        Bundle bundle = new Bundle();
        bundle.putSerializable("book",pbook);
        intent.putExtras(bundle);
        intent.setClass(ExchangeSelectMoreActivity.this,ExchangeSelectSuccessActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
    }

    //========= 下载文件处理开始 ===============
    public void viewFile(String affixURL,String fileName) {
        // If permission is missing, the request is made and this call ends. After a grant,
        // onPermissionsGranted only shows a toast, so the file opens only on a later viewFile
        // call.
        if (hasStoragePermission()) {
            DownFileService downFileService = new DownFileService(this);
            downFileService.preOpenFile(affixURL,fileName);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask), RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Only a permanent denial shows the settings dialog. An ordinary denial does nothing
            // here, and the next viewFile call asks again.
            showPermissionConfirmDlg();
        }
    }

    private void showPermissionConfirmDlg() {
        CustomDialog.Builder builder = new CustomDialog.Builder(ExchangeSelectMoreActivity.this);
        // The positive button is labelled as cancel and only closes the dialog; the negative one,
        // labelled as confirm, opens this app's system settings page.
        builder
                .setType("info")
                .setTitle("提示信息")
                .setMessage(getString(R.string.rationale_ask_again))
                .setPositiveButton("取消",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

        builder.setNegativeButton("确认",new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI holding this app's package name selects its own details page in
                // the settings screen.
                Uri uri = Uri.fromParts("package", ExchangeSelectMoreActivity.this.getPackageName(), null);
                intent.setData(uri);
                ExchangeSelectMoreActivity.this.startActivity(intent);
            }
        });
        builder.create().show();
    }
    //========= 下载文件处理结束 ===============
}

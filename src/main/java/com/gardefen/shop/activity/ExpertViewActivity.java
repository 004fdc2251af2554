/*
 * Shows one expert's page. The intent's "id" extra picks the author, and onCreate wires the views
 * and adapters. Then load fetches the profile, books, articles, lessons, tools and related
 * experts, while loadQaList fetches the question thread page by page. Every server call first
 * checks connectivity, shows a LoadDialog from onStart and dismisses it on success or failure. The
 * five list fields are bound to their adapters once and afterwards only changed in place, so each
 * refresh is clear, addAll and notifyDataSetChanged. Follow, question, reply and like actions pass
 * through checkLogin, item taps all route through openTo, and viewFile runs the storage permission
 * flow before opening a document.
 */
package com.gardefen.shop.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.ArticleListAdapter;
import com.gardefen.shop.adapter.BookListAdapter;
import com.gardefen.shop.adapter.LessonList2Adapter;
import com.gardefen.shop.adapter.QaListAdapter;
import com.gardefen.shop.adapter.ToolsListAdapter;
import com.gardefen.shop.common.AutoTextView;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.CustomScrollView;
import com.gardefen.shop.common.ExpandListView;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.download.DownFileService;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks used by the storage request in viewFile, and the
 * CustomScrollView direction callbacks that hide or show the bottom bar.
 */
public class ExpertViewActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, CustomScrollView.OnSrcollDireChanged {

    /**
     * Request code sent with the storage permission request; EasyPermissions hands it back to
     * onPermissionsGranted and onPermissionsDenied, which here do not branch on it.
     */
    private static final int RC_STORAGE_PERM = 123;

    /**
     * Assigned only in onCreate and sent with every request, so a different expert is always shown
     * by a new instance started through openTo.
     */
    private String authorID;
    /**
     * Author object from the last successful load; the same object is passed straight to
     * initAuthorView.
     */
    private JSONObject author;
    private TextView joinAttenTxt;
    private TextView fansNumTxt;
    private BookListAdapter bookAdapter;
    private ArticleListAdapter articleAdapter;
    private LessonList2Adapter lessonAdapter;
    private ToolsListAdapter toolAdapter;
    private QaListAdapter qaListAdapter;
    /**
     * These lists are the very objects handed to the adapters in onCreate; code only clears and
     * refills them and never reassigns the fields, because an adapter would otherwise keep showing
     * the old list.
     */
    private List<Map<String,Object>> articleList = new ArrayList<Map<String,Object>>();
    private List<Map<String,Object>> bookList = new ArrayList<Map<String,Object>>();
    private List<Map<String,Object>> lessonList = new ArrayList<Map<String,Object>>();
    private List<Map<String,Object>> toolList = new ArrayList<Map<String,Object>>();
    /**
     * Holds question pages 1 through currentPage in arrival order; a full reload must clear it and
     * reset currentPage to 1 together, as submitQuestion and submitReply do.
     */
    private List<Map<String,Object>> qaList = new ArrayList<Map<String,Object>>();
    private PopupWindow popupReplyWindow;
    private ClearEditText contentTxt;
    private EditText replyTxt;
    private LinearLayout viewMoreLinear;
    private LinearLayout more_article;
    /**
     * Id of the question last passed to showPopReply; the reused popup's reply listener reads this
     * field at click time, so a reply always goes to the most recently chosen question.
     */
    private String subjectID;
    private View contentView;
    /**
     * Page number of the next question request; it starts at 1 and is raised by the view-more tap
     * just before loadQaList runs.
     */
    private int currentPage=1;
    /**
     * Page size for questions; a returned page holding at least this many items keeps the
     * view-more row visible.
     */
    private int perPage = 5;
    private CustomScrollView detail_scroller;
    /**
     * Bottom bar that the scroll-direction callbacks slide away and bring back.
     */
    LinearLayout mBottomView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_view);

        // If the extra is absent this is null, and string concatenation then puts the text null
        // into the request URLs.
        authorID = this.getIntent().getStringExtra("id");

        ExtendGridView book_list = (ExtendGridView)findViewById(R.id.book_list);
        ExtendGridView article_list = (ExtendGridView)findViewById(R.id.article_list);
        ExtendGridView lesson_list = (ExtendGridView)findViewById(R.id.lesson_list);
        ExtendGridView tool_list = (ExtendGridView)findViewById(R.id.tool_list);
        ExpandListView qa_listview = (ExpandListView)findViewById(R.id.qa_listview);

        viewMoreLinear = (LinearLayout)findViewById(R.id.viewMore);
        viewMoreLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next page is appended to qaList rather than replacing it, so earlier pages
                // stay on screen.
                currentPage++;
                loadQaList();
            }
        });
        more_article = (LinearLayout)findViewById(R.id.more_article);
        more_article.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("authorID",authorID);
                intent.setClass(ExpertViewActivity.this,ExpertArticleListMoreActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });
        book_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes straight into the backing list, which relies on the
                // adapter presenting that list in the same order; the other grid listeners below
                // rely on this too.
                Map<String,Object> map = bookList.get(position);
                String type = "book";
                String val = (String)map.get("bookID");

                openTo(type,val);
            }
        });

        article_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String,Object> map = articleList.get(position);
                String type = "article";
                String val = (String)map.get("articleID");
                openTo(type,val);
            }
        });

        lesson_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String,Object> map = lessonList.get(position);
                // Lessons carry their own type, for example audio or video, so openTo chooses the
                // matching player; a type openTo does not know makes the tap do nothing.
                String type = (String)map.get("type");
                String val = (String)map.get("videoId");
                openTo(type,val);
            }
        });

        tool_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String,Object> map = toolList.get(position);
                String type = "tool";
                String val = (String)map.get("affixID");

                openTo(type,val);
            }
        });

        LinearLayout back_linear = (LinearLayout)findViewById(R.id.LinearLayout_back);
        back_linear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
                }
            });
        // Question input; submitQuestion reads it and clears it after a successful post.
        contentTxt = (ClearEditText)this.findViewById(R.id.content);
        Button send_btn = (Button)this.findViewById(R.id.button_submit);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitQuestion();
            }
        });
        joinAttenTxt = (TextView)this.findViewById(R.id.joinAttenTxt);
        LinearLayout joinAttenLinear = (LinearLayout)this.findViewById(R.id.join_atten);
        joinAttenLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAttend();
            }
        });



        // Each adapter receives the same list object that load or loadQaList later refills in
        // place.
        bookAdapter = new BookListAdapter(this,bookList);
        book_list.setAdapter(bookAdapter);
        articleAdapter = new ArticleListAdapter(this,articleList);
        article_list.setAdapter(articleAdapter);
        lessonAdapter = new LessonList2Adapter(this,lessonList);
        lesson_list.setAdapter(lessonAdapter);
        toolAdapter = new ToolsListAdapter(this,toolList);
        toolAdapter.setContainer(this);
        tool_list.setAdapter(toolAdapter);
        qaListAdapter = new QaListAdapter(this,qaList);
        qa_listview.setAdapter(qaListAdapter);

        // The scroller reports direction changes to onSrcollUp and onSrollDown, and load scrolls
        // it back to the top once data has arrived.
        detail_scroller = (CustomScrollView) findViewById(R.id.detail_scroller);
        detail_scroller.setOnSrcollDireChanged(this);

        //初始化底部bar
        mBottomView = (LinearLayout) findViewById(R.id.bottom_main_bar);
        // Inherited from BaseActivity, since no such method is declared here.
        initBottomViewClickListener(this);
        // The profile request and the first question page run at the same time, each with its own
        // loading dialog. Their callbacks may arrive in either order because they touch separate
        // views and lists.
        load();
        loadQaList();
    }

    @Override
    public void onSrcollUp() {
        // Scrolling up records the hidden state in the inherited isBottomShow flag and hides the
        // bar; onSrollDown reverses both steps.
        isBottomShow=false;
        mBottomView.animate().translationY(mBottomView.getHeight());
        mBottomView.setVisibility(View.GONE);
    }

    @Override
    public void onSrollDown() {
        isBottomShow=true;
        mBottomView.setVisibility(View.VISIBLE);
        mBottomView.animate().translationY(0);
    }

    /**
     * Per-position scroll events are ignored; only direction changes matter on this page.
     */
    @Override
    public void onScroll(int scrollY) {

    }



    /**
     * Requests page currentPage of perPage questions for this author, sends the stored member id
     * along, and appends the returned page to qaList.
     */
    private void loadQaList(){

        if(!NetStateUtil.isNetworkAvailable(ExpertViewActivity.this)){
            Toast.makeText(ExpertViewActivity.this,"网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        String memberID = PreferenceUtil.getString(this,"user_memberid");
        String url = "http://www.expert-shop.example/app/jqa_getList.action?authorID=" + authorID + "&memberID="+memberID+"&pageCurrent="+currentPage+"&size="+perPage;
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            // One dialog per request, owned by this handler: it is shown in onStart and dismissed
            // in both onSuccess and onFailure.
            private LoadDialog loadDialog = new LoadDialog(ExpertViewActivity.this);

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
                    // The dataList array is turned back into text and read by flexjson as plain
                    // maps, giving the Map-based rows the adapters use. A missing dataList key
                    // throws into the catch and leaves qaList unchanged.
                    List<Map<String,Object>> qaList2 = (List<Map<String,Object>>)new JSONDeserializer<List<Map<String,Object>>>().deserialize(response.get("dataList").toString());

                    // Appending keeps the earlier pages; callers that want a fresh list clear
                    // qaList and reset currentPage first.
                    qaList.addAll(qaList2);                    
                    qaListAdapter.notifyDataSetChanged();
                    // With perPage 5, a page of 5 keeps view-more visible and a page of 3 hides
                    // it. A final page of exactly 5 still shows the row, so the next tap returns
                    // an empty page, which then hides it.
                    if(qaList2!=null&& qaList2.size()>=perPage)
                        viewMoreLinear.setVisibility(View.VISIBLE);
                    else
                        viewMoreLinear.setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                super.onFailure(e, responseString);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Fetches the author profile along with the book, article, lesson, tool and related-expert
     * lists in one request, and replaces every section with the result.
     */
    private void load() {

        if(!NetStateUtil.isNetworkAvailable(ExpertViewActivity.this)){
            Toast.makeText(ExpertViewActivity.this,"网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        String url = "http://www.expert-shop.example/app/jauthor_getAuthor.action?authorID=" + authorID;
        String memberID = PreferenceUtil.getString(this,"user_memberid");

        url = url+ "&memberID="+memberID;     //记录当前用户
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(ExpertViewActivity.this);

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
                    // All five lists are deserialized before any view is touched, so a missing or
                    // malformed key throws into the catch and leaves every section as it was.
                    author = (JSONObject)response.get("author");
                    List<Map<String,Object>> bookList2 = (List<Map<String,Object>>)new JSONDeserializer<List<Map<String,Object>>>().deserialize(response.get("bookList").toString());
                    List<Map<String,Object>> articleList2 = (List<Map<String,Object>>)new JSONDeserializer<List<Map<String,Object>>>().deserialize(response.get("articleList").toString());
                    List<Map<String,Object>> lessonList2 = (List<Map<String,Object>>)new JSONDeserializer<List<Map<String,Object>>>().deserialize(response.get("lessonList").toString());
                    List<Map<String,Object>> toolList2 = (List<Map<String,Object>>)new JSONDeserializer<List<Map<String,Object>>>().deserialize(response.get("toolList").toString());
                    List<Map<String,Object>> expertList2 = (List<Map<String,Object>>)new JSONDeserializer<List<Map<String,Object>>>().deserialize(response.get("expertList").toString());

                    initAuthorView(author);
                    // Clearing and then adding keeps the adapter's list reference while replacing
                    // its contents; the article, lesson and tool sections below follow the same
                    // pattern.
                    bookList.clear();
                    bookList.addAll(bookList2);
                    bookAdapter.notifyDataSetChanged();

                    articleList.clear();
                    articleList.addAll(articleList2);
                    articleAdapter.notifyDataSetChanged();
                    // The more-articles link is made visible once at least six articles arrive: 6
                    // shows it, and 5 leaves its visibility untouched.
                    if(articleList.size()>=6)
                        more_article.setVisibility(View.VISIBLE);

                    lessonList.clear();
                    lessonList.addAll(lessonList2);
                    lessonAdapter.notifyDataSetChanged();
                    toolList.clear();
                    toolList.addAll(toolList2);
                    toolAdapter.notifyDataSetChanged();
                    // Related experts are built as individual child views rather than through an
                    // adapter.
                    initRelativeExpertListView(expertList2);
                    // Returns the scroller to the top after the sections have been filled.
                    detail_scroller.scrollTo(0,0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                super.onFailure(e, responseString);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }
    /**
     * Rebuilds the related-expert row from scratch, removing old children first so that repeated
     * loads do not pile up duplicates. Each entry gets an avatar loaded from the site's base
     * address plus its imgPath, plus its name, and its authorID is stored as the view tag.
     */
    private void initRelativeExpertListView(List<Map<String,Object>> expertList){

        LinearLayout expert_link_list = (LinearLayout)this.findViewById(R.id.expert_list);
        expert_link_list.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        for(int i=0;i<expertList.size();i++){
            Map<String,Object> map = expertList.get(i);
            View v = inflater.inflate(R.layout.recomexpert_item, expert_link_list, false);

            CircleImageView imageView = (CircleImageView) v.findViewById(R.id.phoneImg);
            TextView authorNameTxt = (TextView)v.findViewById(R.id.authorNameTxt);

            PicUtil.displayImage(this, "http://www.expert-shop.example" + map.get("imgPath"), imageView);

            authorNameTxt.setText((String)map.get("authorName"));
            // The click listener reads the id back from the clicked view's tag, so each entry
            // opens its own expert.
            v.setTag(map.get("authorID"));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String val = (String)v.getTag();

                    openTo("expert", val);
                }
            });
            expert_link_list.addView(v);
        }
    }

    /**
     * Fills the header from the author object. All assignments share one try, so a missing key
     * throws and skips the ones after it. The follow label switches to the followed form only when
     * isFocus is the string "1"; otherwise the layout's initial label stays.
     */
    private void initAuthorView(JSONObject author){
        ImageView imageView = (ImageView) this.findViewById(R.id.phoneImg);
        TextView authorNameTxt = (TextView)this.findViewById(R.id.authorName);
        fansNumTxt = (TextView)this.findViewById(R.id.fansNum);
        AutoTextView authorDescTxt = (AutoTextView)this.findViewById(R.id.authorDesc);
        try {
            PicUtil.displayImage(this, "http://www.expert-shop.example" + author.get("imgPath"), imageView);

            if("1".equals(author.get("isFocus"))) {//已关注
                joinAttenTxt.setText("— 关注");
            }
            authorNameTxt.setText((String)author.get("authorName"));
            fansNumTxt.setText("粉丝 "+author.get("fansNum"));
            // optString yields an empty string instead of throwing when introduction is missing,
            // so this field alone tolerates absence.
            authorDescTxt.setText(author.optString("introduction").trim());
            authorDescTxt.setImage(R.drawable.expend_white);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles following this author on the server and updates the label from the server's answer,
     * not from the current label.
     */
    private void addAttend() {

        if(!NetStateUtil.isNetworkAvailable(ExpertViewActivity.this)){
            Toast.makeText(ExpertViewActivity.this,"网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        // When checkLogin returns false it has already opened the login screen; the follow action
        // is not retried after login.
        if(!checkLogin())
            return;
        String memberID = PreferenceUtil.getString(this,"user_memberid");

        String url = "http://www.expert-shop.example/app/jauthor_addFocus.action?authorID=" + authorID;
        url = url + "&memberID="+memberID;
        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(ExpertViewActivity.this);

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
                    // The reply's isFocus decides the result: "1" shows the followed label, "0"
                    // shows the follow label, and any other value reports failure. A missing key
                    // throws into the catch, which also reports failure.
                    if ("1".equals(response.get("isFocus"))) {//已关注
                        joinAttenTxt.setText("— 关注");
                        Toast.makeText(ExpertViewActivity.this, "关注成功", Toast.LENGTH_LONG).show();
                    }else if ("0".equals(response.get("isFocus"))) {//取消关注
                        joinAttenTxt.setText("+ 关注");
                        Toast.makeText(ExpertViewActivity.this,"取消关注成功", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(ExpertViewActivity.this,"操作失败", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ExpertViewActivity.this,"操作失败", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                super.onFailure(e, responseString);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    //提交专家留言
    private void submitQuestion() {

        // Posts a new question to this author after the network and login checks.
        if(!NetStateUtil.isNetworkAvailable(ExpertViewActivity.this)){
            Toast.makeText(ExpertViewActivity.this,"网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        if(!checkLogin())
            return;

        String content = contentTxt.getText().toString();
        String memberID = PreferenceUtil.getString(this, "user_memberid");
        String url = "http://www.expert-shop.example/app/jqa_addQuestion.action";
        RequestParams params = new RequestParams();
        params.put("memberID",memberID);
        params.put("authorID",authorID);
        params.put("content",content);
        // The length is measured after trimming, but the untrimmed text was already put into
        // params. For example, "  hello " passes with 5 characters and is sent with its spaces.
        if(content.trim().length()<5){
            Toast.makeText(ExpertViewActivity.this,"内容不能少于5个字", Toast.LENGTH_LONG).show();
            return;
        }
        HttpUtil.post(url, params, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(ExpertViewActivity.this);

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
                    // The response body is not inspected; any successful JSON reply counts as a
                    // posted question.
                    Toast.makeText(ExpertViewActivity.this,"留言成功", Toast.LENGTH_LONG).show();

                        contentTxt.setText("");
                    // Clearing qaList and resetting currentPage together restarts pagination, so
                    // the new question shows up in a fresh first page instead of being appended
                    // after the old pages.
                    qaList.clear();
                    currentPage = 1;
                    loadQaList();
                } catch (Exception e) {
                }

            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                super.onFailure(e, responseString);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Opens a bottom reply popup for the given question and remembers its id as subjectID. The
     * popup, its view and its listeners are built only on the first call and reused afterwards.
     * Each call dims the window to half alpha, and the dismiss listener restores full alpha.
     */
    public void showPopReply(Map<String,Object> qa) {
        // Concatenating with an empty string turns the id into text, so 12 becomes "12", and a
        // missing id becomes the text null.
        subjectID =""+qa.get("id");

        if(popupReplyWindow == null) {

            LayoutInflater inflater = LayoutInflater.from(this);
            contentView = inflater.inflate(R.layout.qa_reply, null);

            replyTxt = (EditText)contentView.findViewById(R.id.reply_input);

            LinearLayout save = (LinearLayout) contentView.findViewById(R.id.LinearLayout_save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//提交回复
                    String content = replyTxt.getText().toString();
                    submitReply(subjectID,content);
                }
            });

            popupReplyWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupReplyWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    setBackgroundAlpha(1.0f);
                }
            });
            popupReplyWindow.setHeight(600);
            // Focusable lets the EditText inside the popup receive keyboard input. Together with
            // the background drawable and outside-touchable, a tap outside dismisses the popup and
            // so triggers the alpha reset.
            popupReplyWindow.setFocusable(true);
            popupReplyWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwindow_round_bgwhite));
            popupReplyWindow.setOutsideTouchable(true);
            popupReplyWindow.setTouchable(true);
            popupReplyWindow.setSoftInputMode(21);
        }
        setBackgroundAlpha(0.5f);
        popupReplyWindow.setAnimationStyle(R.style.popwindow_anim_style);
        popupReplyWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        autoFocus(); //强制弹出键盘
    }

    /**
     * Sets the alpha of the whole activity window: 0.5 dims it behind the reply popup and 1.0
     * restores it.
     */
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }
    /**
     * toggleSoftInput flips the keyboard state rather than forcing it on, so if the keyboard is
     * already up, this call hides it.
     */
    private void autoFocus(){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Posts an answer to the given question, with the same network, login and five-character
     * checks as submitQuestion.
     */
    private void submitReply(String subjectID,String content) {
        if(!NetStateUtil.isNetworkAvailable(ExpertViewActivity.this)){
            Toast.makeText(ExpertViewActivity.this,"网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        if(!checkLogin())
            return;
        String memberID = PreferenceUtil.getString(this,"user_memberid");
        String url = "http://www.expert-shop.example/app/jqa_addAnswer.action";
        RequestParams params = new RequestParams();
        params.put("memberID",memberID);
        params.put("authorID",authorID);
        params.put("subjectID",subjectID);
        params.put("content",content);
        if(content.trim().length()<5){
            Toast.makeText(ExpertViewActivity.this,"内容不能少于5个字", Toast.LENGTH_LONG).show();
            return;
        }
        HttpUtil.post(url, params, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(ExpertViewActivity.this);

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
                    // Only an err_msg that is present and differs from "success" counts as
                    // failure; a reply without err_msg counts as success.
                    if (response.has("err_msg") && !"success".equals(response.get("err_msg"))) {
                        Toast.makeText(ExpertViewActivity.this,"回复失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(ExpertViewActivity.this,"回复成功", Toast.LENGTH_LONG).show();
                    // On success the reply box is emptied and the popup dismissed, which restores
                    // window alpha through its dismiss listener. The question list is then
                    // reloaded from page one.
                    if (popupReplyWindow != null) {
                        replyTxt.setText("");
                        popupReplyWindow.dismiss();
                    }
                    qaList.clear();
                    currentPage = 1;
                    loadQaList();
                } catch (Exception e) {
                    Toast.makeText(ExpertViewActivity.this,"回复失败，可能内容超长", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                super.onFailure(e, responseString);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }
    /**
     * Login is judged only by the stored user_islogin value being "1". Otherwise it shows a hint,
     * starts the login screen and returns false, and every caller then returns at once.
     */
    private boolean checkLogin(){
        if(!"1".equals(PreferenceUtil.getString(this, "user_islogin"))){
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
     * Maps an item type to its detail activity and passes val under that type's extra name: bookId
     * for book and suitbook, id for the others. Articles also carry this authorID. A null or
     * unknown type matches no branch and does nothing.
     */
    private void openTo(String type,String val){
        if("article".equals(type)){
            Intent intent = new Intent();
            intent.putExtra("id",val);
            intent.putExtra("authorID",authorID);
            intent.setClass(this,ArticleReadActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("book".equals(type)){
            Intent intent = new Intent();
            intent.putExtra("bookId",val);
            intent.setClass(this,BookDetailActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("suitbook".equals(type)){
            Intent intent = new Intent();
            intent.putExtra("bookId",val);
            intent.setClass(this,BookSuitDetailActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("audio".equals(type)){
            Intent intent = new Intent();
            intent.putExtra("id",val);
            intent.setClass(this,LessonAudioViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("video".equals(type)){
            Intent intent = new Intent();
            intent.putExtra("id",val);
            intent.setClass(this,LessonViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("expert".equals(type)){
            Intent intent = new Intent();
            intent.putExtra("id",val);
            intent.setClass(this,ExpertViewActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of this activity in the task and
            // everything above it are cleared, so hopping from expert to expert does not keep
            // stacking pages.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }else if("tool".equals(type)){
            Intent intent = new Intent();
            intent.putExtra("id",val);
            intent.setClass(this,ToolViewActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
        }
    }
    //留言点赞
    public void addqazan(final String qaID){

        // Sends a like for a question or reply by id after the network and login checks.
        if(!NetStateUtil.isNetworkAvailable(ExpertViewActivity.this)){
            Toast.makeText(ExpertViewActivity.this,"网络不可用", Toast.LENGTH_LONG).show();
            return;
        }
        if(!checkLogin())
            return;

        String memberID = PreferenceUtil.getString(this, "user_memberid");
        String url = "http://www.expert-shop.example/app/jqa_addzan.action?memberID="+memberID+"&id="+qaID;

        HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(ExpertViewActivity.this);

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
                    // An exist value of "1" means the like was already recorded, so the local
                    // count is left alone. Any other present value counts as a new like and raises
                    // the local count, and a missing exist key throws into the catch.
                    if ("1".equals(response.get("exist"))) {//已点过赞
                        Toast.makeText(ExpertViewActivity.this, "您已点过", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(ExpertViewActivity.this, "点赞成功", Toast.LENGTH_LONG).show();
                        // Updates the count locally instead of reloading, so the loaded pages and
                        // currentPage stay as they are.
                        resetQaList(qaID);
                    }
                } catch (Exception e) {
                    Toast.makeText(ExpertViewActivity.this, "点赞失败", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Throwable e, String responseString) {
                super.onFailure(e, responseString);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Adds one to approveNum on every entry whose id matches qaID, checking top-level questions
     * and each question's nested qaList of replies. The count is parsed from its text form, so 3
     * becomes "3" and then 4. Text that is not a plain integer throws NumberFormatException back
     * to the caller's catch.
     */
    private void resetQaList(String qaID){
        List<Map<String,Object>> qaList2 = new ArrayList<Map<String,Object>>();

        for(Map<String,Object> qa : qaList){
            if(qaID.equals(qa.get("id").toString())){
                qa.put("approveNum",Integer.valueOf(""+qa.get("approveNum")) + 1);
            }
            if(qa.get("qaList")!=null){
                List<Map<String,Object>> list = (List<Map<String,Object>>)qa.get("qaList");
                List<Map<String,Object>> list2 = new ArrayList<Map<String,Object>>();
                for(Map<String,Object>  map : list){
                    if(qaID.equals(map.get("id").toString())){
                        map.put("approveNum", Integer.valueOf("" + map.get("approveNum")) + 1);
                    }
                    list2.add(map);
                }
                // Nested lists are replaced by rebuilt copies holding the same map objects, and
                // qaList is refilled in the same order, so adapter positions do not shift.
                qa.put("qaList",list2);
            }
            qaList2.add(qa);
        }
        qaList.clear();
        qaList.addAll(qaList2);
        qaListAdapter.notifyDataSetChanged();
    }
    @Override
    public void onDestroy() {

        super.onDestroy();
    }
    //浏览文档
    public void viewFile(final String fileUrl, final String fileName) //查看文档
    {
        // With storage permission, DownFileService opens the file. Without it, only the permission
        // request is made, and a later grant just shows a toast, so the user has to trigger
        // viewFile again.
        if (hasStoragePermission()) {
            DownFileService openDownFileService = new DownFileService(this);
            openDownFileService.preOpenFile(fileUrl, fileName);
        } else {
            // The rationale string is what EasyPermissions can show the user before the system
            // prompt appears.
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask),
                    RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }
    }

    private boolean hasStoragePermission() { //是否获取存储卡读写权限
        // WRITE_EXTERNAL_STORAGE is the only permission this page checks or requests.
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);


    }
    //用户授权结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding the raw result to EasyPermissions is what makes it call onPermissionsGranted
        // or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only confirms the grant; the file that triggered the request is not opened here.
        Toast.makeText(this,"授权成功", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) { // 拒绝授权
        // A plain denial does nothing. Only when a permission is permanently denied, so that
        // asking again would show no system prompt, is the settings dialog offered.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showPermissionConfirmDlg();
        }
    }
    //显示确认框
    private void showPermissionConfirmDlg() {
        // Builds an info dialog. The button registered through setPositiveButton only closes it,
        // while the one registered through setNegativeButton opens this app's system details page,
        // where storage access can be granted by hand.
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
        builder.setNegativeButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //打开应用详情设置页
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package-scheme URI built from getPackageName tells the settings
                        // screen which app's details to open.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);

                    }
                });
        builder.create().show();
    }
}

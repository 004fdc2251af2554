/*
 * Drives a book's study-group screen: a header with the group and author info and recent articles,
 * above a paged, pull-to-refresh list of discussion subjects. onCreate wires the header and list,
 * then starts two independent GET requests: load() fills the header and article list, and
 * loadSubjectList() appends one page of subjects. Posting, replying, liking, following and pinning
 * each check the network and, except for the subject list, login; they then call the server and
 * refresh or patch the shared subject list. Leaving the group only edits the locally stored
 * bookshelf JSON and signals a reload through EventBus.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.StudyForumListAdapter;
import com.gardefen.shop.adapter.StudyGroupArticleListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.ExpandListView;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 书友群
 */
public class StudyGroupActivity extends BaseActivity {
    private View contentView;
    /**
     * Subject rows shown by forumListAdapter; the adapter holds this same list, so every change
     * here must be followed by a notify call to reach the screen.
     */
    private List<Map<String, Object>> qaList = new ArrayList<Map<String, Object>>();
    /**
     * Article rows shown by articleListAdapter in the header; load() only appends to it.
     */
    private List<Map<String, Object>> articleList = new ArrayList<Map<String, Object>>();
    private String bookID;
    private String bookName;
    /**
     * Set only by load(); the other requests read the member id from preferences into locals each
     * time.
     */
    private String memberid;
    private String bookCover;
    private StudyForumListAdapter forumListAdapter;
    private StudyGroupArticleListAdapter articleListAdapter;
    private LinearLayout more_article;
    /**
     * Id of the subject the reply popup was last opened for; the popup's single save listener
     * reads it at click time, so reusing the popup posts to the latest subject.
     */
    private String subjectID;
    /**
     * Null until load() succeeds; the follow, expert, member-list and more-articles actions
     * forward whatever value is here at click time.
     */
    private String authorID;
    private String authorName;
    private String authorPhotoPath;

    /**
     * Next page to request. It moves forward only after a full page arrives and is reset to 1
     * whenever the list is cleared for a reload.
     */
    private int currentPage = 1;
    /**
     * Page size. A reply shorter than this marks the list as complete.
     */
    private int perPage = 5;
    private PullToRefreshListView qaListView;

    private PopupWindow popupReplyWindow;
    private EditText replyTxt;

    ImageView groupImg;
    ImageView phoneImg;
    TextView groupNameTxt;
    TextView authorNameTxt;
    TextView fansNumTxt;
    TextView authorDescTxt;
    TextView groupMemberNumTxt;
    TextView joinAttenTxt;
    private ClearEditText contentTxt;

    /**
     * Reads the book id, name and cover from the launching intent. It builds the header and the
     * bottom post box, attaches the adapters and fires the first header and subject loads. The two
     * requests run in parallel, and each shows its own loading dialog.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_studygroup);
        Intent intent = getIntent();
        bookID = intent.getStringExtra("bookID");
        bookName = intent.getStringExtra("bookName");
        bookCover = intent.getStringExtra("bookCover");

        LinearLayout back = (LinearLayout)this.findViewById(R.id.LinearLayout_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_left , R.anim.umeng_fb_slide_out_from_right);
            }
        });

        qaListView = (PullToRefreshListView) this.findViewById(R.id.qa_listview);
        qaListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down discards loaded rows and starts again from page 1. A pull-up just
                // asks for currentPage, which the last full page already advanced.
                qaList.clear();
                forumListAdapter.notifyDataSetChanged();
                currentPage = 1;
                loadSubjectList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadSubjectList();
            }
        });

        qaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions include the non-selectable header view added before the
                // adapter rows, so one is subtracted to index qaList.
                Map<String, Object> subject = qaList.get(position - 1);
                Intent intent = new Intent();
                intent.putExtra("subjectId", "" + subject.get("id"));
                intent.setClass(StudyGroupActivity.this, StudyGroupViewActivity.class);
                StudyGroupActivity.this.startActivity(intent);
                StudyGroupActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            }
        });


        // 顶部view
        View headview = getLayoutInflater().inflate(R.layout.activity_studygroup_header, null, false);
        //and set the LayoutParams
        headview.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        groupImg = (ImageView)headview.findViewById(R.id.groupImg);
        phoneImg = (CircleImageView) headview.findViewById(R.id.phoneImg);
        groupNameTxt = (TextView)headview.findViewById(R.id.groupName);
        authorNameTxt = (TextView)headview.findViewById(R.id.authorName);
        fansNumTxt = (TextView)headview.findViewById(R.id.fansNum);
        authorDescTxt = (TextView)headview.findViewById(R.id.authorDesc);
        groupMemberNumTxt = (TextView)headview.findViewById(R.id.groupMemberNum);
        joinAttenTxt = (TextView)headview.findViewById(R.id.joinAttenTxt);
        LinearLayout joinAtten = (LinearLayout)headview.findViewById(R.id.join_atten);
        joinAtten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAttend();
            }
        });

        more_article = (LinearLayout)headview.findViewById(R.id.more_article);
        more_article.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Passes authorID as set by load(); if the header has not loaded yet, the extra is
                // null.
                intent.putExtra("authorID",authorID);
                intent.setClass(StudyGroupActivity.this,StudyGroupExpertArticleListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right , R.anim.umeng_fb_slide_out_from_left);
            }
        });
        ExpandListView articleListview = (ExpandListView)headview.findViewById(R.id.articleListGridView);
        articleListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header's article list has no header row of its own, so position indexes
                // articleList directly.
                Map<String, Object> item = articleList.get(position);
                Intent intent = new Intent();
                intent.putExtra("id", ""+item.get("articleID"));
                intent.setClass(StudyGroupActivity.this,ArticleReadActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right , R.anim.umeng_fb_slide_out_from_left);
            }
        });
        phoneImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id", authorID);
                intent.setClass(StudyGroupActivity.this,ExpertViewActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right , R.anim.umeng_fb_slide_out_from_left);
            }
        });

        LinearLayout linearMember = (LinearLayout) headview.findViewById(R.id.linear_member);
        linearMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The group is keyed by the book, so bookID is forwarded as the forum id.
                intent.putExtra("forumID", bookID);
                intent.putExtra("authorID", authorID);
                intent.putExtra("authorName",authorName);
                intent.putExtra("authorPhotoPath",authorPhotoPath);
                intent.setClass(StudyGroupActivity.this,StudyGroupMemberListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.umeng_fb_slide_in_from_right , R.anim.umeng_fb_slide_out_from_left);
            }
        });

        Button exiit = (Button)headview.findViewById(R.id.button_exit);
        exiit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitStudyGroup();
            }
        });

        // 底部发表view
        contentTxt = (ClearEditText) findViewById(R.id.content);
        Button button_submit = (Button)findViewById(R.id.button_submit);
        button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSubject();
            }
        });

        // Adding the header before setAdapter places it above every subject row; the false flag
        // makes it non-selectable, and the click offset above depends on that row.
        qaListView.getRefreshableView().addHeaderView(headview, null, false);
        forumListAdapter = new StudyForumListAdapter(this,qaList);
        // Both lists are still empty here; the real content arrives from load() and
        // loadSubjectList().
        forumListAdapter.notifyDataSetInvalidated();
        qaListView.setAdapter(forumListAdapter);

        articleListAdapter = new StudyGroupArticleListAdapter(this,articleList);
        articleListAdapter.notifyDataSetChanged();
        articleListview.setAdapter(articleListAdapter);
        load();
        loadSubjectList();
    }

    /**
     * Requests page currentPage of this book's subjects and appends the reply to qaList. Worked
     * case: page 1 returns 5 rows, so currentPage becomes 2 and more can load. Page 2 then returns
     * 3 rows, so the list is marked complete and currentPage stays 2. Every outcome, including no
     * network, a parse error and a failed request, ends the refresh animation.
     */
    private void loadSubjectList(){
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this,"网络不可用",Toast.LENGTH_LONG).show();
            // Without this, a pull gesture started while offline would leave the refresh indicator
            // spinning.
            qaListView.onRefreshComplete();
            return;
        }
        String memberid = PreferenceUtil.getString(this,"user_memberid");
        String url = "http://www.studyshop.example/app/jstudygroup_getList.action?forumID=" + bookID + "&memberID=" + memberid + "&pageCurrent=" + currentPage + "&size=" + perPage;
        HttpUtil.get(url,null,new JsonHttpResponseHandler(){
            // Created with the handler, so each request gets its own dialog, shown in onStart and
            // dismissed on success or failure.
            private LoadDialog loadDialog = new LoadDialog(StudyGroupActivity.this);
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
                    JSONDeserializer<List<Map<String, Object>>> d = new JSONDeserializer<List<Map<String, Object>>>();
                    // The dataList array is re-serialized to text and parsed by flexjson into
                    // plain maps. That is the shape the adapter and resetSubjectList read.
                    List<Map<String, Object>> subjectList = d.deserialize(response.get("dataList").toString());
                    qaList.addAll(subjectList);
                    forumListAdapter.notifyDataSetChanged();
                    qaListView.onRefreshComplete();
                    // A short page, including an empty one, means the server has no more rows.
                    if(subjectList.size() < perPage){
                        qaListView.setIsComplete(true);
                    } else {
                        qaListView.setIsComplete(false);
                      currentPage++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    qaListView.onRefreshComplete();
                }
            }
            @Override
            public void onFailure(Throwable error,String content) {
                super.onFailure(error, content);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
                qaListView.onRefreshComplete();
            }
        });
    }

    /**
     * Sends a follow request for the group's author. The server's isFocus value decides the label:
     * "1" shows the followed label and "0" the unfollowed one, so the same endpoint appears to act
     * as a toggle. If isFocus is absent, JSONObject.get throws and the error is swallowed, so no
     * message appears.
     */
    private void addAttend(){
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this,"网络不可用",Toast.LENGTH_LONG).show();
            return;
        }
        if(!checkLogin()){
            return;
        }
        String memberid = PreferenceUtil.getString(this,"user_memberid");
        String url = "http://www.studyshop.example/app/jauthor_addFocus.action?authorID=" + authorID + "&memberID=" + memberid;
        HttpUtil.get(url,null,new JsonHttpResponseHandler(){
            private LoadDialog loadDialog = new LoadDialog(StudyGroupActivity.this);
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
                    if ("1".equals(response.get("isFocus"))) {
                        joinAttenTxt.setText("— 关注");
                        Toast.makeText(StudyGroupActivity.this,"关注成功",Toast.LENGTH_LONG).show();
                    } else if ("0".equals(response.get("isFocus"))) {
                        joinAttenTxt.setText("+ 关注");
                        Toast.makeText(StudyGroupActivity.this,"取消关注成功",Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(StudyGroupActivity.this,"操作失败",Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onFailure(Throwable error,String content) {
                super.onFailure(error, content);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Fetches group info and recent articles for the book. The authorID, authorName and
     * authorPhotoPath fields are taken from the group object only after initGroupView runs. An
     * exception anywhere in the try, such as a missing articleList key, skips every later step, so
     * those fields can stay null.
     */
    private void load(){
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this,"网络不可用",Toast.LENGTH_LONG).show();
            return;
        }
        memberid = PreferenceUtil.getString(this,"user_memberid");
        String url = "http://www.studyshop.example/app/jstudygroup_getGroupInfo.action?bookID=" + bookID + "&memberID=" + memberid;
        HttpUtil.get(url,null,new JsonHttpResponseHandler(){
            private LoadDialog loadDialog = new LoadDialog(StudyGroupActivity.this);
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
                    JSONObject groupObj = (JSONObject) response.get("group");

                    JSONDeserializer<List<Map<String, Object>>> d = new JSONDeserializer<List<Map<String, Object>>>();
                    List<Map<String, Object>> dataList = d.deserialize(response.get("articleList").toString());
                    articleList.addAll(dataList);
                    articleListAdapter.notifyDataSetChanged();

                    // The more-articles link appears only once at least three articles have been
                    // loaded; it is never hidden again here.
                    if(articleList.size() >= 3){
                        more_article.setVisibility(View.VISIBLE);
                        more_article.setClickable(true);
                    }

                    initGroupView(groupObj);
                    authorID = (String) groupObj.get("authorID");
                    authorName = (String) groupObj.get("authorName");
                    authorPhotoPath = (String) groupObj.get("imgPath");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error,String content) {
                super.onFailure(error, content);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Fills the header views from the group JSON. The cover comes from the launching intent, while
     * the author photo path comes from the response; both are appended to the site host.
     * Everything sits in one try, so a missing key makes getString throw and leaves every later
     * view unset.
     */
    private void initGroupView(JSONObject groupObj){
        try {
            PicUtil.displayImage(this,"http://www.studyshop.example"+bookCover,groupImg);
            PicUtil.displayImage(this,"http://www.studyshop.example"+groupObj.getString("imgPath"),phoneImg);

            groupNameTxt.setText(bookName);
            authorNameTxt.setText(groupObj.getString("authorName"));
            fansNumTxt.setText("粉丝："+groupObj.getString("fansNum"));

            authorDescTxt.setText(groupObj.getString("authorDesc"));
            groupMemberNumTxt.setText(groupObj.getString("memberNum"));
            // Only the exact string "1" counts as followed; any other value shows the follow
            // prompt.
            if ("1".equals(groupObj.getString("isFocus"))) {
                joinAttenTxt.setText("— 关注");
            } else {
                joinAttenTxt.setText("+ 关注");
            }
        }catch (Exception e){}
    }

    /**
     * Posts a new subject from the bottom text box, after network and login checks. A body of
     * fewer than five characters after trimming is rejected locally: "  abc " trims to "abc",
     * which has length 3, so nothing is sent.
     */
    private void submitSubject(){
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this,"网络不可用",Toast.LENGTH_LONG).show();
            return;
        }
        if(!checkLogin()){
            return;
        }
        String content = contentTxt.getText().toString();
        String memberid = PreferenceUtil.getString(this,"user_memberid");
        String url = "http://www.studyshop.example/app/jstudygroup_addSubject.action";
        RequestParams params = new RequestParams();
        params.put("memberID",memberid);
        params.put("forumID", bookID);
        params.put("content",content);

        if(content.trim().length() < 5){
            Toast.makeText(this,"内容不能少于5个字",Toast.LENGTH_LONG).show();
            return;
        }
        HttpUtil.post(url,params,new JsonHttpResponseHandler(){
            private LoadDialog loadDialog = new LoadDialog(StudyGroupActivity.this);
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
                    // Success is assumed unless err_msg is present with a value other than
                    // "success", so a reply without err_msg counts as posted.
                    if (response.has("err_msg") && !"success".equals(response.get("err_msg"))) {
                        Toast.makeText(StudyGroupActivity.this,"发布失败",Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(StudyGroupActivity.this,"发布成功",Toast.LENGTH_LONG).show();
                    contentTxt.setText("");
                    // Clears the loaded rows and restarts at page 1, so the new subject appears in
                    // a fresh first page.
                    qaList.clear();
                    currentPage = 1;
                    loadSubjectList();
                } catch (Exception e) {}
            }
            @Override
            public void onFailure(Throwable error,String content) {
                super.onFailure(error, content);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Opens the bottom reply popup for a subject. The popup, its text field and its save listener
     * are built on the first call only and reused after that; each call just updates subjectID.
     * The activity window is dimmed to half opacity while it shows, and the dismiss listener
     * restores full opacity.
     */
    public void showPopReply(Map<String, Object> subject) {
        subjectID = ""+subject.get("id");
        if(popupReplyWindow == null){
            contentView = LayoutInflater.from(this).inflate(R.layout.studyfroum_discuss, null);
            replyTxt = (EditText) contentView.findViewById(R.id.reply_input);
            LinearLayout linearSave = (LinearLayout) contentView.findViewById(R.id.LinearLayout_save);
            linearSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String content = replyTxt.getText().toString();
                    submitReview(subjectID,content);
                }
            });

            popupReplyWindow = new PopupWindow(contentView,
                    WindowManager.LayoutParams.MATCH_PARENT,  WindowManager.LayoutParams.WRAP_CONTENT);
            popupReplyWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    setBackgroundAlpha(1f);
                }
            });
            // A fixed height of 600 pixels overrides the WRAP_CONTENT given to the constructor.
            popupReplyWindow.setHeight(600);
            // Focusable lets the EditText inside the popup take keyboard input. Together with
            // outside touch, tapping outside dismisses the popup.
            popupReplyWindow.setFocusable(true);
            popupReplyWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwindow_round_bgwhite));
            popupReplyWindow.setOutsideTouchable(true);
            popupReplyWindow.setTouchable(true);
            popupReplyWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        //动态改变背景透明度
        setBackgroundAlpha(0.5f);

        //窗口的动画
        popupReplyWindow.setAnimationStyle(R.style.popwindow_anim_style);
        //设置为下边对齐
        popupReplyWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        //自动获取焦点
        autoFocus();
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param alpha
     */
    public void setBackgroundAlpha(float alpha) {
        // Alpha on the window's attributes fades the whole activity window; setAttributes must be
        // called again for the change to take effect.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }


    /**
     * 自动焦点
     */
    private void autoFocus() {
        // toggleSoftInput flips the keyboard's state rather than forcing it open, so it shows the
        // keyboard only if it was hidden.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Posts a reply to subjectID using the same five-character rule and err_msg check as
     * submitSubject. On success it clears and dismisses the popup, which restores window alpha
     * through the dismiss listener, and reloads the subjects from page 1. An exception while
     * reading the response is reported as a failed reply.
     */
    private void submitReview(String subjectID,String content){
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this,"网络不可用",Toast.LENGTH_LONG).show();
            return;
        }
        if(!checkLogin()){
            return;
        }
        String memberid = PreferenceUtil.getString(this,"user_memberid");
        String url = "http://www.studyshop.example/app/jstudygroup_addReview.action";
        RequestParams params = new RequestParams();
        params.put("memberID",memberid);
        params.put("forumID", bookID);
        params.put("subjectID",subjectID);
        params.put("content",content);

        if(content.trim().length() < 5){
            Toast.makeText(this,"内容不能少于5个字",Toast.LENGTH_LONG).show();
            return;
        }
        HttpUtil.post(url,params,new JsonHttpResponseHandler(){
            private LoadDialog loadDialog = new LoadDialog(StudyGroupActivity.this);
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
                    if (response.has("err_msg") && !"success".equals(response.get("err_msg"))) {
                        Toast.makeText(StudyGroupActivity.this,"评论失败",Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(StudyGroupActivity.this,"评论成功",Toast.LENGTH_LONG).show();
                    if(popupReplyWindow != null){
                        replyTxt.setText("");
                        popupReplyWindow.dismiss();
                    }
                    qaList.clear();
                    currentPage = 1;
                    loadSubjectList();
                } catch (Exception e) {
                    Toast.makeText(StudyGroupActivity.this,"评论失败，可能内容超长",Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Throwable error,String content) {
                super.onFailure(error, content);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Login state is the preference flag user_islogin, which must be exactly "1". Otherwise the
     * user sees a hint and is sent to the login screen, and the false result makes the caller
     * abort its request.
     */
    private boolean checkLogin(){
        String loginFlag = PreferenceUtil.getString(this,"user_islogin");
        if(!"1".equals(loginFlag)) {
            SvoToast.showHint(StudyGroupActivity.this, "请您登录后操作", 5);
            Intent intent = new Intent();
            intent.setClass(this, UserLoginActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
            return false;
        }
        return true;
    }


    /**
     * Sends a like for a subject or review id. If the server reports exist as "1", the user
     * already liked it. Otherwise the count is patched locally through resetSubjectList instead of
     * reloading, which keeps the list position. A reply without an exist key makes get throw and
     * shows the like-failed message.
     */
    public void addzan(String subjectID){
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this,"网络不可用",Toast.LENGTH_LONG).show();
            return;
        }
        if(!checkLogin()){
            return;
        }
        String url = "http://www.studyshop.example/app/jstudygroup_addzan.action?memberID="+PreferenceUtil.getString(this,"user_memberid")+"&id=" + subjectID;
        HttpUtil.get(url,null,new JsonHttpResponseHandler(){
            private LoadDialog loadDialog = new LoadDialog(StudyGroupActivity.this);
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
                    if ("1".equals(response.get("exist"))) {
                        Toast.makeText(StudyGroupActivity.this, "您已点过", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(StudyGroupActivity.this, "点赞成功", Toast.LENGTH_LONG).show();
                        resetSubjectList(subjectID);
                    }
                } catch (Exception e) {
                    Toast.makeText(StudyGroupActivity.this, "点赞失败", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Throwable error,String content) {
                super.onFailure(error, content);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    /**
     * Adds one to approveNum on every subject, and every review inside a subject's qaList, whose
     * id text equals subjectID. Example: a review with approveNum 7 becomes the Integer 8. The
     * same map objects are rebuilt into new lists and copied back into qaList, so the adapter
     * keeps its list reference.
     */
    private void resetSubjectList(String subjectID){
        List<Map<String, Object>> qaList_new = new ArrayList<Map<String, Object>>();
        for(Map<String, Object> subject : qaList) {
            // The id is compared as text because the deserialized value may not be a String;
            // toString makes both sides the same type.
            if (subjectID.equals(subject.get("id").toString())) {
                String approveNum = "" + subject.get("approveNum");
                int zan = Integer.valueOf(approveNum).intValue() + 1;
                subject.put("approveNum", zan);
            }

            // Reviews live inside each subject map under the qaList key, so a liked review is
            // found here rather than in the outer list.
            if (subject.get("qaList") != null) {
                List<Map<String, Object>> reviewList = (List<Map<String, Object>>) subject.get("qaList");
                List<Map<String, Object>> r_newlist = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> m : reviewList) {
                    if (subjectID.equals(m.get("id").toString())) {
                        String approveNum = "" + m.get("approveNum");
                        int zan = Integer.valueOf(approveNum).intValue() + 1;
                        m.put("approveNum", zan);
                    }
                    r_newlist.add(m);
                }
                subject.put("qaList", r_newlist);
            }
            qaList_new.add(subject);
        }
        qaList.clear();
        qaList.addAll(qaList_new);
        forumListAdapter.notifyDataSetChanged();
    }


    /**
     * Leaving the group is local only; no request is sent. Every bookshelf entry with this book's
     * id is flagged isExitGroup "1" in the stored JSON, and the string event bookshelf_reload is
     * posted so subscribers can re-read the shelf. If no shelf is stored, the activity just
     * closes.
     */
    private void exitStudyGroup(){
        Toast.makeText(this,"退出此群",Toast.LENGTH_LONG).show();

        String jsonString = PreferenceUtil.getString(this, Constant.BOOKSHELF_KEY,"");
        // The stored value is skipped when it is null, the literal text "null" or empty, so
        // jsonToBookList is only given real content.
        if(jsonString != null && !"null".equals(jsonString) && !"".equals(jsonString)){
            List<BookShelfVo> shelfList = BookShelfManager.jsonToBookList(jsonString);// 书架的list
            for(BookShelfVo bookshelf : shelfList){
                if(bookID.equals(bookshelf.getId())){
                    bookshelf.setIsExitGroup("1");
                }
            }

            String jsonString_new = BookShelfManager.bookListToJson(shelfList);
            PreferenceUtil.putString(this,Constant.BOOKSHELF_KEY,jsonString_new);
            EventBus.getDefault().post("bookshelf_reload");
        }
        finish();
    }

    /**
     * Asks the server to pin a subject. Only an err_msg equal to "success" counts; any other
     * value, or a missing key (get then throws), shows the failure message. On success the list
     * reloads from page 1 so the pinned subject takes its new place.
     */
    public void setForumTop(Map<String, Object> subject){
        if (!NetStateUtil.isNetworkAvailable(this)) {
            Toast.makeText(this,"网络不可用",Toast.LENGTH_LONG).show();
            return;
        }
        if(!checkLogin()){
            return;
        }
        String url = "http://www.studyshop.example/app/jstudygroup_setTop.action?memberID="+PreferenceUtil.getString(this,"user_memberid")+"&id=" + subject.get("id");
        HttpUtil.get(url,null,new JsonHttpResponseHandler(){
            private LoadDialog loadDialog = new LoadDialog(StudyGroupActivity.this);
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
                    if ("success".equals(response.get("err_msg"))) {
                        Toast.makeText(StudyGroupActivity.this, "设置成功", Toast.LENGTH_LONG).show();

                        currentPage = 1;
                        qaList.clear();
                        loadSubjectList();
                    } else {
                        Toast.makeText(StudyGroupActivity.this, "设置失败", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(StudyGroupActivity.this,"设置失败",Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Throwable error,String content) {
                super.onFailure(error, content);
                if (loadDialog != null) {
                    loadDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

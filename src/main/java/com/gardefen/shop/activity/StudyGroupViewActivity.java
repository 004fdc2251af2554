/*
 * Shows one study-group subject with its paged list of comments, and lets a logged-in user reply
 * to it, like it, share it and bookmark it. onCreate builds a pull-to-refresh list with a header
 * for the subject. It then starts two requests: loadSubject, which fills subjectMap and the
 * counters and redraws the header, and loadReplyList, which appends one page of comments to aList.
 * aList is the same list object the inner adapter reads, so each change to it is followed by a
 * notify call. Every action except sharing passes a network check, and all but liking the subject
 * also pass checkLogin. Replies go through one reused popup whose save button carries the reply
 * target as its tag, while replyType chooses between a subject reply and a comment reply.
 */
package com.gardefen.shop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.onekeyshare.OnekeyShare;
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
import com.loopj.android.http.RequestParams;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @describe 课程内容的查询的activity
 */
public class StudyGroupViewActivity extends BaseActivity {
	
	private PullToRefreshListView listView;
	private StudyForumReplyListAdapter adapter;
	/**
	 * Comments loaded so far, one map per comment as deserialized from the server; the adapter
	 * holds this same list object, not a copy.
	 */
	private List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
	/**
	 * Filled by loadSubject; the reply, like, share and collect calls read id and forumID from
	 * here, so they depend on that load having succeeded.
	 */
	private Map<String, Object> subjectMap = new HashMap<String, Object>();
	private String subjectId;
	private TextView questionTxt,memberNameTxt,createTimeTxt;
	private Button btnReply,btnZan,btnResend,btnCollect;
	private PopupWindow popupReplyWindow;
	private EditText replyTxt;
	private View contentView; 				 
	private CircleImageView phoneImg;
	/**
	 * approveNum and commentNum mirror the header's like and reply counts; currentPage is the next
	 * page to request, starting at 1; perPage is the page size, 20.
	 */
	private int approveNum=0,commentNum=0,currentPage=1,perPage = 20;
	/**
	 * replyType is sent with every reply: 2 targets the subject, 3 targets a comment; isCollect is
	 * "1" when the subject is bookmarked and only drives the header label.
	 */
	private String replyType="2",isCollect="0";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_studygroup_view);
		subjectId = this.getIntent().getStringExtra("subjectId");
		
		listView = (PullToRefreshListView)this.findViewById(R.id.qa_listview);
		//设置上拉刷新监听
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down starts over: it drops all rows, redraws, and resets to page 1 so
				// loadReplyList fetches the first page again.
				aList.clear();
				adapter.notifyDataSetChanged();
				currentPage = 1;
				loadReplyList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up requests currentPage, which the previous full page already advanced.
				loadReplyList();
			}
		});
		
		//返回按钮事件监听
		LinearLayout backLiner = (LinearLayout)findViewById(R.id.LinearLayout_back);
		backLiner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StudyGroupViewActivity.this.finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
	    
		View view = getLayoutInflater().inflate(R.layout.activity_studygroup_view_header, null, false);
		// Inflating without a parent leaves the header with no layout params, so full width and
		// content height are set here for the list.
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT)); 
		
		questionTxt = (TextView)view.findViewById(R.id.subjectName);
		phoneImg = (CircleImageView)view.findViewById(R.id.phoneImg);
		memberNameTxt = (TextView)view.findViewById(R.id.memberName);
		createTimeTxt = (TextView)view.findViewById(R.id.createTime);
		
		btnReply = (Button)view.findViewById(R.id.button_reply);
		btnReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				replyType = "2";//评论课程
				showPopReply(subjectMap);
			}
		});
		
		btnZan = (Button)view.findViewById(R.id.button_zan);
		btnZan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zan();//点赞
			}
		});
		
		btnResend = (Button)view.findViewById(R.id.button_resend);
		btnResend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resend();//转发
			}
		});
		
		btnCollect = (Button)view.findViewById(R.id.button_collect);
		btnCollect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				collect();//收藏
			}
		});

	    // The header is added before setAdapter because older platform versions reject header
	    // views added after an adapter is set.
	    listView.getRefreshableView().addHeaderView(view);
	    	    
	    adapter = new StudyForumReplyListAdapter(this,aList);
	    adapter.notifyDataSetInvalidated();
	    listView.setAdapter(adapter);
	    
	    // Both requests start at once, each with its own loading dialog, and neither waits for the
	    // other.
	    loadSubject();
	    loadReplyList();
	}
	
	//初始化课程页面信息
	private void initSubjectView(){
		// Any exception while filling the header is swallowed, so a partly filled subject still
		// shows what it can.
		try{
			questionTxt.setText((String)subjectMap.get("content"));
			PicUtil.displayImage(StudyGroupViewActivity.this, "http://www.store.example"+ subjectMap.get("photoPath"), phoneImg);
			memberNameTxt.setText((String)subjectMap.get("memberName"));
			createTimeTxt.setText((String)subjectMap.get("createTime"));
			btnReply.setText("回复("+commentNum+")");
			btnZan.setText("赞("+approveNum+")");
			// The label shows the available action: minus when the subject is already bookmarked
			// ("1"), plus otherwise.
			if("1".equals(isCollect)){
				btnCollect.setText("—收藏");
			}else{
				btnCollect.setText("+收藏");
			}
		}catch(Exception e){
		}
	}
	
	//回复内容
	public void showPopReply(Map<String,Object> object) {
		// The popup and its input field are built once, on first use, and then reused for every
		// later reply.
		if (popupReplyWindow == null) {
			contentView = LayoutInflater.from(StudyGroupViewActivity.this).inflate(R.layout.studyfroum_discuss, null);
			replyTxt = (EditText)contentView.findViewById(R.id.reply_input);
			LinearLayout logoutLiner = (LinearLayout)contentView.findViewById(R.id.LinearLayout_save);
			logoutLiner.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reads the reply target that showPopReply attached to this button before
					// opening the popup.
					Map<String,Object> map = (Map<String,Object>)v.getTag();
					submitReply(map);//回复
				}
			});
			// 创建PopupWindow实例
			popupReplyWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			popupReplyWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					setBackgroundAlpha(1f);
				}
			});
			// A fixed height of 600 pixels replaces the wrap-content height passed to the
			// constructor.
			popupReplyWindow.setHeight(600);
			// Focusable so the EditText can take keyboard input; together with outside-touchable,
			// a tap outside the popup dismisses it.
			popupReplyWindow.setFocusable(true);
			popupReplyWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.popwindow_round_bgwhite));
			popupReplyWindow.setOutsideTouchable(true);
			popupReplyWindow.setTouchable(true);
			// Resizes the popup to stay above the keyboard and asks for the keyboard to be shown.
			popupReplyWindow.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		//每次弹出时更新要回复的对象
		contentView.findViewById(R.id.LinearLayout_save).setTag(object);
		// Dims the activity while the popup is open; the dismiss listener set above restores full
		// opacity.
		setBackgroundAlpha(0.5f);
		popupReplyWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupReplyWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		autoFocus();
	}
	
	/**
	 * Changes the alpha of the whole activity window: 0.5 while the reply popup is open and 1
	 * after it is dismissed.
	 */
	public void setBackgroundAlpha(float bgAlpha){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
	
	//自动弹出软键盘
	private void autoFocus(){
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
	    // this relies on the keyboard being hidden when the popup opens.
	    imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	
	
	//回复
	@SuppressWarnings("deprecation")
	private void submitReply(Map<String,Object> object){
		// Only the popup's save button calls this, so replyTxt has already been created by
		// showPopReply.
		String reply = replyTxt.getText().toString();
		
		if(!NetStateUtil.isNetworkAvailable(StudyGroupViewActivity.this)){
			Toast.makeText(StudyGroupViewActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(!this.checkLogin()){//用户未登录,转登录界面登录
			return;
		}
		String memberId = PreferenceUtil.getString(StudyGroupViewActivity.this, "user_memberid");
		RequestParams params = new RequestParams();
		params.put("memberID", memberId);
		// forumID and subject id come from subjectMap for either reply type, so a reply to a
		// comment is still filed under the loaded subject.
		params.put("forumID", subjectMap.get("forumID")+"");
		params.put("subjectID", subjectMap.get("id")+"");
		params.put("content", reply);
		params.put("replyType", replyType);//课程回复
		// For a comment reply, the tagged row map supplies the id, text and author of the comment
		// being quoted.
		if("3".equals(replyType)){
			params.put("replyId", object.get("id")+"");
			params.put("replyContent", (String)object.get("content"));
			params.put("replyCreater", (String)object.get("creater"));
			params.put("replyCreaterName", (String)object.get("memberName"));
		}
		// The check runs on trimmed text: "  abcd " trims to 4 characters, is rejected with a
		// toast, leaves the popup open, and sends nothing.
		if(reply.trim().length()<5){
			Toast.makeText(StudyGroupViewActivity.this, "内容不能少于5个字", Toast.LENGTH_LONG).show();
			return;
		}
		HttpUtil.post("http://www.store.example/app/jstudygroup_addReview.action", params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(StudyGroupViewActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onSuccess(final JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try{
					// On success the input is cleared, the popup closed and the counter raised,
					// then the list reloads from page 1 so the new reply appears.
					if("success".equals(response.get("err_msg"))){
						Toast.makeText(StudyGroupViewActivity.this, "回复成功", Toast.LENGTH_LONG).show();
						if(popupReplyWindow!=null){
							replyTxt.setText("");
							popupReplyWindow.dismiss();
						}
						commentNum += 1;
						btnReply.setText("回复("+commentNum+")");
						
						aList.clear();
						adapter.notifyDataSetChanged();
						currentPage = 1;
						loadReplyList();
					}else{
						Toast.makeText(StudyGroupViewActivity.this, "回复失败，可能内容超长", Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					// A parse error gets the same message as a non-success err_msg.
					Toast.makeText(StudyGroupViewActivity.this, "回复失败，可能内容超长", Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				// A network failure only closes the loading dialog and shows no message.
				super.onFailure(e, errorResponse);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
			}
		});
	}
	
	
	//点赞
	private void zan(){
		if(!NetStateUtil.isNetworkAvailable(StudyGroupViewActivity.this)){
			Toast.makeText(StudyGroupViewActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(!this.checkLogin()){//用户未登录,转登录界面登录
			return;
		}
		String memberId = PreferenceUtil.getString(StudyGroupViewActivity.this, "user_memberid");
		// Likes the subject itself; addReplyZan calls the same endpoint with a comment id.
		String param = "?memberID="+memberId+"&id="+subjectMap.get("id");
		HttpUtil.get("http://www.store.example/app/jstudygroup_addzan.action"+param, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(StudyGroupViewActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try{
					if("success".equals(response.get("err_msg"))){
						
						// An exist value of "1" means the server already had this member's like,
						// so the counter is left unchanged.
						if("1".equals(response.get("exist"))){
							Toast.makeText(StudyGroupViewActivity.this, "您已点过", Toast.LENGTH_LONG).show();
							return;
						}
						// The count is raised locally instead of being reloaded, for example 12
						// becomes 13. If err_msg is not success, nothing is shown.
						approveNum += 1;
						btnZan.setText("赞("+approveNum+")");
						
						Toast.makeText(StudyGroupViewActivity.this, "点赞成功", Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					Toast.makeText(StudyGroupViewActivity.this, "点赞失败", Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
			}
		});

	}
	
	//转发
	private void resend(){
		String title = "邀您一起来讨论";
		// The shared link opens the web page for this subject id; the subject's text becomes the
		// share body.
		String url = "http://www.store.example/wap/mstudygroup_viewSubject.action?from=share&subjectId="+subjectMap.get("id");
		String description = (String)subjectMap.get("content");
		
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// title标题
		oks.setTitle(title);
		// titleUrl标题链接
		oks.setTitleUrl(url);
		// text是分享文本
		oks.setText(description);
		// 分享图片和链接
		oks.setImageUrl("http://www.store.example/images/logo.png");
		oks.setUrl(url);
		// 启动分享GUI
		oks.show(this);
	}
	
	//个人收藏
	private void collect(){
		if(!NetStateUtil.isNetworkAvailable(StudyGroupViewActivity.this)){
			Toast.makeText(StudyGroupViewActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(!this.checkLogin()){//用户未登录,转登录界面登录
			return;
		}
		String memberId = PreferenceUtil.getString(StudyGroupViewActivity.this, "user_memberid");
		String param = "?memberID="+memberId+"&id="+subjectMap.get("id");
		HttpUtil.get("http://www.store.example/app/jstudygroup_collect.action"+param, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(StudyGroupViewActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try{
					// The server toggles the bookmark: exist "1" means it was bookmarked before
					// and is now removed, so the label returns to plus.
					if("1".equals(response.get("exist"))){
						btnCollect.setText("+收藏");
						Toast.makeText(StudyGroupViewActivity.this, "取消收藏成功", Toast.LENGTH_LONG).show();
					}else{
						btnCollect.setText("—收藏");
						Toast.makeText(StudyGroupViewActivity.this, "添加收藏成功", Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					Toast.makeText(StudyGroupViewActivity.this, "操作失败", Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
			}
		});
	}
	
	//加载课程
	private void loadSubject() {
		// There is no login check here, so guests can view the subject too; the stored member id
		// is sent so the server can report isCollect.
		if(!NetStateUtil.isNetworkAvailable(StudyGroupViewActivity.this)){
			Toast.makeText(StudyGroupViewActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String memberId = PreferenceUtil.getString(StudyGroupViewActivity.this, "user_memberid");
		String param = "?subjectID="+subjectId+"&memberID="+memberId;
		HttpUtil.get("http://www.store.example/app/jstudygroup_getSubject.action"+param, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(StudyGroupViewActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try{
					if("success".equals(response.get("err_msg"))){
						// getInt and getString throw on a missing key; the empty catch below then
						// leaves subjectMap partly filled and the header not redrawn.
						JSONObject subject = (JSONObject)response.get("subject");
						subjectMap.put("id", subject.getInt("id"));
						subjectMap.put("content", subject.getString("content"));
						subjectMap.put("creater", subject.getString("creater"));
						subjectMap.put("forumID", subject.getString("forumID"));
						subjectMap.put("memberName", subject.getString("memberName"));
						subjectMap.put("createTime", subject.getString("createTime"));
						subjectMap.put("photoPath", subject.getString("photoPath"));
						
						approveNum = subject.getInt("approveNum");
						commentNum = subject.getInt("commentNum");
						isCollect = subject.getString("isCollect");
						
						// The header is redrawn only after every field has parsed.
						initSubjectView();
					}
				}catch(Exception e){}
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
			}
		});
	}
	
	//课程评论
	private void loadReplyList(){
		if(!NetStateUtil.isNetworkAvailable(StudyGroupViewActivity.this)){
			Toast.makeText(StudyGroupViewActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			// Stops the pull indicator even though no request is made.
			listView.onRefreshComplete();
			return;
		}
		String param = "?subjectID="+subjectId+"&pageCurrent="+currentPage+"&size="+perPage;
		HttpUtil.get("http://www.store.example/app/jstudygroup_getReviewList.action"+param, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(StudyGroupViewActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try{
					if("success".equals(response.get("err_msg"))){

						JSONDeserializer<List<Map<String, Object>>> jsonDeserializer = new JSONDeserializer<List<Map<String, Object>>>();
				        // dataList is turned back into JSON text and deserialized into plain maps,
				        // which the adapter and resetQaList read by key.
				        List<Map<String, Object>> dataList = jsonDeserializer.deserialize(response.get("dataList").toString());
				        aList.addAll(dataList);
				        adapter.notifyDataSetChanged();
				        listView.onRefreshComplete();
						// A short page ends paging: 7 rows against perPage 20 marks the list
						// complete and keeps currentPage, while a full 20 rows advances
						// currentPage so the next pull-up asks for the next page.
						if(dataList.size()<perPage){
				        	listView.setIsComplete(true);
				        }else{
				        	listView.setIsComplete(false);
				        	currentPage += 1;
						}
					}
				}catch(Exception e){}
				// Called again outside the try so the indicator also stops when err_msg is not
				// success or parsing throws.
				listView.onRefreshComplete();
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				listView.onRefreshComplete();
			}
		});
	}
	
	
	//点赞
	public void addReplyZan(final String id){
		if(!NetStateUtil.isNetworkAvailable(StudyGroupViewActivity.this)){
			Toast.makeText(StudyGroupViewActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(!this.checkLogin()){//用户未登录,转登录界面登录
			return;
		}
		String memberId = PreferenceUtil.getString(StudyGroupViewActivity.this, "user_memberid");
		String param = "?memberID="+memberId+"&id="+id;
		HttpUtil.get("http://www.store.example/app/jstudygroup_addzan.action"+param, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(StudyGroupViewActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try{
					// Unlike zan, this does not check err_msg; only exist decides between "already
					// liked" and a local increment.
					if("1".equals(response.get("exist"))){
						Toast.makeText(StudyGroupViewActivity.this, "您已赞过", Toast.LENGTH_LONG).show();
					}else{
						//对列表已存在的重置赞次数
						resetQaList(id);
						Toast.makeText(StudyGroupViewActivity.this, "点赞成功", Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					Toast.makeText(StudyGroupViewActivity.this, "点赞失败", Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
			}
		});
	}
	
	//对评论进行回复
	public void replyReview(Map<String,Object> object){
		// The checks run before the popup opens, so a guest is sent to log in instead of typing a
		// reply first.
		if(!NetStateUtil.isNetworkAvailable(StudyGroupViewActivity.this)){
			Toast.makeText(StudyGroupViewActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(!this.checkLogin()){//用户未登录,转登录界面登录
			return;
		}
		// Must be set before the popup opens so that submitReply sends the quote fields for this
		// comment.
		replyType = "3";//对评论回复
		showPopReply(object);
	}
	
	//对列表已存在的重置赞次数
	private void resetQaList(String id){
		// Walks every row, adds one to approveNum on each row whose id text equals id, then
		// refills aList with the same maps in the same order. Example: row 42 with approveNum 4
		// ends at 5.
		List<Map<String, Object>> aNullList = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : aList) {
			if(id.equals(map.get("id").toString())){
				// Going through the value's text accepts an Integer or a Long from
				// deserialization, but it throws if the text is not a whole number.
				int approveNum =  Integer.valueOf(map.get("approveNum")+"").intValue() + 1;
				map.put("approveNum", approveNum);
			}
			aNullList.add(map);
		}
		aList.clear();
		aList.addAll(aNullList);
		adapter.notifyDataSetChanged();
	}
	
	//判断用户是否已登陆
	private boolean checkLogin(){
		//判断用户是否登录
		String islogin = PreferenceUtil.getString(StudyGroupViewActivity.this, "user_islogin");
		// Only the exact value "1" counts as logged in; anything else, null included, opens the
		// login screen and returns false so the caller stops. The interrupted action is not
		// retried here.
		if(!"1".equals(islogin)){//用户未登录
			SvoToast.showHint(StudyGroupViewActivity.this, "请您登录后操作", 5);
			Intent intent = new Intent();
			intent.setClass(StudyGroupViewActivity.this, UserLoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}
	
	/**
	 * Renders one row per comment map; mList is the activity's aList itself, so the activity
	 * changes rows by mutating aList and then calling notify.
	 */
	class StudyForumReplyListAdapter extends BaseAdapter {
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		private Context mContext;

		public StudyForumReplyListAdapter(Context context, List<Map<String, Object>> list) {
			this.mContext = context;
			this.mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the list position as the item id, since rows carry no stable numeric id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GViewHolder holder = null;
			// The GViewHolder constructor stores itself as the view's tag, which is what the
			// recycled branch reads back.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.studygroup_reply_item, parent, false);
				holder = new GViewHolder(convertView);
			} else {
				holder = (GViewHolder) convertView.getTag();
			}
			Map<String, Object> map = (Map<String, Object>) this.getItem(position);
			
			PicUtil.displayImage(mContext, "http://www.store.example"+ map.get("photoPath"), holder.phoneImg);

			holder.answerTxt.setText((String) map.get("content"));
			holder.memberNameTxt.setText((String) map.get("memberName"));
			holder.createTimeTxt.setText((String) map.get("createTime"));
			holder.approveNumTxt.setText(map.get("approveNum")+"");
			
			// Type "3" marks a reply to a comment, so the quoted author and text are shown.
			if("3".equals(map.get("type"))){
				holder.replyinfo_linear.setVisibility(View.VISIBLE);
				holder.replyCreaterNameTxt.setText((String) map.get("replyCreaterName"));
				holder.replySubjectTxt.setText((String) map.get("replySubject"));
			}else{
				// The quote texts are cleared as well as hidden so a recycled row does not keep
				// another comment's quote.
				holder.replyinfo_linear.setVisibility(View.GONE);
				holder.replyCreaterNameTxt.setText("");
				holder.replySubjectTxt.setText("");
			}
			
			// The tag holds the comment id as text, which addReplyZan sends and resetQaList
			// matches.
			holder.zan_linear.setTag(map.get("id")+"");
			holder.zan_linear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String tag = view.getTag()+"";
					addReplyZan(tag);
				}
			});
			
			// The whole row map becomes the popup's reply target through replyReview.
			holder.btnReply.setTag(map);
			holder.btnReply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Map<String,Object> object = (Map<String,Object>)view.getTag();
					replyReview(object);
				}
			});
			
			return convertView;
		}

		/**
		 * Looks up each row's views once and attaches itself to the row view so getView can reuse
		 * it on recycled views.
		 */
		class GViewHolder {
			TextView answerTxt,memberNameTxt,createTimeTxt,approveNumTxt,replyCreaterNameTxt,replySubjectTxt;
			LinearLayout zan_linear,replyinfo_linear;
			CircleImageView phoneImg;
			Button btnReply;
			public GViewHolder(View view) {
				answerTxt = (TextView) view.findViewById(R.id.answer);
				memberNameTxt = (TextView)view.findViewById(R.id.memberName);
				createTimeTxt = (TextView)view.findViewById(R.id.createTime);
				approveNumTxt = (TextView)view.findViewById(R.id.approveNum);
				replyCreaterNameTxt = (TextView)view.findViewById(R.id.replyCreaterName);
				replySubjectTxt = (TextView)view.findViewById(R.id.replySubject);
				
				zan_linear = (LinearLayout)view.findViewById(R.id.zan_linear);
				replyinfo_linear = (LinearLayout)view.findViewById(R.id.replyinfo_linear);
				phoneImg = (CircleImageView)view.findViewById(R.id.phoneImg);
				btnReply = (Button)view.findViewById(R.id.button_reply);
				view.setTag(this);
			}
		}
	}
}

/*
 * Shows a paged, searchable list of study groups from the server and lets a logged-in user apply
 * to join one through a popup form. loadGroupList is the only fetch path. It reads the search box
 * and currentPage, appends the returned page to groupList and records in pageCount whether more
 * pages may follow. The search button, pull-down, clearing a search and the save event each clear
 * groupList and set currentPage to 1 before calling it. An item's button stores groupId and opens
 * the popup, whose send button passes that id with a name and mobile number to joinGroup.
 */
package com.gardefen.shop.studygroup.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.studygroup.adapter.GroupListAdapter;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import flexjson.JSONDeserializer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class GroupListActivity extends BaseActivity {

	private PullToRefreshListView listView;

	private GroupListAdapter adapter;

	/**
	 * Shared by reference with the adapter, so it is always cleared or appended in place and never
	 * replaced.
	 */
	private List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
	
	private PopupWindow popupJoinWindow;
	
	private View contentView;
	
	private ClearEditText editText;
	
	/**
	 * Next page to request; it only advances after a full page arrives.
	 */
	private int currentPage = 1;
	/**
	 * -1 means the last response was a full page, so more may exist; otherwise it holds the last
	 * page loaded. Its starting value of 0 makes a pull-up before any load behave like a finished
	 * list.
	 */
	private int pageCount;
	/**
	 * Page size sent to the server, and also the threshold for deciding that a page was the last
	 * one.
	 */
	private int perPage = 20;
	/**
	 * True after a keyword search, so the text watcher reloads only when a search is being left,
	 * not on every edit.
	 */
	private boolean isSearchState = false;
	/**
	 * Set by an item's button before the popup opens and read when send is tapped, so it always
	 * names the most recently chosen group.
	 */
	private String groupId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_grouplist);
		EventBus.getDefault().register(this);

		LinearLayout backBtn = (LinearLayout) this.findViewById(R.id.LinearLayout_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupListActivity.this.finish();
				GroupListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});

		LinearLayout addbtn = (LinearLayout) this.findViewById(R.id.LinearLayout_add);
		addbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When not logged in, checkLogin has already opened the login screen, so nothing
				// else happens here.
				if(!checkLogin()){
					return;
				}
				Intent intent = new Intent();
				intent.setClass(GroupListActivity.this, GroupEditActivity.class);
				startActivity(intent);
				GroupListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});
		
		editText = (ClearEditText) this.findViewById(R.id.search_txt);
		editText.setHintTextColor(getResources().getColor(R.color.black_bababa));
		editText.addTextChangedListener(searchTextWatcher);
		
		LinearLayout searchbtn = (LinearLayout) this.findViewById(R.id.LinearLayout_search);
		searchbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A keyword made only of spaces counts as empty.
				if("".equals(editText.getText().toString().trim())){
					Toast.makeText(GroupListActivity.this, "搜索关键字不能为空", Toast.LENGTH_LONG).show();
				}else{
					isSearchState = true;
					groupList.clear();
					currentPage = 1;
					loadGroupList();
				}
			}
		});
		
		listView = (PullToRefreshListView) this.findViewById(R.id.group_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing and notifying at once removes old rows before the reload. Because
				// loadGroupList reads the search box, a pull-down keeps any keyword filter that is
				// in force.
				groupList.clear();
				adapter.notifyDataSetChanged();
				currentPage = 1;
				loadGroupList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only a full previous page allows another request, and currentPage already points
				// past it.
				if (pageCount == -1) {
					loadGroupList();
				} else {
					// The list is finished, so the spinner is stopped and the list is marked
					// complete without a request.
					listView.setIsComplete(true);
					listView.onRefreshComplete();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		adapter = new GroupListAdapter(this, groupList);
		adapter.setOnViewBtnClickListener(new GroupListAdapter.GroupListBtnListener() {
			@Override
			public void onViewBtnClick(Map<String, Object> view) {
				// Concatenation turns the value into text, so a missing key becomes "null".
				groupId = view.get("groupId")+"";
				showJoin();
			}
		});
		listView.setAdapter(adapter);

		loadGroupList();
	}

	// Clearing the search box after a search reloads the unfiltered list
	private  TextWatcher searchTextWatcher = new TextWatcher() {    
		public void afterTextChanged(Editable s) {    
			// Reads the box rather than s, and resets the paging state before reloading without a
			// keyword.
			if("".equals(editText.getText().toString().trim())&&isSearchState){
				groupList.clear();
				currentPage = 1;
				isSearchState = false;
				loadGroupList();
			}
		}    
		  
		@Override    
		public void beforeTextChanged(CharSequence s, int start, int count,    
				int after) {    
		}    
		  
		@Override    
		public void onTextChanged(CharSequence s, int start, int before,    
				int count) {    
		}       
    };
	
	private void loadGroupList(){
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
			return;
		}
		String searchString = editText.getText().toString();
		// A blank box sends an empty keyword, which requests the unfiltered list.
		if(searchString==null||"".equals(searchString.trim())){
			searchString = "";
		}else{
			// The length is counted before trimming, so 31 characters are refused even if some of
			// them are spaces.
			if(searchString.length()>30){
				Toast.makeText(this, "您输入的小组名称关键字太长", Toast.LENGTH_LONG).show();
				listView.onRefreshComplete();
				return;
			}
		}
		try {
			// UTF-8 URL-encoding keeps non-ASCII and reserved characters intact in the query
			// string.
			searchString = URLEncoder.encode(searchString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			searchString = "";
		}
		String url = "https://shop.example/app/jgroup_list.action?memberID="
				+ PreferenceUtil.getString(GroupListActivity.this, "user_memberid")+"&pageCurrent=" + currentPage + "&size=" + perPage+"&keyword="+searchString;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			// Each request owns its dialog, so overlapping loads never dismiss each other's
			// dialog.
			private LoadDialog loadDialog = new LoadDialog(GroupListActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					JSONDeserializer<List<Map<String, Object>>> jsonDeserializer = new JSONDeserializer<List<Map<String, Object>>>();
					// A missing "dataList" key or malformed JSON throws, and the catch below
					// handles it.
					List<Map<String, Object>> dataList = jsonDeserializer
							.deserialize(jsonObject.get("dataList").toString());
					groupList.addAll(dataList);
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();

					// With perPage 20, a page of 20 rows sets pageCount to -1 and moves
					// currentPage from 1 to 2. A page of 7 rows marks the list complete and sets
					// pageCount to 1, so a later pull-up asks for nothing.
					if (dataList.size() < perPage) {
						listView.setIsComplete(true);
						pageCount = currentPage;
					} else {
						listView.setIsComplete(false);
						pageCount = -1;
						currentPage = currentPage + 1;
					}
				} catch (Exception e) {
					listView.onRefreshComplete();
					Toast.makeText(GroupListActivity.this, "加载失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				// On a network failure the spinner stops and the rows and paging state stay as
				// they were.
				listView.onRefreshComplete();
			}
		});
	}
	
	
	private void showJoin() {
		// The popup is built once and reused, so the name and mobile typed earlier stay filled in
		// when it reopens.
		if (popupJoinWindow == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			contentView = inflater.inflate(R.layout.activity_group_join, null);
			final ClearEditText nameTxt = (ClearEditText) contentView.findViewById(R.id.name_txt);
			final ClearEditText mobileTxt = (ClearEditText) contentView.findViewById(R.id.mobile_txt);
			LinearLayout sendapply = (LinearLayout) contentView.findViewById(R.id.sendapply);
			sendapply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						String name = nameTxt.getText().toString();
						String mobile = mobileTxt.getText().toString();
						// groupId is read from the field at click time, not captured when the
						// popup was built.
						joinGroup(groupId,name,mobile);
				}
			});
			
			popupJoinWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Every way of closing the popup, including an outside touch, restores the dimmed
			// background.
			popupJoinWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					setBackgroundAlpha(1f);
				}
			});
			// Fixed pixel dimensions replace the MATCH_PARENT and WRAP_CONTENT given to the
			// constructor.
			popupJoinWindow.setHeight(600);
			popupJoinWindow.setWidth(800);
			// Focusable lets the popup's text fields take keyboard input.
			popupJoinWindow.setFocusable(true);
			Drawable drawable = getResources().getDrawable(R.drawable.popwindow_round_bgwhite);
			popupJoinWindow.setBackgroundDrawable(drawable);
			popupJoinWindow.setOutsideTouchable(true);
			popupJoinWindow.setTouchable(true);
		}

		// Dims the activity to half opacity while the popup is shown; the dismiss listener sets it
		// back to 1.
		setBackgroundAlpha(0.5f);
		popupJoinWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupJoinWindow.showAtLocation(contentView, Gravity.CENTER_VERTICAL, 0, 0);
	}
	
	private void joinGroup(String groupId,String userName,String userMobile){
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!checkLogin()) return;
		
		// The name must not be blank, and the trimmed mobile must be exactly 11 characters. A
		// 10-character number such as "1381234567" is rejected, and only the length is checked.
		if(userName.trim().length()==0||userMobile.trim().length()!=11){
			SvoToast.showHint(this, "请您填写正确的姓名和手机号", 5);
			return;
		}
		
		String memberId = PreferenceUtil.getString(GroupListActivity.this, "user_memberid");
		RequestParams params = new RequestParams();
		params.put("userName",userName);
		params.put("userMobile",userMobile);
		params.put("memberID",memberId);
		params.put("groupId",groupId);
		String url = "https://shop.example/app/jgroup_joinGroup.action";
		HttpUtil.post(url, params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(GroupListActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					// Both "success" and "exist" close the popup with the same hint. Any other
					// value leaves the popup open with no message, and a missing key throws into
					// the failure hint.
					Object err_code = jsonObject.get("err_msg");
					if("success".equals(err_code)){
						if(popupJoinWindow!=null){
							popupJoinWindow.dismiss();
						}
						SvoToast.showHint(GroupListActivity.this, "申请已发送，请您等待审核", 5);
					}else if("exist".equals(err_code)){
						if(popupJoinWindow!=null){
							popupJoinWindow.dismiss();
						}
						SvoToast.showHint(GroupListActivity.this, "申请已发送，请您等待审核", 5);
					}
				} catch (Exception e) {
					SvoToast.showHint(GroupListActivity.this, "申请失败，请稍后重试", 5);
					
				}
			}

			// A network failure only closes the dialog, so the popup stays open for another try.
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	public void setBackgroundAlpha(float bgAlpha) {
		// Changing the window's alpha attribute fades the whole activity window, not a single
		// view.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("brace.info", "================================");
		// Matches the register call in onCreate, so this activity stops receiving events once
		// destroyed.
		EventBus.getDefault().unregister(this);
	}

	private boolean checkLogin(){
		// Only the exact stored value "1" counts as logged in; anything else, including no stored
		// value, leads to the login screen.
		if (!"1".equals(PreferenceUtil.getString(GroupListActivity.this, "user_islogin"))) {
			SvoToast.showHint(GroupListActivity.this, "请您登录后查看", 5);
			Intent intent = new Intent();
			intent.setClass(GroupListActivity.this, UserLoginActivity.class);
			startActivity(intent);
			GroupListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}
	
	@Subscribe
	public void onEventMainThread(String event) {
		// Restarts from page 1. The current search keyword still applies, because loadGroupList
		// reads the search box.
		if("study_group_save_success".equals(event)){
			Log.d("brace.info", "#############==============="+event);
			groupList.clear();
			currentPage = 1;
			loadGroupList();
		}
		
	}
}

/*
 * Shows one study-group task: a header grid of the task's members, then a pull-to-refresh, paged
 * list of discussion subjects for the forum keyed "groupId_taskId". onCreate reads the task and
 * group ids from the launching Intent and wires the list, header and submit button, then calls
 * loadView. loadView fills memberList and, when members arrive, chains into loadSubjectList, which
 * appends a page to qaList and hands the forum adapter a userId-to-name map built from memberList.
 * Posting a subject or reply resets paging and reloads from page 1; a like patches counts in
 * place. The note and reply popups dim the window through setBackgroundAlpha and restore it on
 * dismiss.
 */
package com.gardefen.shop.studygroup.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.StudyGroupViewActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.studygroup.adapter.GroupForumListAdapter;
import com.gardefen.shop.studygroup.adapter.TaskMemberListAdapter;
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

public class TaskOverviewActivity extends BaseActivity {
	private PullToRefreshListView qaListView;
	/**
	 * Task members from loadView; backs the header grid adapter and is read by loadSubjectList to
	 * resolve author names.
	 */
	private List<Map<String, Object>> memberList = new ArrayList<Map<String, Object>>();
	private ExtendGridView membersGridView;
	/**
	 * Subjects shown in the list; pages are appended here, and it is cleared before any reload
	 * from page 1.
	 */
	private List<Map<String, Object>> qaList = new ArrayList<Map<String, Object>>();
	private ClearEditText contentTxt;
	private String taskName, taskId,groupId;
	/**
	 * Next page to request, starting at 1; it advances only after a full page arrives.
	 */
	private int currentPage = 1;
	/**
	 * Page size sent to the server; a page shorter than this marks the list complete.
	 */
	private int perPage = 5;
	/**
	 * Created on the first showNoteWindow call and reused afterwards, together with noteTitle and
	 * noteView.
	 */
	private PopupWindow noteWindow;
	private TextView noteTitle, noteView;
	private TaskMemberListAdapter memberListAdapter;
	private GroupForumListAdapter forumListAdapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_taskview);
		TextView grouName = (TextView) findViewById(R.id.groupTitle);
		Intent intent = getIntent();
		// All three extras go into every request URL; a missing extra is null and becomes the text
		// "null" when concatenated.
		taskName = intent.getStringExtra("taskName");
		taskId = intent.getStringExtra("taskId");
		groupId = intent.getStringExtra("groupId");
		grouName.setText(taskName);
		LinearLayout backBtn = (LinearLayout) findViewById(R.id.LinearLayout_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});
		qaListView = (PullToRefreshListView) findViewById(R.id.qa_listview);
		qaListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down restarts paging: empties the list and notifies the adapter so
						// stale rows vanish, then fetches page 1.
						qaList.clear();
						forumListAdapter.notifyDataSetChanged();
						currentPage = 1;
						loadSubjectList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up fetches currentPage, which the previous full page already
						// advanced.
						loadSubjectList();
					}
				});
		qaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one for the header view added below, so tapping the first subject
				// (position 1) reads qaList.get(0).
				Map<String, Object> data = qaList.get(position-1);
				Intent intent = new Intent();
				intent.putExtra("subjectId", data.get("id")+"");
				intent.setClass(TaskOverviewActivity.this,
						StudyGroupViewActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});
		contentTxt = (ClearEditText) findViewById(R.id.content);
		Button submitButton = (Button) findViewById(R.id.button_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitSubject();
			}
		});
		// Inflated without a parent, so list layout params are set here to give the header
		// match-parent width.
		View header = this.getLayoutInflater().inflate(
				R.layout.activity_group_taskview_header, null, false);
		header.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		membersGridView = (ExtendGridView) header
				.findViewById(R.id.memberListGridView);
		memberListAdapter = new TaskMemberListAdapter(this, memberList);
		membersGridView.setAdapter(memberListAdapter);
		membersGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, Object> data = memberList.get(position);
			}
		});
		// A member row's note button loads that member's note for this task, keyed by the row's
		// userId.
		memberListAdapter
				.setOnTaskMemberListener(new TaskMemberListAdapter.TaskMemberItemListener() {

					@Override
					public void onViewNoteClick(Map<String, Object> data) {
						loadNote(data.get("userId") + "");
					}
				});
		// The header is added before setAdapter, because older ListView versions reject header
		// views added after an adapter is set; it is not selectable.
		qaListView.getRefreshableView().addHeaderView(header, null, false);
		forumListAdapter = new GroupForumListAdapter(this, qaList);
		forumListAdapter.notifyDataSetInvalidated();
		qaListView.setAdapter(forumListAdapter);
		// Starts the chain: members first, then subjects.
		loadView();
	}

	private void loadView() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// Without a login flag of "1" this opens the login screen and returns without loading
		// anything.
		if (!"1".equals(PreferenceUtil.getString(this, "user_islogin"))) {
			SvoToast.showHint(TaskOverviewActivity.this,
					"请您登录后查看", 5);
			Intent intent = new Intent();
			intent.setClass(TaskOverviewActivity.this, UserLoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		String memberId = PreferenceUtil
				.getString(TaskOverviewActivity.this, "user_memberid");
		String url = "http://www.studyapp.example/app/jstudy_getTaskView.action?memberID="+memberId+"&taskId="+taskId+"&groupId="+groupId;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			// Each request owns a LoadDialog that is shown in onStart and dismissed on success or
			// failure.
			private LoadDialog loadDialog = new LoadDialog(
					TaskOverviewActivity.this);;

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					// Only err_msg "success" touches memberList; any other value leaves it
					// unchanged, and exceptions such as a missing key are dropped silently.
					if ("success".equals(response.get("err_msg"))) {
						memberList.clear();
						// A JSON null dataList stringifies as "null". Subjects load only when
						// dataList is present, so they are never fetched here when it is absent.
						if (null != response.get("dataList")
								&& !"null".equals(response.get("dataList")
										.toString())) {
							List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>()
									.deserialize(response.get("dataList")
											.toString());
							memberList.addAll(dataList);
							// Called after memberList is filled so the name map built in
							// loadSubjectList sees these members.
							loadSubjectList();
						}
						memberListAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
			}
		});
	}

	private void showNoteWindow(String content) {
		// The popup and its views are built once; later calls only replace the texts.
		if (noteWindow == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			View noteWindowView = layoutInflater.inflate(
					R.layout.activity_group_noteview, null);
			LinearLayout closeBtn = (LinearLayout) noteWindowView
					.findViewById(R.id.LinearLayout_close);
			closeBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					noteWindow.dismiss();
				}
			});
			noteTitle = (TextView) noteWindowView.findViewById(R.id.noteTitle);
			noteView = (TextView) noteWindowView.findViewById(R.id.note_view);
			noteWindow = new PopupWindow(noteWindowView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			noteWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					setBackgroundAlpha(1f);
				}
			});
			// Focusable, with a background drawable and outside-touch enabled, so a touch outside
			// or the back key dismisses it, which restores the alpha.
			noteWindow.setFocusable(true);
			noteWindow.setBackgroundDrawable(new BitmapDrawable());
			noteWindow.setOutsideTouchable(true);
			noteWindow.setTouchable(true);
		}
		noteTitle.setText(taskName);
		noteView.setText(content);
		// Dims the activity to half opacity while the note is shown.
		setBackgroundAlpha(0.5f);
		noteWindow.setAnimationStyle(R.style.popwindow_anim_style);
		noteWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM,
				0, 0);
	}

	/**
	 * memberId here is the member whose note is wanted, the userId passed from the tapped member
	 * row, not the logged-in user.
	 */
	private void loadNote(String memberId) {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "http://www.studyapp.example/app/jstudy_getNote.action?memberID=" + memberId + "&targetID="
				+ taskId;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(
					TaskOverviewActivity.this);;

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					// A success shows the note; another err_msg, or a missing "note" key making
					// getString throw, shows the same error hint.
					if ("success".equals(response.get("err_msg"))) {
						showNoteWindow(response.getString("note"));
					} else {
						SvoToast.showHint(TaskOverviewActivity.this,
								"加载笔记错误", 5);
					}
				} catch (Exception e) {
					SvoToast.showHint(TaskOverviewActivity.this,
							"加载笔记错误", 5);
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Applies the alpha to the whole activity window: 1f is opaque and 0.5f dims it behind a
	 * popup.
	 */
	public void setBackgroundAlpha(float alpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * Fetches page currentPage, of perPage items, for forum "groupId_taskId" and appends it to
	 * qaList.
	 */
	private void loadSubjectList() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			// Ends the pull indicator here too, since no request will complete it.
			qaListView.onRefreshComplete();
			return;
		}
		String memberId = PreferenceUtil
				.getString(TaskOverviewActivity.this, "user_memberid");
		String url = "http://www.studyapp.example/app/jstudygroup_getList.action?forumID="
				+ groupId+"_"+taskId
				+ "&memberID=" + memberId + "&pageCurrent=" + currentPage
				+ "&size=" + perPage;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(
					TaskOverviewActivity.this);;

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					// No err_msg check: a missing or non-list dataList throws into the catch,
					// which only ends the refresh.
					List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>()
							.deserialize(response.get("dataList").toString());
					qaList.addAll(dataList);
					// Rebuilt on every page from the current memberList. Ids go through +"" so
					// numeric ids become text keys (12 becomes "12"); a repeated userId keeps the
					// last name.
					Map<String, String> memberMap = new HashMap<String, String>();
					for(Map<String, Object> member : memberList){
						memberMap.put(member.get("userId") + "", (String)member.get("userName"));
					}
					forumListAdapter.setMemberMap(memberMap);
					forumListAdapter.notifyDataSetChanged();
					qaListView.onRefreshComplete();
					// With perPage 5: page 1 returns 5 rows, so currentPage becomes 2 and more may
					// load; page 2 returns 3 rows, so the list is marked complete and currentPage
					// stays 2.
					if (dataList.size() < perPage) {
						qaListView.setIsComplete(true);
					} else {
						qaListView.setIsComplete(false);
						currentPage = currentPage + 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
					qaListView.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
				qaListView.onRefreshComplete();
			}
		});
	}

	private void submitSubject() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// checkLogin has already opened the login screen when it returns false.
		if(!checkLogin()){
			return;
		}
		String content = contentTxt.getText().toString();
		String memberId = PreferenceUtil
				.getString(TaskOverviewActivity.this, "user_memberid");
		String url = "http://www.studyapp.example/app/jstudygroup_addSubject.action";
		RequestParams params = new RequestParams();
		params.put("memberID", memberId);
		params.put("forumID", groupId+"_"+taskId);
		params.put("content", content);
		// Checked on trimmed text: "  abcd " has length 4 and is rejected before any request, even
		// though params are already built.
		if(content.trim().length()<5){
			Toast.makeText(TaskOverviewActivity.this, "内容不能少于5个字",Toast.LENGTH_LONG).show();
			return;
		}
		HttpUtil.post(url, params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(
					TaskOverviewActivity.this);;

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					// A response without err_msg counts as success; only a present value other
					// than "success" fails.
					if (response.has("err_msg")
							&& !"success".equals(response.get("err_msg"))) {
						Toast.makeText(TaskOverviewActivity.this, "发布失败",
								Toast.LENGTH_LONG).show();
						return;
					}
					Toast.makeText(TaskOverviewActivity.this, "发布成功",
							Toast.LENGTH_LONG).show();
					contentTxt.setText("");
					// Restarts paging so the new subject appears in the refetched first page.
					qaList.clear();
					currentPage=1;
					loadSubjectList();
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
			}
		});
	}

	// *****************回复************************
	private PopupWindow popupReplyWindow;
	/**
	 * Reply input inside the reply popup; cleared after a successful review.
	 */
	private EditText replyTxt;
	private View contentView;
	/**
	 * Subject being replied to, set on every showPopReply call; the submit listener, created once,
	 * reads this field and so always targets the latest subject.
	 */
	private String subjectID;

	public void showPopReply(Map<String, Object> data) {
		// Set before the lazy build so a reused popup submits to the subject just tapped.
		subjectID = data.get("id") + "";
		if (popupReplyWindow == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			contentView = layoutInflater.inflate(
					R.layout.studyfroum_discuss, null);
			replyTxt = (EditText) contentView
					.findViewById(R.id.reply_input);
			LinearLayout submitBtn = (LinearLayout) contentView
					.findViewById(R.id.LinearLayout_save);
			submitBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String content = replyTxt.getText().toString();
					submitReview(subjectID, content);
				}
			});
			popupReplyWindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popupReplyWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						public void onDismiss() {
							setBackgroundAlpha(1f);
						}
					});
			// Fixed height of 600 px, replacing the WRAP_CONTENT given to the constructor.
			popupReplyWindow.setHeight(600);
			popupReplyWindow.setFocusable(true);
			popupReplyWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.popwindow_round_bgwhite));
			popupReplyWindow.setOutsideTouchable(true);
			popupReplyWindow.setTouchable(true);
			// Keeps the keyboard shown and resizes the popup above it.
			popupReplyWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		setBackgroundAlpha(0.5f);
		popupReplyWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupReplyWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		autoFocus();
	}

	private void autoFocus() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, showing it when it is hidden as the popup
		// opens.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Same flow as submitSubject, with the subject id added so the server attaches the reply to
	 * that subject.
	 */
	private void submitReview(String subjectId, String content) {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(!checkLogin()){
			return;
		}
		String memberId = PreferenceUtil
				.getString(TaskOverviewActivity.this, "user_memberid");
		String url = "http://www.studyapp.example/app/jstudygroup_addReview.action";
		RequestParams params = new RequestParams();
		params.put("memberID", memberId);
		params.put("forumID", groupId+"_"+taskId);
		params.put("subjectID", subjectId);
		params.put("content", content);
		// Same five-character minimum on trimmed text as for subjects; nothing is sent when it
		// fails.
		if(content.trim().length()<5){
			Toast.makeText(TaskOverviewActivity.this, "内容不能少于5个字",Toast.LENGTH_LONG).show();
			return;
		}
		HttpUtil.post(url, params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(
					TaskOverviewActivity.this);;

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					if (response.has("err_msg")
							&& !"success".equals(response.get("err_msg"))) {
						Toast.makeText(TaskOverviewActivity.this, "评论失败",
								Toast.LENGTH_LONG).show();
						return;
					}
					Toast.makeText(TaskOverviewActivity.this, "评论成功",
							Toast.LENGTH_LONG).show();
					// Clears the input for the next reply; dismissing also restores the window
					// alpha through the dismiss listener.
					if(popupReplyWindow!=null){
						replyTxt.setText("");
						popupReplyWindow.dismiss();
					}
					// Reloads from page 1 so the new reply shows under its subject.
					qaList.clear();
					currentPage=1;
					loadSubjectList();
				} catch (Exception e) {
					// Any exception while handling the response is reported as a failed comment.
					Toast.makeText(TaskOverviewActivity.this, "评论失败，可能内容超长",
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
			}
		});
	}
	/**
	 * Returns true only when the stored login flag equals "1"; otherwise shows a hint, opens the
	 * login screen and returns false, leaving the caller to abort.
	 */
	private boolean checkLogin(){
		if (!"1".equals(PreferenceUtil.getString(this, "user_islogin"))) {
			SvoToast.showHint(TaskOverviewActivity.this,
					"请您登录后操作", 5);
			Intent intent = new Intent();
			intent.setClass(TaskOverviewActivity.this, UserLoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}
	/**
	 * Sends a like for the given id, which resetSubjectList matches against subjects and their
	 * nested replies alike.
	 */
	public void addzan(final String id) {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(!checkLogin()){
			return;
		}
		String memberId = PreferenceUtil
				.getString(TaskOverviewActivity.this, "user_memberid");
		String url = "http://www.studyapp.example/app/jstudygroup_addzan.action?memberID="
				+ memberId + "&id=" + id;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(
					TaskOverviewActivity.this);;

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
				try {
					// "exist" equal to "1" means the user already liked it, and nothing changes; a
					// missing "exist" throws and shows the like-failed message.
					if ("1".equals(response.get("exist"))) {
						Toast.makeText(TaskOverviewActivity.this, "您已点过",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(TaskOverviewActivity.this, "点赞成功",
								Toast.LENGTH_LONG).show();
						// Patches the count locally instead of reloading, which keeps the loaded
						// pages and currentPage.
						resetSubjectList(id);
					}
				} catch (Exception e) {
					Toast.makeText(TaskOverviewActivity.this, "点赞失败",
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (null != loadDialog) {
					loadDialog.dismiss();
				}
			}
		});
	}
	/**
	 * Adds one to approveNum on every top-level subject or nested reply whose id text equals
	 * subjectId, for example 3 becoming 4. The same map objects are kept in the same order, and
	 * then the adapter is refreshed.
	 */
	private void resetSubjectList(String subjectId){
		List<Map<String, Object>> newQaList = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> data : qaList) {
			if(subjectId.equals(data.get("id").toString()))
				data.put("approveNum", Integer.valueOf(data.get("approveNum")+"")+1);
			if(data.get("qaList")!=null){
				List<Map<String, Object>> subQaList = (List<Map<String, Object>>)data.get("qaList");
    			List<Map<String, Object>> newSubQaList = new ArrayList<Map<String, Object>>();
    			for (Map<String, Object> subData : subQaList) {
    				if(subjectId.equals(subData.get("id").toString()))
    					subData.put("approveNum", Integer.valueOf(subData.get("approveNum")+"")+1);
    				newSubQaList.add(subData);
				}
    			// Replaces the nested list with a copy holding the same reply maps.
    			data.put("qaList", newSubQaList);
			}
			newQaList.add(data);
		}
		// qaList is refilled in place rather than replaced, because the forum adapter was built
		// around this same list instance.
		qaList.clear();
		qaList.addAll(newQaList);
		forumListAdapter.notifyDataSetChanged();
	}
}

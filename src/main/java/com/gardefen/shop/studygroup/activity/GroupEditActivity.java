/*
 * Runs the study-group management screen: it loads one group by the `groupId` intent extra, edits
 * its name, and manages its tasks and members. Each server action first checks the network, then
 * the stored login flag, and only then sends an HTTP request; successful changes usually end by
 * calling `loadGroup` to refill both grids. The two grid adapters hold the same list instances
 * this activity clears and refills, and `curTask`/`curMember` carry the row being acted on from an
 * adapter callback to the dialog or popup that finishes the action. The activity registers with
 * EventBus in `onCreate` and unregisters in `onDestroy`; it reloads when `study_task_save_success`
 * arrives and posts `study_group_save_success` after group-level changes.
 */
package com.gardefen.shop.studygroup.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.CustomDialog.Builder;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.studygroup.adapter.GroupMemberListAdapter;
import com.gardefen.shop.studygroup.adapter.GroupMemberListAdapter.MemberItemListener;
import com.gardefen.shop.studygroup.adapter.TaskListAdapter;
import com.gardefen.shop.studygroup.adapter.TaskListAdapter.SetTaskListener;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also receives the storage-permission results from EasyPermissions, so opening a book can ask for
 * write access and react when it is refused.
 */
public class GroupEditActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

	/**
	 * Backing list shared with `taskListAdapter`, which is built on this exact instance. The code
	 * only clears and refills it, and never reassigns it, so the adapter keeps showing the current
	 * rows after `notifyDataSetChanged`.
	 */
	private List<Map<String, Object>> taskList = new ArrayList<Map<String, Object>>();
	/**
	 * Backing list shared with `memberListAdapter` in the same way as `taskList`. It is cleared
	 * and refilled in place by `loadGroup`.
	 */
	private List<Map<String, Object>> memberList = new ArrayList<Map<String, Object>>();

	/**
	 * Inflated layout of the date-range popup. It is also passed as the anchor view when that
	 * popup is shown.
	 */
	private View contentView;
	/**
	 * Note editor popup, built on the first call to `showNoteWindow` and reused afterwards,
	 * together with `noteInput` and `noteTitle`.
	 */
	private PopupWindow noteWindow;
	private EditText noteInput;// 笔记输入框
	private TextView noteTitle;// 书籍名称

	/**
	 * Null or empty means the screen is creating a new group. After a successful save it is
	 * replaced by the id the server returns, so later saves go to the update endpoint and reloads
	 * fetch that group.
	 */
	private String groupId;
	private TextView groupTitle;
	private ClearEditText groupTxt;
	private LinearLayout groupEdit;
	private LinearLayout toolBar;
	private Button btnSave;
	private Button btnInvite;
	private Button btnAssign;
	private Button btnDelete;
	private Button btnExpert;
	private ExtendGridView tasksGridView;
	private ExtendGridView membersGridView;

	private TaskListAdapter taskListAdapter;
	private GroupMemberListAdapter memberListAdapter;

	/**
	 * Popup for setting a task's begin and end dates. It is built once in `showDateSet` and
	 * dismissed by `saveTask` when the server accepts the dates.
	 */
	private PopupWindow popupJoinWindow;
	private TextView beginDateTxt;// 开始日期
	private TextView endDateTxt;// 结束日期

	/**
	 * Task row most recently chosen through an adapter callback. `showDateSet`, `loadNote`,
	 * `showNoteWindow`, `saveNote`, `overview` and the delete confirmation read this field instead
	 * of taking a parameter, so it must be set before any of them runs.
	 */
	Map<String, Object> curTask;
	/**
	 * Member row chosen for removal. It is stored before the confirm dialog opens because the
	 * dialog's button handler reads it later.
	 */
	Map<String, Object> curMember;

	/**
	 * Wait dialog kept for the whole WeChat invite. It is shown on click and dismissed in each of
	 * the three share callbacks.
	 */
	private LoadDialog wxloadDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_edit);
		// Registration is needed for `onEventMainThread` to receive posts; `onDestroy` removes it
		// again.
		EventBus.getDefault().register(this);
		// 取得小组ID
		groupId = getIntent().getStringExtra("groupId");
		// 初始化控件
		groupTitle = (TextView) this.findViewById(R.id.groupTitle);
		groupTxt = (ClearEditText) this.findViewById(R.id.groupName);
		groupEdit = (LinearLayout) this.findViewById(R.id.groupEdit);
		// Back closes the screen with the slide-out pair of animations used for leaving.
		LinearLayout LinearLayout_back = (LinearLayout) this.findViewById(R.id.LinearLayout_back);
		LinearLayout_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		toolBar = (LinearLayout) this.findViewById(R.id.LinearLayout_toolbar);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveGroup();
			}
		});
		wxloadDialog = new LoadDialog(this);// 微信加载等待对话框
		btnInvite = (Button) findViewById(R.id.btn_invite);
		btnInvite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog must be visible before `share` starts because only the platform
				// callbacks below hide it again.
				wxloadDialog.show("加载中...");
				wxloadDialog.setCanceledOnTouchOutside(false);
				// The share title embeds the group name as it currently reads in the edit box,
				// including unsaved edits; the links and image point at fixed addresses.
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.setTitle("邀请您加入【" + groupTxt.getText() + "】");
				sp.setTitleUrl("http://www.bookshop.example/m/etc/downapp");
				sp.setUrl("http://www.bookshop.example/m/etc/downapp");
				sp.setText("下载书友管理图书APP，进入我的书架，点击“查看小组”搜索学习小组点击加入");
				sp.setImageUrl("http://www.bookshop.example/images/bookshop.png");
				sp.setShareType(4);
				// The listener is attached before `share` so that completion, error and cancel all
				// reach this handler.
				Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
				weixin.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
						if (wxloadDialog != null) {
							wxloadDialog.dismiss();
						}
						Toast.makeText(GroupEditActivity.this, "邀请失败", 5).show();
					}

					@Override
					public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
						if (wxloadDialog != null) {
							wxloadDialog.dismiss();
						}
					}

					@Override
					public void onCancel(Platform arg0, int arg1) {
						if (wxloadDialog != null) {
							wxloadDialog.dismiss();
						}
						Toast.makeText(GroupEditActivity.this, "邀请取消", 5).show();
					}
				});// 设置分享事件回调
				weixin.share(sp);
			}
		});
		// Opens the task search screen for this group; `onEventMainThread` reloads the grids when
		// a `study_task_save_success` event is posted.
		btnAssign = (Button) findViewById(R.id.btn_assign);
		btnAssign.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("groupId", groupId);
				it.setClass(GroupEditActivity.this, SearchTaskActivity.class);
				startActivity(it);
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});
		btnDelete = (Button) findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In this dialog the button labelled cancel is the positive one and only
				// dismisses; the confirming label sits on the negative button, which calls
				// `deleteGroup`.
				Builder builder = new CustomDialog.Builder(GroupEditActivity.this);
				builder.setType("confirm");
				builder.setTitle("确认信息").setMessage("您确认要解散该团队吗？").setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteGroup();
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		btnExpert = (Button) findViewById(R.id.btn_expert);
		btnExpert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Warns that choosing a tutor is a paid service; only the negative button,
				// labelled continue, opens the expert search screen, passing the group id.
				Builder builder = new CustomDialog.Builder(GroupEditActivity.this);
				builder.setType("confirm");
				builder.setTitle("提示信息").setMessage("选择导师为付费服务，购买后由导师为您解答学习过程中的疑惑！").setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton("继续", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent();
						it.putExtra("groupId", groupId);
						it.setClass(GroupEditActivity.this, SearchExpertActivity.class);
						startActivity(it);
						overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		// 初始化任务列表
		tasksGridView = (ExtendGridView) findViewById(R.id.taskListGridView);
		// The adapter gets the same `taskList` object that `loadGroup` refills.
		taskListAdapter = new TaskListAdapter(this, taskList);
		tasksGridView.setAdapter(taskListAdapter);
		tasksGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The click position indexes `taskList` directly, so the adapter's row order must
				// match the list order.
				Map<String, Object> item = taskList.get(position);
				beginStudy(item);
			}
		});
		// Every callback that leads to a dialog, popup or later request first stores the row in
		// `curTask`, because the code that runs afterwards reads that field.
		taskListAdapter.setOnSetTaskistener(new SetTaskListener() {
			@Override
			public void onSetClick(Map<String, Object> item) {
				curTask = item;
				showDateSet();
			}

			@Override
			public void onDelClick(Map<String, Object> item) {
				// Stored here because the confirm button handler below calls `deleteTask(curTask)`
				// only after the dialog closes.
				curTask = item;
				Builder builder = new CustomDialog.Builder(GroupEditActivity.this);
				builder.setType("confirm");
				builder.setTitle("确认信息").setMessage("您确认要删除该学习任务吗？").setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTask(curTask);
						dialog.dismiss();
					}
				});
				builder.create().show();
			}

			@Override
			public void onStudyClick(Map<String, Object> item) {
				beginStudy(item);
			}

			@Override
			public void onNoteClick(Map<String, Object> item) {
				curTask = item;
				loadNote();
			}

			@Override
			public void onViewClick(Map<String, Object> item) {
				curTask = item;
				overview();
			}
		});
		// 初始化成员列表
		membersGridView = (ExtendGridView) findViewById(R.id.memberListGridView);
		memberListAdapter = new GroupMemberListAdapter(this, memberList);
		membersGridView.setAdapter(memberListAdapter);
		membersGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Map<String, Object> item = memberList.get(position);
			}
		});
		// Approving a member sends state "1" and rejecting sends state "9" through the same
		// `checkMember` request.
		memberListAdapter.setOnMemberListener(new MemberItemListener() {
			@Override
			public void onAgreeClick(Map<String, Object> item) {
				checkMember(item, "1");
			}

			@Override
			public void onRejectClick(Map<String, Object> item) {
				checkMember(item, "9");
			}

			@Override
			public void onDeleteClick(Map<String, Object> item) {
				curMember = item;
				Builder builder = new CustomDialog.Builder(GroupEditActivity.this);
				builder.setType("confirm");
				builder.setTitle("确认信息").setMessage("您确认要将该成员退出本组吗？").setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteMember(curMember);
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		// A new group (no id) skips loading, so both grids start empty and the views keep the
		// visibility set in the layout.
		if (groupId != null && !"".equals(groupId)) {
			loadGroup();// 加载详情
		}
	}

	// 加载详情
	private void loadGroup() {
		// 先判断网络是否可用
		if (!NetStateUtil.isNetworkAvailable(this)) {
			// Without a network connection the request is never started and the grids keep their
			// current contents.
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// The stored login flag must equal "1"; any other value, including null, sends the user to
		// the login screen and stops. Every request method in this activity uses the same two
		// gates.
		String islogin = PreferenceUtil.getString(GroupEditActivity.this, "user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您登录后查看", 5);
			Intent itLogin = new Intent();
			itLogin.setClass(GroupEditActivity.this, UserLoginActivity.class);
			startActivity(itLogin);
			// 动画效果
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		final String memberid = PreferenceUtil.getString(GroupEditActivity.this, "user_memberid");
		// The member id and group id are appended to the query string as plain concatenated text.
		String urlStr = "http://www.bookshop.example/app/jgroup_getGroup.action?memberID=" + memberid + "&groupId=" + groupId;
		// Each handler creates its own `LoadDialog`; `onStart` shows it and both `onSuccess` and
		// `onFailure` dismiss it, so a request never leaves it open.
		HttpUtil.get(urlStr, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(GroupEditActivity.this);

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
					// Only the value "success" refreshes the screen; any other `err_msg` leaves
					// everything unchanged with no message.
					Object err_code = result.get("err_msg");
					if ("success".equals(err_code)) {
						// `initView` runs first so the header and buttons match the user's role
						// before the lists are filled.
						JSONObject obj = (JSONObject) result.get("group");
						// 初始化组信息
						initView(obj);
						// 加载任务列表
						taskList.clear();
						// The "null" string check handles a JSON null: `"taskList": null` prints
						// as "null", so the list is left empty. A missing key makes `get` throw
						// instead, and the catch below then skips everything that follows,
						// including the member list.
						if (result.get("taskList") != null && !"null".equals(result.get("taskList").toString())) {
							// flexjson turns the JSON array text into a list of maps, one map per
							// task row, which the adapter and callbacks read by key.
							List<Map<String, Object>> list = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("taskList").toString());
							taskList.addAll(list);
						}
						// Admin controls are enabled only when the stored member id equals the
						// group's `creater` field.
						if (memberid.equals(obj.getString("creater"))) {
							taskListAdapter.setIsAdmin("1");// 是创建者设置管理员操作权限
						}
						taskListAdapter.notifyDataSetChanged();
						// 加载成员列表
						memberList.clear();
						// The same JSON-null and missing-key handling as for `taskList` applies to
						// `userList`.
						if (result.get("userList") != null && !"null".equals(result.get("userList").toString())) {
							List<Map<String, Object>> list = new JSONDeserializer<List<Map<String, Object>>>().deserialize(result.get("userList").toString());
							memberList.addAll(list);
						}
						if (memberid.equals(obj.getString("creater"))) {
							memberListAdapter.setIsAdmin("1");// 是创建者设置管理员操作权限
						}
						// The adapter is given the current user's id alongside the admin flag.
						memberListAdapter.setMemberId(memberid);// 当前用户ID
						memberListAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				super.onFailure(e, error);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	// 初始化组信息
	private void initView(JSONObject obj) {
		try {
			// A missing field makes `getString` throw; the catch then stops the remaining
			// visibility changes partway.
			groupTxt.setText(obj.getString("groupName"));
			String memberID = PreferenceUtil.getString(GroupEditActivity.this, "user_memberid");
			// The creator gets the management title, the edit area, the toolbar and every action
			// button; other users see the group name as the title and have editing, the toolbar
			// and the expert button hidden.
			if (obj.getString("creater").equals(memberID)) {
				groupTitle.setText("学习团队管理");
				groupEdit.setVisibility(View.VISIBLE);
				btnInvite.setVisibility(View.VISIBLE);
				btnAssign.setVisibility(View.VISIBLE);
				btnDelete.setVisibility(View.VISIBLE);
				btnExpert.setVisibility(View.VISIBLE);
				toolBar.setVisibility(View.VISIBLE);
			} else {
				groupTitle.setText(obj.getString("groupName"));
				groupEdit.setVisibility(View.GONE);
				toolBar.setVisibility(View.GONE);
				btnExpert.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	// 保存小组
	private void saveGroup() {
		// 先判断网络是否可用
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String islogin = PreferenceUtil.getString(GroupEditActivity.this, "user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您登录后操作", 5);
			Intent itLogin = new Intent();
			itLogin.setClass(GroupEditActivity.this, UserLoginActivity.class);
			startActivity(itLogin);
			// 动画效果
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		String myGroupName = this.groupTxt.getText().toString();
		// The bounds apply to the trimmed text, but the untrimmed text is sent. For example "
		// abcd " trims to 4 characters and is rejected, while "  abcde " passes and is posted with
		// its spaces.
		if (myGroupName.trim().length() < 5 || myGroupName.trim().length() > 50) {
			Toast.makeText(this, "小组名称长度需在5到50个字符之间", Toast.LENGTH_LONG).show();
			return;
		}
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		String url = "";
		// The endpoint is chosen by whether a group id is known: update when it is, add when it is
		// not.
		if (groupId != null && !"".equals(groupId)) {// 修改
			url = "http://www.bookshop.example/app/jgroup_updateGroup.action";
		} else {// 新增
			url = "http://www.bookshop.example/app/jgroup_addGroup.action";
		}
		RequestParams params = new RequestParams();
		params.put("groupName", myGroupName);
		params.put("memberID", memberID);
		params.put("groupId", groupId);
		HttpUtil.post(url, params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(GroupEditActivity.this);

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
					Object err_code = result.get("err_msg");
					if ("success".equals(err_code)) {
						// Other screens listening for this event refresh their group lists.
						EventBus.getDefault().post("study_group_save_success");// 通知刷新列表
						// This must come before `loadGroup`: after an add, `groupId` was still
						// empty, and the reload needs the new id to fetch the group.
						groupId = result.getString("groupId");// 记录小组ID
						SvoToast.showHint(GroupEditActivity.this, "保存成功", 5);
						// 加载新对象
						loadGroup();
					} else if ("exist".equals(err_code)) {
						SvoToast.showHint(GroupEditActivity.this, "该小组名称已存在，请换一个试试", 5);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				super.onFailure(e, error);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	// 审核成员
	private void checkMember(Map<String, Object> item, String state) {
		// 先判断网络是否可用
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String islogin = PreferenceUtil.getString(GroupEditActivity.this, "user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您登录后操作", 5);
			Intent itLogin = new Intent();
			itLogin.setClass(GroupEditActivity.this, UserLoginActivity.class);
			startActivity(itLogin);
			// 动画效果
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		RequestParams params = new RequestParams();
		// The empty-string prefix turns the value into text; a missing key becomes the text
		// "null".
		params.put("groupUserId", "" + item.get("groupUserId"));
		params.put("state", state);
		HttpUtil.post("http://www.bookshop.example/app/jgroup_checkUser.action", params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(GroupEditActivity.this);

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
					Object err_code = result.get("err_msg");
					// A successful review reloads the group so the member's new state appears in
					// the grid.
					if ("success".equals(err_code)) {
						SvoToast.showHint(GroupEditActivity.this, "审核成功", 5);
						// 加载新对象
						loadGroup();
					} else {
						SvoToast.showHint(GroupEditActivity.this, "审核失败", 5);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				super.onFailure(e, error);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	// 组长删除成员
	private void deleteMember(Map<String, Object> item) {
		// 先判断网络是否可用
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String islogin = PreferenceUtil.getString(GroupEditActivity.this, "user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您登录后操作", 5);
			Intent itLogin = new Intent();
			itLogin.setClass(GroupEditActivity.this, UserLoginActivity.class);
			startActivity(itLogin);
			// 动画效果
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		RequestParams params = new RequestParams();
		// The current member id is sent along with the membership row id to be removed.
		params.put("memberID", memberID);
		params.put("groupUserId", "" + item.get("groupUserId"));
		HttpUtil.post("http://www.bookshop.example/app/jgroup_deleteUser.action", params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(GroupEditActivity.this);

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
					Object err_code = result.get("err_msg");
					if ("success".equals(err_code)) {
						SvoToast.showHint(GroupEditActivity.this, "删除小组成员成功", 5);
						// 通知刷新列表
						EventBus.getDefault().post("study_group_save_success");
						// 加载新对象
						loadGroup();
					} else {
						SvoToast.showHint(GroupEditActivity.this, "删除失败", 5);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				super.onFailure(e, error);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	// 删除任务
	private void deleteTask(Map<String, Object> item) {
		// 先判断网络是否可用
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String islogin = PreferenceUtil.getString(GroupEditActivity.this, "user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您登录后操作", 5);
			Intent itLogin = new Intent();
			itLogin.setClass(GroupEditActivity.this, UserLoginActivity.class);
			startActivity(itLogin);
			// 动画效果
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		RequestParams params = new RequestParams();
		// The task is identified only by its `id` entry, turned into text in the same way as
		// `groupUserId`.
		params.put("id", "" + item.get("id"));
		HttpUtil.post("http://www.bookshop.example/app/jgroup_deleteTask.action", params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(GroupEditActivity.this);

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
					Object err_code = result.get("err_msg");
					if ("success".equals(err_code)) {
						SvoToast.showHint(GroupEditActivity.this, "删除学习任务成功", 5);
						// 加载新对象
						loadGroup();
					} else {
						SvoToast.showHint(GroupEditActivity.this, "删除失败", 5);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				super.onFailure(e, error);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	// 保存期限设置
	private void saveTask(String beginDate, String endDate, Map<String, Object> item) {
		// 先判断网络是否可用
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String islogin = PreferenceUtil.getString(GroupEditActivity.this, "user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您登录后查看", 5);
			Intent itLogin = new Intent();
			itLogin.setClass(GroupEditActivity.this, UserLoginActivity.class);
			startActivity(itLogin);
			// 动画效果
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		RequestParams params = new RequestParams();
		params.put("beginDate", beginDate);
		params.put("endDate", endDate);
		params.put("id", "" + item.get("id"));
		HttpUtil.post("http://www.bookshop.example/app/jgroup_updateTask.action", params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(GroupEditActivity.this);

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
					Object err_code = result.get("err_msg");
					if ("success".equals(err_code)) {
						// The popup closes only on success, so after a failure the chosen dates
						// stay in it for another try.
						if (popupJoinWindow != null) {
							popupJoinWindow.dismiss();
						}
						SvoToast.showHint(GroupEditActivity.this, "期限设置成功", 5);
						// 加载新对象
						loadGroup();
					} else {
						SvoToast.showHint(GroupEditActivity.this, "期限设置失败", 5);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				super.onFailure(e, error);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	// 删除小组
	private void deleteGroup() {
		// 先判断网络是否可用
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String islogin = PreferenceUtil.getString(GroupEditActivity.this, "user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您登录后操作", 5);
			Intent itLogin = new Intent();
			itLogin.setClass(GroupEditActivity.this, UserLoginActivity.class);
			startActivity(itLogin);
			// 动画效果
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		// For a group that was never saved (no id) nothing is sent and no message appears.
		if (groupId != null && !"".equals(groupId)) {
			String memberID = PreferenceUtil.getString(this, "user_memberid");
			RequestParams params = new RequestParams();
			params.put("groupId", groupId);
			params.put("memberID", memberID);
			HttpUtil.post("http://www.bookshop.example/app/jgroup_deleteGroup.action", params, new JsonHttpResponseHandler() {
				private LoadDialog loadDialog = new LoadDialog(GroupEditActivity.this);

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
						Object err_code = result.get("err_msg");
						if ("success".equals(err_code)) {
							SvoToast.showHint(GroupEditActivity.this, "删除成功", 5);
							// 通知刷新列表
							EventBus.getDefault().post("study_group_save_success");
							// The screen closes after deletion because there is no group left to
							// show.
							finish();
							overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
						} else {
							SvoToast.showHint(GroupEditActivity.this, "删除失败", 5);
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailure(Throwable e, String error) {
					super.onFailure(e, error);
					if (loadDialog != null) {
						loadDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * 显示窗体
	 */
	private void showDateSet() {
		// Views and listeners are built only once. Handlers read `curTask` and the date fields
		// when they fire, so reusing the popup for another task works.
		if (popupJoinWindow == null) {
			contentView = LayoutInflater.from(this).inflate(R.layout.activity_group_setdate, null);

			// 开始日期
			LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.linear_begindate);
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectDate("begin");
				}
			});
			// 结束日期
			LinearLayout layout1 = (LinearLayout) contentView.findViewById(R.id.linear_enddate);
			layout1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectDate("end");
				}
			});
			beginDateTxt = (TextView) contentView.findViewById(R.id.beginDateTxt);
			endDateTxt = (TextView) contentView.findViewById(R.id.endDateTxt);
			// 保存
			LinearLayout btns = (LinearLayout) contentView.findViewById(R.id.save);
			btns.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Both dates must be non-empty; they hold either the task's stored values or
					// text written by `selectDate`.
					String beginDate = beginDateTxt.getText().toString();
					String endDate = endDateTxt.getText().toString();
					if ("".equals(beginDate)) {
						Toast.makeText(GroupEditActivity.this, "开始日期不能为空", Toast.LENGTH_LONG).show();
					} else if ("".equals(endDate)) {
						Toast.makeText(GroupEditActivity.this, "截止日期不能为空", Toast.LENGTH_LONG).show();
					} else {
						saveTask(beginDate, endDate, curTask);
					}
				}
			});
			// The sizes given here are replaced below by a fixed 800 by 630 pixels.
			popupJoinWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Restores full window opacity; this pairs with the 0.5 dimming applied each time the
			// popup is shown.
			popupJoinWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					setBackgroundAlpha(1f);
				}
			});
			popupJoinWindow.setHeight(630);
			popupJoinWindow.setWidth(800);// 设置弹出窗体的宽
			// 设置PopupWindow可获得焦点
			popupJoinWindow.setFocusable(true);
			// PopupWindow背景颜色
			popupJoinWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwindow_round_bgwhite));
			// 设置点击窗口外边窗口消失
			popupJoinWindow.setOutsideTouchable(true);
			// 点击事件有效
			popupJoinWindow.setTouchable(true);
		}

		// Refilled from the current task on every show so a reused popup never keeps the previous
		// task's dates. A null date becomes empty text, which the save button then rejects.
		beginDateTxt.setText(curTask.get("beginDate") == null ? "" : "" + curTask.get("beginDate"));
		endDateTxt.setText(curTask.get("endDate") == null ? "" : "" + curTask.get("endDate"));

		// 设置背景为半透明
		setBackgroundAlpha(0.5f);
		// 重设动画
		popupJoinWindow.setAnimationStyle(R.style.popwindow_anim_style);
		// 设置popupWindow显示的位置，参数依次是参照View，x轴的偏移量，y轴的偏移量
		popupJoinWindow.showAtLocation(contentView, Gravity.CENTER_VERTICAL, 0, 0);
	}

	// 显示笔记输入
	private void showNoteWindow(String note) {
		// Built on first use; afterwards only the title and text are refreshed.
		if (noteWindow == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.activity_group_noteedit, null);
			// 关闭按钮
			LinearLayout layout_close = (LinearLayout) view.findViewById(R.id.LinearLayout_close);
			layout_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					noteWindow.dismiss();
				}
			});
			TextView txt = (TextView) view.findViewById(R.id.txt_tip);
			noteTitle = (TextView) view.findViewById(R.id.noteTitle);
			noteInput = (EditText) view.findViewById(R.id.note_input);
			// 保存按钮
			LinearLayout layout_save = (LinearLayout) view.findViewById(R.id.LinearLayout_save);
			layout_save.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// 保存笔记
					saveNote();
				}
			});

			// The tip text is hidden and the input takes focus so the user can type at once.
			txt.setVisibility(View.GONE);
			noteInput.setFocusable(true);
			noteInput.setFocusableInTouchMode(true);
			noteInput.requestFocus();
			// Fills the whole screen and is anchored at the bottom of the decor view when shown.
			noteWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			noteWindow.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					setBackgroundAlpha(1f);
				}
			});
			noteWindow.setFocusable(true);
			noteWindow.setBackgroundDrawable(new BitmapDrawable());
			noteWindow.setOutsideTouchable(true);
			noteWindow.setTouchable(true);
			// `INPUT_METHOD_NEEDED` lets the soft keyboard show for the popup's edit box;
			// adjust-resize with always-visible keeps the box above the keyboard.
			noteWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);// 重点
			noteWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);// 重点
		}

		// The title shows the current task's book name; the cast expects a string value in the
		// task map.
		noteTitle.setText((String) curTask.get("bookName"));
		// Pre-fills the editor with the note text loaded by `loadNote`.
		noteInput.setText(note);

		setBackgroundAlpha(0.5f);
		noteWindow.setAnimationStyle(R.style.popwindow_anim_style);// 设置加载动画
		noteWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	// 保存笔记
	private void saveNote() {
		// 先判断网络是否可用
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String islogin = PreferenceUtil.getString(GroupEditActivity.this, "user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您登录后操作", 5);
			Intent itLogin = new Intent();
			itLogin.setClass(GroupEditActivity.this, UserLoginActivity.class);
			startActivity(itLogin);
			// 动画效果
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		String noteContent = noteInput.getText().toString();
		// The note must be 1 to 3000 characters after trimming, so text made only of spaces is
		// refused; the untrimmed text is what gets posted.
		if (noteContent.trim().length() < 1) {
			SvoToast.showHint(GroupEditActivity.this, "笔记内容不能为空", 5);
			return;
		} else if (noteContent.trim().length() > 3000) {
			SvoToast.showHint(GroupEditActivity.this, "笔记内容太长，不能超过3000个字符", 5);
			return;
		}
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		RequestParams params = new RequestParams();
		params.put("memberID", memberID);
		// The note is attached to the task's book through `bookID`, with type "book".
		params.put("targetID", (String) curTask.get("bookID"));
		params.put("type", "book");
		params.put("noteContent", noteContent);
		HttpUtil.post("http://www.bookshop.example/app/jstudy_saveNote.action", params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(GroupEditActivity.this);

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
					Object err_code = result.get("err_msg");
					if ("success".equals(err_code)) {
						// The editor closes only after a successful save; on failure it stays open
						// with the text intact.
						if (noteWindow != null) {
							noteWindow.dismiss();
						}
						SvoToast.showHint(GroupEditActivity.this, "笔记保存成功", 5);
					} else {
						SvoToast.showHint(GroupEditActivity.this, "笔记保存失败", 5);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				super.onFailure(e, error);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	// 加载笔记
	private void loadNote() {
		// 先判断网络是否可用
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String islogin = PreferenceUtil.getString(GroupEditActivity.this, "user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您登录后操作", 5);
			Intent itLogin = new Intent();
			itLogin.setClass(GroupEditActivity.this, UserLoginActivity.class);
			startActivity(itLogin);
			// 动画效果
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		String memberid = PreferenceUtil.getString(GroupEditActivity.this, "user_memberid");
		// Uses the current task's `bookID` as the note target, so `curTask` must already be set by
		// `onNoteClick`.
		String urlStr = "http://www.bookshop.example/app/jstudy_getNote.action?memberID=" + memberid + "&targetID=" + curTask.get("bookID");
		HttpUtil.get(urlStr, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(GroupEditActivity.this);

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
					Object err_code = result.get("err_msg");
					if ("success".equals(err_code)) {
						// The note editor opens only after a successful load; a response without a
						// `note` field throws, is caught, and no window appears.
						showNoteWindow(result.getString("note"));
					} else {
						SvoToast.showHint(GroupEditActivity.this, "加载笔记错误", 5);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String error) {
				super.onFailure(e, error);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	// 日期控件弹出框
	@SuppressWarnings("deprecation")
	private void selectDate(final String type) {
		Calendar calendar = Calendar.getInstance();
		final DatePickerDialog datePickerDialog;
		// 判断系统版本适配
		if (Build.VERSION.SDK_INT < 19) {
			datePickerDialog = new DatePickerDialog(GroupEditActivity.this, R.style.MyDatePickerDialogTheme, new OnDateSetListener() {
				// Left empty on purpose: the chosen date is read from the picker in the confirm
				// button handler instead.
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		} else {
			datePickerDialog = new DatePickerDialog(GroupEditActivity.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		// The standard buttons are replaced: the positive slot, labelled cancel, only dismisses,
		// while the negative slot, labelled confirm, writes the date.
		datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int currentYear = datePickerDialog.getDatePicker().getYear();
				// `getMonth` is zero-based, so 1 is added. Month index 2 and day 7 become "03" and
				// "07", giving the form year-03-07.
				int currentMonth = datePickerDialog.getDatePicker().getMonth() + 1;
				int currentDay = datePickerDialog.getDatePicker().getDayOfMonth();
				String currentMonthStr = currentMonth < 10 ? "0" + currentMonth : currentMonth + "";
				String currentDayStr = currentDay < 10 ? "0" + currentDay : currentDay + "";
				String currentDate = currentYear + "-" + currentMonthStr + "-" + currentDayStr;
				// `type` chooses which field receives the text; values other than "begin" or "end"
				// write nothing.
				if ("begin".equals(type)) {
					beginDateTxt.setText(currentDate);
				} else if ("end".equals(type)) {
					endDateTxt.setText(currentDate);
				}
			}
		});
		datePickerDialog.show();
	}

	/**
	 * 设置添加屏幕的背景透明度
	 * 
	 * @param bgAlpha 透明度
	 */
	public void setBackgroundAlpha(float bgAlpha) {
		// Changes the alpha of the whole activity window. Popups pass 0.5 to dim the screen behind
		// them, and their dismiss listeners pass 1 to restore it.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	// 开始学习
	private void beginStudy(Map<String, Object> item) {
		// Builds a shelf entry from the task's book id and name and hands it to
		// `BookShelfManager.openBook`.
		BookShelfVo vo = new BookShelfVo();
		vo.setId((String) item.get("bookID"));
		vo.setName((String) item.get("bookName"));
		vo.setIsTryRead("0");
		vo.setType("f");
		// 判断是否具有存储写权限
		if (hasStoragePermission()) {
			// 打开图书
			BookShelfManager.openBook(GroupEditActivity.this, vo, "0");
			// Records an analytics event carrying the book name each time a book is opened.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("bookName", vo.getName());
			MobclickAgent.onEvent(GroupEditActivity.this, "studyBook", map);
		} else {
			// Only the permission request runs here; the book is not opened after a grant, so the
			// user has to start studying again.
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask), RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	// 任务概览
	private void overview() {
		Intent it = new Intent();
		it.putExtra("groupId", groupId);
		// The task's `bookID` and `bookName` are passed as the task id and task name.
		it.putExtra("taskId", "" + curTask.get("bookID"));
		it.putExtra("taskName", "" + curTask.get("bookName"));
		it.setClass(this, TaskOverviewActivity.class);
		startActivity(it);
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
	}

	@Subscribe
	public void onEventMainThread(String event) {
		// Only this event string triggers a reload; the `study_group_save_success` events this
		// activity posts itself are ignored here.
		if ("study_task_save_success".equals(event)) {
			loadGroup();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters so EventBus stops calling this activity after it is destroyed.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Request code passed to EasyPermissions when asking for storage access.
	 */
	private static final int RC_STORAGE_PERM = 123;

	/**
	 * Checks only the external-storage write permission that `beginStudy` needs before opening a
	 * book.
	 */
	private boolean hasStoragePermission() {
		String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		return EasyPermissions.hasPermissions(this, perm);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// EasyPermissions uses the forwarded results to call `onPermissionsGranted` or
		// `onPermissionsDenied` below.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forward results to EasyPermissions
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Only a permanent refusal shows the settings prompt; an ordinary refusal shows nothing,
		// and the request can be made again on the next open attempt.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			showPermissionConfirmDlg();
		}
	}

	/**
	 * The negative button, labelled confirm, opens this app's system details page, built from a
	 * "package" URI, so the user can grant the permission there.
	 */
	private void showPermissionConfirmDlg() {
		Builder builder = new CustomDialog.Builder(GroupEditActivity.this);
		builder.setType("info");
		builder.setTitle("提示信息").setMessage("您禁止授权，将不能下载最新版本到您的手机");
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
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
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);

			}
		});
		builder.create().show();
	}
}

/*
 * Shows the profile page of one study-group member, whose ID and name arrive as intent extras.
 * onCreate binds five grids to lists owned by this activity and then starts two independent GET
 * requests. One request fills the header and all five lists. The other fills the study report
 * figures. Taps on grid items go through openTo, which picks a detail screen from a type string.
 * The follow button first checks network and login, then sets its label from the server's isFocus
 * reply. Each list is cleared and refilled in place; it is never replaced.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.ExpertListAdapter;
import com.gardefen.shop.adapter.MemberBookListAdapter;
import com.gardefen.shop.adapter.MemberLessonListAdapter;
import com.gardefen.shop.adapter.MemberToolsListAdapter;
import com.gardefen.shop.adapter.MyStudyForumListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StudyGroupMemberActivity extends BaseActivity {
	/**
	 * Filled in place by load and read by the book grid's click listener, which uses the tapped
	 * position as an index into it.
	 */
	private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
	private MemberBookListAdapter bookAdapter;

	private List<Map<String, Object>> lessonList = new ArrayList<Map<String, Object>>();
	private MemberLessonListAdapter lessonAdapter;

	private List<Map<String, Object>> toolList = new ArrayList<Map<String, Object>>();
	private MemberToolsListAdapter toolAdapter;

	private List<Map<String, Object>> expertList = new ArrayList<Map<String, Object>>();
	private ExpertListAdapter expertAdapter;

	private List<Map<String, Object>> forumList = new ArrayList<Map<String, Object>>();
	private MyStudyForumListAdapter forumAdapter;

	/**
	 * The member being viewed, not the logged-in user; the logged-in user's ID is read from
	 * preferences when a request needs it.
	 */
	private String groupMemberID;
	private String memberName;
	private ScrollView detail_scroller;

	private CircleImageView phoneImg;
	private TextView fansNumTxt;
	private TextView memberNameTxt;
	private TextView totalTimeTxt1;
	private TextView totalTimeTxt2;
	private TextView percentTxt;
	private TextView joinAttenTxt;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_studygroup_member);
		Intent intent1 = getIntent();
		// A missing extra leaves this null, and string concatenation then puts the text "null"
		// into every request URL.
		groupMemberID = intent1.getStringExtra("memberID");
		memberName = intent1.getStringExtra("memberName");
		phoneImg = (CircleImageView) this.findViewById(R.id.phoneImg);

		fansNumTxt = (TextView) this.findViewById(R.id.fansNum);

		memberNameTxt = (TextView) this.findViewById(R.id.memberName);
		memberNameTxt.setText(memberName);

		totalTimeTxt1 = (TextView) this.findViewById(R.id.totalTimeTxt1);
		totalTimeTxt2 = (TextView) this.findViewById(R.id.totalTimeTxt2);
		percentTxt = (TextView) this.findViewById(R.id.percentTxt);

		joinAttenTxt = (TextView) this.findViewById(R.id.joinAttenTxt);
		((LinearLayout) this.findViewById(R.id.join_atten))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addAttend();
					}
				});

		detail_scroller = (ScrollView) this.findViewById(R.id.detail_scroller);
		ExtendGridView book_list = (ExtendGridView) this
				.findViewById(R.id.book_list);
		ExtendGridView lesson_list = (ExtendGridView) this
				.findViewById(R.id.lesson_list);
		ExtendGridView tool_list = (ExtendGridView) this
				.findViewById(R.id.tool_list);
		ExtendGridView expert_list = (ExtendGridView) this
				.findViewById(R.id.expert_list);
		ExtendGridView forum_list = (ExtendGridView) this
				.findViewById(R.id.forum_list);
		book_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Map<String, Object> map = bookList.get(position);
				openTo("book", (String) map.get("bookID"));
			}
		});
		// Unlike the other grids, the target screen comes from each lesson's own type field:
		// "audio" and "video" open lesson players, "book" and "suitbook" open book pages, and any
		// other value makes openTo do nothing.
		lesson_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Map<String, Object> map = lessonList.get(position);
				String type = (String) map.get("type");
				openTo(type, (String) map.get("videoId"));
			}
		});
		tool_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Map<String, Object> map = toolList.get(position);
				openTo("tool", (String) map.get("affixID"));
			}
		});
		expert_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Map<String, Object> map = expertList.get(position);
				openTo("expert", (String) map.get("authorID"));
			}
		});
		// Entries whose type is "1" open by their id and all others by subjectId. Concatenating
		// with "" turns a number from the deserializer into text, and a missing key becomes
		// "null".
		forum_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Map<String, Object> map = forumList.get(position);
				if ("1".equals(map.get("type"))) {
					openTo("forum", map.get("id") + "");
				} else {
					openTo("forum", map.get("subjectId") + "");
				}
			}
		});
		((LinearLayout) this.findViewById(R.id.LinearLayout_back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						// The reverse slide pairs with the right-to-left slide used when opening
						// screens from here.
						overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
								R.anim.umeng_fb_slide_out_from_right);
					}
				});
		bookAdapter = new MemberBookListAdapter(this, bookList);
		book_list.setAdapter(bookAdapter);

		lessonAdapter = new MemberLessonListAdapter(this, lessonList);
		lesson_list.setAdapter(lessonAdapter);

		toolAdapter = new MemberToolsListAdapter(this, toolList);
		tool_list.setAdapter(toolAdapter);

		expertAdapter = new ExpertListAdapter(this, expertList);
		expert_list.setAdapter(expertAdapter);

		forumAdapter = new MyStudyForumListAdapter(this, forumList);
		forum_list.setAdapter(forumAdapter);
		// Both requests run at once, each with its own loading dialog, and they may finish in
		// either order.
		load();
		loadStudyReport();
	}

	/**
	 * Fetches the member's profile and content lists, passing both the viewed member and the
	 * logged-in user so the reply can carry isFocus for this pair.
	 */
	private void load() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		String url = "http://www.reader-shop.example" + "/app/jstudygroup_getGroupMember.action?";
		// Values are appended without URL encoding; for example, groupMemberID "42" and user "7"
		// give "...?groupMemberID=42&memberID=7".
		url += "groupMemberID=" + groupMemberID + "&memberID=" + memberID;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			// Created together with the handler, so the dialog exists before onStart shows it.
			private LoadDialog loadDialog = new LoadDialog(
					StudyGroupMemberActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject db) {
				super.onSuccess(db);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					// initView catches its own exceptions, so the header is filled even when list
					// parsing fails below.
					initView(db);

					// All five arrays are parsed before any list is touched. If any key is
					// missing, get throws, control jumps to the catch, and every grid keeps its
					// old contents, so no grid is left half updated.
					List<Map<String, Object>> blist = new JSONDeserializer<List<Map<String, Object>>>()
							.deserialize(db.get("bookList").toString());
					List<Map<String, Object>> llist = new JSONDeserializer<List<Map<String, Object>>>()
							.deserialize(db.get("lessonList").toString());
					List<Map<String, Object>> tlist = new JSONDeserializer<List<Map<String, Object>>>()
							.deserialize(db.get("toolList").toString());
					List<Map<String, Object>> elist = new JSONDeserializer<List<Map<String, Object>>>()
							.deserialize(db.get("authorList").toString());
					List<Map<String, Object>> frlist = new JSONDeserializer<List<Map<String, Object>>>()
							.deserialize(db.get("forumList").toString());

					bookList.clear();
					bookList.addAll(blist);
					bookAdapter.notifyDataSetChanged();

					lessonList.clear();
					lessonList.addAll(llist);
					lessonAdapter.notifyDataSetChanged();

					toolList.clear();
					toolList.addAll(tlist);
					toolAdapter.notifyDataSetChanged();

					expertList.clear();
					expertList.addAll(elist);
					expertAdapter.notifyDataSetChanged();
					forumList.clear();
					forumList.addAll(frlist);
					forumAdapter.notifyDataSetChanged();
					// Grids grow as they refill, so the page returns to the top to show the header
					// first.
					detail_scroller.scrollTo(0, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Loads the viewed member's study report. It checks network only, not login, and sends no user
	 * ID.
	 */
	private void loadStudyReport() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "http://www.reader-shop.example" + "/app/jstudy_getMemberStudy.action?";
		url += "memberID=" + groupMemberID ;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(
					StudyGroupMemberActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject db) {
				super.onSuccess(db);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					// If "report" is absent or is not an object, the exception is swallowed and
					// the report views keep whatever text they had.
					JSONObject rep =  (JSONObject) db.get("report");
					initReportView(rep);
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	/**
	 * All fields share one try block, so the first missing key stops the rest. For example, a
	 * missing photoPath leaves the fans count set but the follow label untouched.
	 */
	private void initView(JSONObject db) {
		try {
			String fansNum = db.getString("fansNum");
			fansNumTxt.setText("粉丝： " + fansNum);
			PicUtil.displayImage(StudyGroupMemberActivity.this, "http://www.reader-shop.example"
					+ db.getString("photoPath"), phoneImg);
			String type = db.getString("isFocus");
			if ("1".equals(type)) {
				// isFocus "1" means the user already follows this member, so the label offers the
				// minus action; any other value, including a missing key after an earlier success,
				// offers plus.
				joinAttenTxt.setText("— 关注");
			} else {
				joinAttenTxt.setText("+ 关注");
			}
		} catch (Exception e) {
		}
	}
	/**
	 * The server sends percent without a sign; for example, "35" is shown as "35%".
	 */
	private void initReportView(JSONObject db) {
		try {
			totalTimeTxt1.setText(db.getString("totalTime1"));
			totalTimeTxt2.setText(db.getString("totalTime2"));
			percentTxt.setText(db.getString("percent")+"%");
		} catch (Exception e) {
		}
	}
	/**
	 * Sends the follow request for the viewed member. Nothing says whether to follow or unfollow;
	 * the label and toast depend only on the isFocus value in the reply.
	 */
	private void addAttend() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(!checkLogin()){
			return;
		}
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		String url = "http://www.reader-shop.example" + "/app/jauthor_addFocus.action?";
		url += "authorID=" + groupMemberID
				+"&type=2"
				+ "&memberID=" + memberID;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(
					StudyGroupMemberActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject db) {
				super.onSuccess(db);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					// "1" means the member is now followed and "0" means no longer followed. Any
					// other value, including a missing key, shows the failure toast and leaves the
					// label as it was.
					if ("1".equals(db.get("isFocus"))) {
						joinAttenTxt.setText("— 关注");
						Toast.makeText(StudyGroupMemberActivity.this, "关注成功",
								Toast.LENGTH_LONG).show();
					} else if ("0".equals(db.get("isFocus"))) {
						joinAttenTxt.setText("+ 关注");
						Toast.makeText(StudyGroupMemberActivity.this, "取消关注成功",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(StudyGroupMemberActivity.this, "操作失败",
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}
	/**
	 * Any value other than "1" under "user_islogin", including no value, counts as logged out. In
	 * that case a hint shows, the login screen opens and the method returns false; the pending
	 * follow is not sent again after login.
	 */
	private boolean checkLogin(){
		String islogin = PreferenceUtil.getString(this, "user_islogin");
		if (!"1".equals(islogin)) {
			SvoToast.showHint(this, "请您登录后操作",
					5);
			Intent intent = new Intent();
			intent.setClass(this, UserLoginActivity.class);
			startActivity(intent);
			overridePendingTransition(
					R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}
	/**
	 * Routes a type and ID to a detail screen. The extra key differs by target: "bookId" for both
	 * book types, "subjectId" for forum, and "id" for the rest. Unknown types do nothing.
	 */
	private void openTo(String type, String id) {
		if ("book".equals(type)) {
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
		} else if ("suitbook".equals(type)) {
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookSuitDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
		} else if ("audio".equals(type)) {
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
		} else if ("expert".equals(type)) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, ExpertViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
		}
	}

	/**
	 * Adds nothing beyond the base class; requests still running are not cancelled here.
	 */
	public void onDestroy() {
		super.onDestroy();
	}
}

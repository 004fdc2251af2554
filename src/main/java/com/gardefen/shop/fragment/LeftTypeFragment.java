/*
 * Shows a category tree beside a scrolling pane of books, lessons, tools and free articles for the
 * chosen category, loaded from the shop server. onCreateView wires every view and then calls
 * loadTypeList2. When the categories arrive, it simulates a click on the first group, and
 * onGroupClick then drives loadListByType and the article branch. The fields bookList, lessonList,
 * toolList, articleList and bookTypeList are handed to their adapters. They are always changed in
 * place and followed by notifyDataSetChanged. The sale buttons filter bookAllList into bookList,
 * and articleRequestId lets only the newest article request write its result. Opening a file goes
 * through viewFile, which asks for storage permission through EasyPermissions.
 */
package com.gardefen.shop.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.ArticleReadActivity;
import com.gardefen.shop.activity.BookDetailActivity;
import com.gardefen.shop.activity.BookSuitDetailActivity;
import com.gardefen.shop.activity.LessonAudioViewActivity;
import com.gardefen.shop.activity.LessonViewActivity;
import com.gardefen.shop.activity.SearchResultActivity;
import com.gardefen.shop.activity.ToolViewActivity;
import com.gardefen.shop.adapter.ArticleListAdapter;
import com.gardefen.shop.adapter.BookListAdapter;
import com.gardefen.shop.adapter.ExpandableListViewAdapter;
import com.gardefen.shop.adapter.LessonList3Adapter;
import com.gardefen.shop.adapter.ToolsListAdapter2;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.ExpandListView;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.download.DownFileService;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that the storage permission request made in viewFile
 * reports back to onPermissionsGranted or onPermissionsDenied.
 */
public class LeftTypeFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
	/**
	 * First child of the scroller, taken once in onCreateView; doOnBorderListener compares its
	 * measured height with the visible window to detect the bottom.
	 */
	private View contentView;
	private ScrollView detail_scroller;
	private Button toTopBtn;
	private BookListAdapter bookListAdapter;
	private LessonList3Adapter lessonListAdapter;
	private ToolsListAdapter2 toolListAdapter;
	private ArticleListAdapter articleListAdapter;
	private ClearEditText editText;
	private LinearLayout reload_batch;
	private ExpandableListView typeListView;
	/**
	 * Category tree backing the expandable list; each entry is a map that may carry a "childList"
	 * of subcategory maps and a "sortID".
	 */
	private List<Map<String, Object>> bookTypeList = new ArrayList<Map<String, Object>>();
	/**
	 * Full book list for the current category, filled only by loadListByType; the three sale
	 * buttons rebuild bookList from it, so it must stay unfiltered.
	 */
	private List<Map<String, Object>> bookAllList = new ArrayList<Map<String, Object>>();
	/**
	 * Book list actually shown; it may be a filtered subset of bookAllList depending on which sale
	 * button is selected.
	 */
	private List<Map<String, Object>> bookList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> lessonList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> toolList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> articleList = new ArrayList<Map<String, Object>>();
	private ExpandListView booksGridView;
	private ExtendGridView lessonsGridView;
	private ExtendGridView toolsGridView;
	private ExpandListView articlesGridView;

	private TextView book_title;
	private TextView lesson_title;
	private TextView tool_title;
	private TextView freeread_title;

	/**
	 * Last settled vertical scroll offset, written by handleStop once scrolling stops moving.
	 */
	private int scrollY = 0;
	private ExpandableListViewAdapter mExpandableListViewAdapter;
	private Activity activity;
	private Button btn_overall;
	private Button btn_self;
	private Button btn_select;
	/**
	 * Category id picked by the last group click; the reload button reuses it to fetch another
	 * batch of articles.
	 */
	private String sortID;
	/**
	 * Counter tagging article requests: each loadArticleList call takes the next value, and a
	 * response whose value no longer matches is discarded; selecting group 0 bumps it to cancel
	 * any pending article result.
	 */
	private int articleRequestId = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.tab_lefttype_fragment, container,false);
		detail_scroller = (ScrollView) view.findViewById(R.id.detail_scroller);
		toTopBtn=(Button) view.findViewById(R.id.top_btn); ///返回顶部按钮
		// The scroll is posted to the scroller's queue so it runs after any pending layout pass;
		// the button hides itself because the view is back at the top.
		toTopBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/** Scroll to the top */
				detail_scroller.post(new Runnable() {
					@Override
					public void run() {
						detail_scroller.fullScroll(ScrollView.FOCUS_UP);
					}
				});
				toTopBtn.setVisibility(View.GONE);
			}
		});

		// 售卖tab
		btn_overall = (Button) view.findViewById(R.id.btn_overall);
		// "All" starts selected, which matches bookList initially holding the same entries as
		// bookAllList.
		btn_overall.setSelected(true);
		btn_overall.setTextColor(ContextCompat.getColor(activity,
				R.color.bg_white));
		btn_self = (Button) view.findViewById(R.id.btn_self);
		btn_select = (Button) view.findViewById(R.id.btn_select);

		// "All" restores the unfiltered list by copying every entry of bookAllList back into
		// bookList.
		btn_overall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btn_overall.setSelected(true);
				btn_overall.setTextColor(ContextCompat.getColor(activity,
						R.color.bg_white));
				btn_self.setSelected(false);
				btn_self.setBackgroundResource(R.drawable.segment_center);
				btn_self.setTextColor(ContextCompat.getColor(activity,
						R.color.black_333333));
				btn_select.setSelected(false);
				btn_select.setTextColor(ContextCompat.getColor(activity,
						R.color.black_333333));
				bookList.clear();
				bookList.addAll(bookAllList);
				bookListAdapter.notifyDataSetChanged();
			}
		});

		// Keeps only entries whose "ifSelfSale" is the string "1"; for example ifSelfSale values
		// "1", "0", "1" leave two books. Missing or non-string values fail the equals test and are
		// dropped.
		btn_self.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btn_self.setSelected(true);
				btn_self.setTextColor(ContextCompat.getColor(activity,
						R.color.bg_white));
				// The middle segment uses its own checked drawable, so its background is swapped
				// explicitly whenever its selection changes.
				btn_self.setBackgroundResource(R.drawable.segment_center_checked);
				btn_overall.setSelected(false);
				btn_overall.setTextColor(ContextCompat.getColor(activity,
						R.color.black_333333));
				btn_select.setSelected(false);
				btn_select.setTextColor(ContextCompat.getColor(activity,
						R.color.black_333333));
				bookList.clear();
				for (Map map : bookAllList) {
					if ("1".equals(map.get("ifSelfSale"))) {
						bookList.add(map);
					}
				}
				bookListAdapter.notifyDataSetChanged();
			}
		});

		// Keeps only entries whose "ifSelfSale" is "0"; entries with any other value appear only
		// under the "all" button.
		btn_select.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				btn_select.setSelected(true);
				btn_select.setTextColor(ContextCompat.getColor(activity,
						R.color.bg_white));
				btn_overall.setSelected(false);
				btn_overall.setTextColor(ContextCompat.getColor(activity,
						R.color.black_333333));
				btn_self.setSelected(false);
				btn_self.setBackgroundResource(R.drawable.segment_center);
				btn_self.setTextColor(ContextCompat.getColor(activity,
						R.color.black_333333));
				bookList.clear();
				for (Map map : bookAllList) {
					if ("0".equals(map.get("ifSelfSale"))) {
						bookList.add(map);
					}
				}
				bookListAdapter.notifyDataSetChanged();
			}
		});

		// Only assigned when still null, so a re-created view keeps the first content child it
		// saw.
		if (contentView == null) {
			contentView = detail_scroller.getChildAt(0);
		}
		// On finger release it schedules a check 5 ms later. It returns false so the ScrollView
		// still handles the touch and scrolls normally.
		detail_scroller.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					handler.sendMessageDelayed(
							handler.obtainMessage(touchEventId, v), 5);
				}
				return false;
			}

			// Scroll offset seen at the previous poll; a poll that finds the same value means the
			// scroll has come to rest.
			private int lastY = 0;
			// Message code that marks this listener's own polling messages, so the handler ignores
			// anything else.
			private int touchEventId = -9983761;

			// Polls the scroll position until it stops changing
			@SuppressLint("HandlerLeak")
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					View scroller = (View) msg.obj;
					if (msg.what == touchEventId) {
						if (lastY == scroller.getScrollY()) {
							handleStop(scroller);
						} else {
							handler.sendMessageDelayed(
									handler.obtainMessage(touchEventId, scroller),
									5);
							lastY = scroller.getScrollY();
						}
					}
				}
			};

			// Stores the settled offset in scrollY and lets doOnBorderListener decide whether the
			// back-to-top button should appear.
			private void handleStop(Object view) {
				ScrollView scroller = (ScrollView) view;
				scrollY = scroller.getScrollY();
				doOnBorderListener();
			}
		});

		editText = (ClearEditText) view.findViewById(R.id.search_txt);
		editText.setHintTextColor(getResources().getColor(
				R.color.black_bababa));

		// 搜索按钮点击事件
		LinearLayout search_linearLayout = (LinearLayout) view
				.findViewById(R.id.LinearLayout_search);
		search_linearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank or whitespace-only keyword only shows a toast. Otherwise the trimmed
				// keyword is logged as an analytics event and the untrimmed text is passed to
				// SearchResultActivity.
				if ("".equals(editText.getText().toString().trim())) {
					Toast.makeText(activity, "搜索关键字不能为空",
							Toast.LENGTH_LONG).show();
				} else {
					Map<String, String> map = new HashMap<String, String>();
					map.put("searchContent", editText.getText().toString()
							.trim());
					MobclickAgent.onEvent(activity, "searchContent", map);
					Intent intent = new Intent();
					intent.putExtra("keyword", editText.getText().toString());
					intent.setClass(activity, SearchResultActivity.class);
					startActivity(intent);
					activity.overridePendingTransition(
							R.anim.umeng_fb_slide_in_from_right,
							R.anim.umeng_fb_slide_out_from_left);
				}
			}
		});

		typeListView = (ExpandableListView) view
				.findViewById(R.id.booktype_listview);
		// The adapter shares bookTypeList and gets this fragment through setContainer;
		// clickSubType is the public entry point for a subcategory selection.
		mExpandableListViewAdapter = new ExpandableListViewAdapter(activity,
				bookTypeList);
		typeListView.setAdapter(mExpandableListViewAdapter);
		mExpandableListViewAdapter.setContainer(this);
		// Resolves the category to load: the first child's sortID when the group has children,
		// otherwise the group's own sortID. For example, a group with children A and B loads A.
		// Group 0 shows no articles. It hides the reload row, bumps articleRequestId so an
		// in-flight article response is dropped, and refreshes the now-empty list.
		typeListView.setOnGroupClickListener(new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				Log.d("shop.info", "groupPosition="+groupPosition);
				List<Map<String, Object>> childList = (List<Map<String, Object>>) bookTypeList
						.get(groupPosition).get("childList");
				if (childList != null && childList.size() > 0) {
					sortID = (String) childList.get(0).get("sortID");
				} else {
					sortID = (String) bookTypeList.get(groupPosition).get(
							"sortID");
				}
				loadListByType(sortID);
				articleList.clear();
				if(groupPosition>0){
					loadArticleList(sortID);
					reload_batch.setVisibility(View.VISIBLE);
				}else{
					reload_batch.setVisibility(View.GONE);
					articleRequestId++;
					articleListAdapter.notifyDataSetChanged();
				}

				// Returning true on an already expanded group consumes the click so the group
				// stays open; returning false lets the list expand a collapsed one.
				if (typeListView.isGroupExpanded(groupPosition)) {
					return true;
				}else {
					return false;
				}
			}
		});

		// Accordion behaviour: expanding one group collapses every other group, so at most one is
		// open.
		typeListView
				.setOnGroupExpandListener(new OnGroupExpandListener() {

					@Override
					public void onGroupExpand(int groupPosition) {
						int groupCount = mExpandableListViewAdapter
								.getGroupCount();
						for (int i = 0; i < groupCount; i++) {
							if (groupPosition != i) {
								typeListView.collapseGroup(i);
							}
						}
					}
				});

		typeListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				return false;
			}
		});

		// 书籍列表
		booksGridView=(ExpandListView)view.findViewById(R.id.bookListGridView);
		// A "1" in "ifSuit" opens the suit detail page; any other value opens the single-book
		// page, both keyed by "bookID".
		bookListAdapter = new BookListAdapter(activity, bookList);
		booksGridView.setAdapter(bookListAdapter);
		booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map book=bookList.get(position);
				if("1".equals(book.get("ifSuit"))){
					openTo("suitbook", (String)book.get("bookID"));
				}else{
					openTo("book", (String)book.get("bookID"));
				}
			}
		});
		// 课程列表
		lessonsGridView=(ExtendGridView)view.findViewById(R.id.lessonListGridView);
		lessonListAdapter=new LessonList3Adapter(activity,lessonList);
		lessonsGridView.setAdapter(lessonListAdapter);
		// The lesson's own "type" field picks the screen in openTo. "audio" and "video" open
		// lesson screens, and any other value does nothing.
		lessonsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map video=lessonList.get(position);
				openTo((String)video.get("type"), (String)video.get("videoId"));
			}
		});
		// 工具列表
		toolsGridView=(ExtendGridView)view.findViewById(R.id.toolListGridView);
		toolListAdapter=new ToolsListAdapter2(activity, toolList);
		// The tool adapter also receives this fragment, giving it access to the public viewFile
		// method.
		toolListAdapter.setContainer(this);
		toolsGridView.setAdapter(toolListAdapter);
		toolsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map tool=toolList.get(position);
				openTo("tool", (String)tool.get("affixID"));
			}
		});

		reload_batch = (LinearLayout) view
				.findViewById(R.id.reload_batch);
		// Fetches a fresh batch of articles for the current sortID; the new request id makes any
		// earlier pending response be ignored.
		reload_batch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadArticleList(sortID);
			}
		});
		// 文章列表
		articlesGridView=(ExpandListView)view.findViewById(R.id.articleListGridView);
		articleListAdapter=new ArticleListAdapter(activity,articleList);
		articlesGridView.setAdapter(articleListAdapter);
		articlesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map article=articleList.get(position);
				openTo("article", (String)article.get("articleID"));
			}
		});

		//初始化tab
		initTabClickListener(view);
		
		// Starts the load chain; categories must arrive before any content list can be requested.
		loadTypeList2();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Loads the given subcategory the same way as a non-first group click, always fetching its
	 * articles and showing the reload row.
	 */
	public void clickSubType(String sortID) {
		loadListByType(sortID);
		articleList.clear();
		loadArticleList(sortID);
		reload_batch.setVisibility(View.VISIBLE);
	}

	/**
	 * Binds the four section tabs. Each tab jumps the scroller to its section title and shows the
	 * back-to-top button. The jump is posted through a Handler so it runs after the click
	 * finishes; the null check guards a scroller that is not yet assigned.
	 */
	private void initTabClickListener(View view){
		RadioButton tab_lesson = (RadioButton) view.findViewById(R.id.tab_lesson);
		RadioButton tab_book = (RadioButton) view.findViewById(R.id.tab_book);
		RadioButton tab_tool = (RadioButton) view.findViewById(R.id.tab_tool);
		RadioButton tab_freeread = (RadioButton) view.findViewById(R.id.tab_freeread);
		book_title = (TextView) view.findViewById(R.id.book_title);
		lesson_title= (TextView) view.findViewById(R.id.lesson_title);
		tool_title = (TextView) view.findViewById(R.id.tool_title);
		freeread_title = (TextView) view.findViewById(R.id.freeread_title);
		
		tab_book.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (detail_scroller == null) {
			                return;
			            }
						detail_scroller.scrollTo(0, book_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		
		tab_lesson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (detail_scroller == null) {
			                return;
			            }
						detail_scroller.scrollTo(0, lesson_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		
		tab_tool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (detail_scroller == null) {
			                return;
			            }
						detail_scroller.scrollTo(0, tool_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		
		tab_freeread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (detail_scroller == null) {
			                return;
			            }
						detail_scroller.scrollTo(0, freeread_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}

	/*
	 * 获取书籍分类
	 */
	private void loadTypeList2() {

		// Without a network only a toast is shown and no request is made, so the tree stays empty
		// until this method runs again.
		if (!NetStateUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}

		String urlString = "http://www.store.example/app/book_getLeftBookTypeList2.action";
		
		// The loading dialog appears only when no categories are loaded yet, so a refresh over
		// existing data does not block the screen.
		HttpUtil.get(urlString, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(activity);

			@Override
			public void onStart() {
				super.onStart();
				if (bookTypeList.size() == 0) {
					loadDialog.show("加载中...");
					loadDialog.setCanceledOnTouchOutside(false);
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					// org.json's get throws when "typeList" is absent, which lands in the catch
					// and shows the failure toast.
					List<Map<String, Object>> jsonobjs = new JSONDeserializer<List<Map<String, Object>>>()
							.deserialize(response.get("typeList").toString());
					bookTypeList.clear();
					bookTypeList.addAll(jsonobjs);
					mExpandableListViewAdapter.notifyDataSetChanged();
					//默认点击第一个分类
					if(jsonobjs!=null&&jsonobjs.size()>0){
						// Flat position 0 is the first group, so this click goes through
						// onGroupClick and loads that group's content as if the user had tapped
						// it.
						typeListView.performItemClick(
								typeListView.getChildAt(0), 0,
								typeListView.getItemIdAtPosition(0));//触发自动点击第一个条目 	
						reload_batch.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(activity, "分类加载失败", Toast.LENGTH_LONG).show();
				}
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	/*
	 * 推荐/为你推荐数据
	 */
	private void loadSysRecomList() {
		// Fetches recommended books, videos and tools. memberID is sent only when "user_islogin"
		// is "1", otherwise it is empty. bookList is cleared before refilling, while lessonList
		// and toolList are appended to. Any exception is swallowed silently.
		if (!NetStateUtil.isNetworkAvailable(getActivity())) {
			return;
		}

		// For a logged-in member with id 42, the query ends in "memberID=42"; logged out, it ends
		// in "memberID=".
		String urlString = "http://www.store.example/app/jrecom_getSysRecomList.action?"
				+ "type=android&recomType=bvt&memberID="
				+ ("1".equals(PreferenceUtil.getString(activity, "user_islogin"))?PreferenceUtil
						.getString(activity, "user_memberid"):"");
		HttpUtil.get(urlString, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(activity);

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
					List<Map<String, Object>> jsonobjs;

					bookList.clear();
					if (response.get("bookList") != null
							&& !"null".equals(response.get("bookList")
									.toString())) {
						jsonobjs = new JSONDeserializer<List<Map<String, Object>>>()
								.deserialize(response.get("bookList")
										.toString());
						bookList.addAll(jsonobjs);
						bookListAdapter.notifyDataSetChanged();
					}
					if (response.get("videoList") != null
							&& !"null".equals(response.get("videoList")
									.toString())) {
						jsonobjs = new JSONDeserializer<List<Map<String, Object>>>()
								.deserialize(response.get("videoList")
										.toString());
						lessonList.addAll(jsonobjs);
						lessonListAdapter.notifyDataSetChanged();
					}
					if (response.get("toolList") != null
							&& !"null".equals(response.get("toolList")
									.toString())) {
						jsonobjs = new JSONDeserializer<List<Map<String, Object>>>()
								.deserialize(response.get("toolList")
										.toString());
						
						toolList.addAll(jsonobjs);
						toolListAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}
	
	/*
	 * 根据分类获取书籍/课程/工具 数据
	 */
	private void loadListByType(String sortID) {
		// Replaces the book, lesson and tool lists for one category. A missing network just shows
		// a toast and leaves the current lists in place.
		if (!NetStateUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}

		// The memberID rule matches loadSysRecomList: filled only when "user_islogin" is "1",
		// otherwise empty.
		String urlString = "http://www.store.example/app/jrecom_getAllListByType.action?"
				+ "type=android&sortID=" + sortID
				+ "&memberID=" + ("1".equals(PreferenceUtil.getString(activity, "user_islogin"))?PreferenceUtil
						.getString(activity, "user_memberid"):"");
		HttpUtil.get(urlString, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(activity);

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
					List<Map<String, Object>> jsonobjs;

					// The sale buttons are reset to "all" because bookList is about to be refilled
					// unfiltered; leaving another button selected would not match the shown list.
					btn_overall.setSelected(true);
					btn_overall.setTextColor(ContextCompat.getColor(activity,
							R.color.bg_white));
					btn_self.setSelected(false);
					btn_self.setBackgroundResource(R.drawable.segment_center);
					btn_self.setTextColor(ContextCompat.getColor(activity,
							R.color.black_333333));
					btn_select.setSelected(false);
					btn_select.setTextColor(ContextCompat.getColor(activity,
							R.color.black_333333));

					// Each section is cleared before its key is checked, so a null section empties
					// that list instead of keeping the previous category's data.
					bookList.clear();
					bookAllList.clear();
					// A JSON null reads back as an object whose text is "null", so both checks are
					// needed before deserializing; an absent key makes get throw and ends in the
					// failure toast.
					if (response.get("bookList") != null
							&& !"null".equals(response.get("bookList")
									.toString())) {
						jsonobjs = new JSONDeserializer<List<Map<String, Object>>>()
								.deserialize(response.get("bookList")
										.toString());
						bookList.addAll(jsonobjs);
						bookAllList.addAll(jsonobjs);
					}

					bookListAdapter.notifyDataSetChanged();
					lessonList.clear();
					if (response.get("videoList") != null
							&& !"null".equals(response.get("videoList")
									.toString())) {
						jsonobjs = new JSONDeserializer<List<Map<String, Object>>>()
								.deserialize(response.get("videoList")
										.toString());
						lessonList.addAll(jsonobjs);
					}
					
					lessonListAdapter.notifyDataSetChanged();
					toolList.clear();
					if (response.get("toolList") != null
							&& !"null".equals(response.get("toolList")
									.toString())) {
						jsonobjs = new JSONDeserializer<List<Map<String, Object>>>()
								.deserialize(response.get("toolList")
										.toString());
						toolList.addAll(jsonobjs);
					}
					toolListAdapter.notifyDataSetChanged();
					
					// New content starts at the top, so the back-to-top button is hidden again.
					detail_scroller.fullScroll(ScrollView.FOCUS_UP);
					toTopBtn.setVisibility(View.GONE);

				} catch (Exception e) {
					Toast.makeText(activity, "数据加载失败", Toast.LENGTH_LONG).show();
				}
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}
	
	/*
	 * 免费阅读文章列表
	 */
	private void loadArticleList(String sortid) {
		// The request id is taken before anything else. For example, ids 3 and then 4 are issued;
		// when 3's response arrives late it fails the match and leaves the list untouched.
		// memberID is sent whatever the login state.
		final int requestId = ++articleRequestId;
		if (!NetStateUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}

		String urlString = "http://www.store.example/app/jrecom_getArticleListBySort.action?sortID="
				+ sortid + "&memberID=" + PreferenceUtil.getString(activity, "user_memberid");

		HttpUtil.get(urlString, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(activity);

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
				// A stale response still closes its dialog, because the dismiss above runs before
				// this check.
				if (requestId != articleRequestId) {
					return;
				}
				List<Map<String, Object>> jsonobjs;
				try {
					jsonobjs = new JSONDeserializer<List<Map<String, Object>>>()
							.deserialize(response.get("dataList").toString());
					// The list is cleared only on a matching success, so a failed or stale request
					// keeps the articles already shown.
					articleList.clear();
					articleList.addAll(jsonobjs);
					articleListAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					Toast.makeText(activity, "文章加载失败", Toast.LENGTH_LONG).show();
				}
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	/*
	 * 打开指定内容页，book/suitbook/audio/video/tool/article
	 */
	private void openTo(String type,String id){
		// Maps a content type to its detail screen. Book and suit pages take the id under
		// "bookId", and the others under "id". An unknown type does nothing.
		if("article".equals(type)){
			//文章
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(activity, ArticleReadActivity.class);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
		}else if ("book".equals(type)) {
			//书籍
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(activity, BookDetailActivity.class);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
		}else if ("suitbook".equals(type)) {
			//套装
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(activity, BookSuitDetailActivity.class);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
		}else if ("audio".equals(type)) {
			//音频课程
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(activity, LessonAudioViewActivity.class);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
		}else if ("video".equals(type)) {
			//视频课程
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(activity, LessonViewActivity.class);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
		}else if ("tool".equals(type)) {
			//工具
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(activity, ToolViewActivity.class);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
		}
	}

	/**
	 * Only shows the button, never hides it. With content height 2000, view height 800 and scroll
	 * 1200, 2000 <= 2000 counts as the bottom; otherwise any offset above 30 px also shows it.
	 */
	private void doOnBorderListener() {
        // 底部
        if (contentView != null && contentView.getMeasuredHeight() <= detail_scroller.getScrollY() + detail_scroller.getHeight()) {
            toTopBtn.setVisibility(View.VISIBLE);
        }else if(detail_scroller.getScrollY()!=0 && detail_scroller.getScrollY()>30){
        	toTopBtn.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Opens the file through DownFileService when storage write permission is held. Otherwise it
	 * only requests the permission, and after a grant the user must trigger the open again.
	 */
	public void viewFile(String fileUrl,String fileName){
		if (hasStoragePermission()) {
			DownFileService downFileService = new DownFileService(getActivity());
			downFileService.preOpenFile(fileUrl, fileName);
        } else {
            // Request one permission
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask),
					RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
	}
	
	/**
	 * Request code identifying the storage permission request in the EasyPermissions callbacks.
	 */
	private static final int RC_STORAGE_PERM = 123;
	
	private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(getContext(),
        		Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
	
	/**
	 * Hands the raw result to EasyPermissions, which then calls onPermissionsGranted or
	 * onPermissionsDenied on this fragment.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// EasyPermissions handles the request result.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	
	@Override
	public void onPermissionsGranted(int requestCode,
									 @NonNull List<String> perms) {
		Toast.makeText(getActivity(), "授权成功", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * A normal denial does nothing; only a permanent denial shows the dialog pointing to the
	 * system settings, since the app can no longer ask.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		// Ask the user to go to the settings app
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			showPermissionConfirmDlg();
		}
	}
	
	/**
	 * The positive button is labelled "cancel" and only dismisses. The negative button is labelled
	 * "confirm" and opens this app's system details page, where the permission can be turned on.
	 */
	private void showPermissionConfirmDlg(){
		CustomDialog.Builder builder = new CustomDialog.Builder(
				getActivity());
		builder.setType("info").setTitle("提示信息")
		.setMessage(getString(R.string.rationale_ask_again))
				.setPositiveButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int which) {
							dialog.dismiss();
						}
					});
		builder.setNegativeButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss(); // 确认
						
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// The "package" scheme URI with this app's package name tells the settings
						// screen which app's details to show.
						Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				});
		builder.create().show();
	}
}

/*
 * Runs the study-centre screen, which has four parts. A four-tab strip moves an underline and
 * swaps the child fragment when a tab is tapped. Five shortcut buttons open other screens, but
 * only after a login check. A label shows today's study time, and a row of recommended book covers
 * sits below. onCreateView wires the buttons, shows the book fragment, measures the underline
 * positions and then starts loading recommendations, while onResume refreshes the study time.
 * Recommendations come from the same-type endpoint, keyed by the first shelf book with try-read
 * status 0, 1 or 3, or else from the recent-books endpoint; both results go to
 * initRecommendListView, and an EventBus string reloads them.
 */
package com.gardefen.shop.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.BookDetailActivity;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.activity.MyHistoryListActivity;
import com.gardefen.shop.activity.MyStudyReportActivity;
import com.gardefen.shop.activity.MyStudyRuleActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.studygroup.activity.GroupEditActivity;
import com.gardefen.shop.studygroup.activity.GroupListActivity;
import com.gardefen.shop.studygroup.activity.StudyGroupFragment;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.ToolUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class StudyCenterFragment extends Fragment {
	public static final int num = 4;
	private int currIndex = 0; // 当前页卡编号
	private int bottomLineWidth;// 底部线条宽度
	private int offset = 0; // 横线图片偏移量
	private int position_one; // 页卡1 -> 位置1 -> 中间位置
	private int position_two; // 页卡2 -> 位置2 -> 中间位置
	private int position_three; // 页卡3 -> 位置3 -> 中间位置
	private ImageView ivBottomLine;
	private TextView tvTab1, tvTab2, tvTab3, tvTab4;
	/**
	 * Taken from the host activity's support FragmentManager rather than a child manager, so the
	 * tab fragments go into the activity-level fragment_container.
	 */
	private FragmentManager manager;
	/**
	 * Reassigned on every showFragment call; it is only meaningful between beginTransaction and
	 * commit.
	 */
	private FragmentTransaction transaction;
	/**
	 * bookFragment is built once in initView; the other three are built on their first tab tap and
	 * reused after that.
	 */
	private StudyBookFragment bookFragment;
	private StudyLessonFragment lessonFragment;
	private StudyToolFragment toolFragment;
	private StudyGroupFragment groupFragment;
	private TextView todayTotalTimeTxt;
	/**
	 * Set in onAttach and used as the context for intents, toasts, the load dialog and the slide
	 * transitions.
	 */
	private Activity activity;
	/**
	 * Root of the inflated layout, kept so the asynchronous recommendation callbacks can still
	 * find recommend_list.
	 */
	private View view;

	/**
	 * Stores the host before onCreateView runs, because every listener and loader below uses the
	 * activity field.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater
				.inflate(R.layout.tab_studycenter_fragment, container, false);
		// Paired with unregister in onDestroyView, so each inflated view holds exactly one
		// registration.
		EventBus.getDefault().register(this);
		Button btnEarn=(Button)view.findViewById(R.id.btnEarn);
		btnEarn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// All five shortcut buttons follow the same steps: stop if checkLogin fails (it
				// has already opened the login screen), then start the target activity with a
				// slide-in-from-right transition.
				if(!checkLogin()){
					return;
				}
				Intent intent = new Intent();
				intent.setClass(activity, MyStudyRuleActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});
		Button btnHistory=(Button)view.findViewById(R.id.btnHistory);
		btnHistory.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!checkLogin()){
					return;
				}
				Intent intent = new Intent();
				intent.setClass(activity, MyHistoryListActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});
		Button btnReport=(Button)view.findViewById(R.id.btnReport);
		btnReport.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!checkLogin()){
					return;
				}
				Intent intent = new Intent();
				intent.setClass(activity, MyStudyReportActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});
		Button btnAddGroupBtn=(Button)view.findViewById(R.id.btnAddGroup);
		btnAddGroupBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!checkLogin()){
					return;
				}
				Intent intent = new Intent();
				intent.setClass(activity, GroupEditActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});
		Button btnViewGroupBtn=(Button)view.findViewById(R.id.btnViewGroup);
		btnViewGroupBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!checkLogin()){
					return;
				}
				Intent intent = new Intent();
				intent.setClass(activity, GroupListActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});
		// Looked up here so that loadTodayTime, which runs from onResume after this method, can
		// write into it.
		todayTotalTimeTxt=(TextView)view.findViewById(R.id.todayTotalTime);
		// Order matters: initView sets the tab fields and manager that initTabClickListener needs,
		// and initTabWidth sets ivBottomLine and the x positions that setTabSelected animates
		// between.
		initView(view);
		initTabClickListener(view);
		initTabWidth(view);
		// Runs last because its callbacks fill a container found through the view field set above.
		load();
		return view;
	}
	
	/**
	 * Reloads the time on every resume, so it also updates after returning from other screens such
	 * as the history or report pages.
	 */
	public void onResume() {
		super.onResume();
		loadTodayTime();
	}
	
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reads the login flag "user_islogin" and treats only "1" as logged in. Any other value,
	 * including a missing one, shows a hint, opens UserLoginActivity and returns false, so callers
	 * just return.
	 */
	private boolean checkLogin(){
		String isLogin=PreferenceUtil.getString(getActivity(), "user_islogin");
		if(!"1".equals(isLogin)){
			SvoToast.showHint(activity, "请您登录后查看", 5);
			Intent intent = new Intent();
			intent.setClass(activity, UserLoginActivity.class);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}
	
	@Subscribe
	public void onEventMainThread(String s) {
		// Only this exact string reloads the recommendations; any other posted string is ignored.
		if ("recommand_books_reload".equals(s)) {
			load();
		}
	}

	/**
	 * Each tab runs setTabSelected with its index (0 to 3) and then puts that tab's cached
	 * fragment into the container.
	 */
	public void initTabClickListener(View view) {
		tvTab1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// showFragment runs even when tab 0 is already selected, because setTabSelected's
				// early return stops only the recolour and animation.
				setTabSelected(0);
				showFragment(bookFragment);
			}
		});
		tvTab2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelected(1);
				if (lessonFragment == null) {
					lessonFragment = new StudyLessonFragment();
				}
				showFragment(lessonFragment);
			}
		});
		tvTab3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelected(2);
				if (toolFragment == null) {
					toolFragment = new StudyToolFragment();
				}
				showFragment(toolFragment);
			}
		});
		tvTab4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabSelected(3);
				if (groupFragment == null) {
					groupFragment = new StudyGroupFragment();
				}
				showFragment(groupFragment);
			}
		});
	}

	/**
	 * Requires position in 0..3. Every pair of distinct indexes in that range has a branch, so
	 * once position differs from currIndex the animation is set. All four tabs go back to the
	 * normal colour and then only the chosen one is highlighted.
	 */
	private void setTabSelected(int position) {
		if (position == currIndex) {
			return;
		}
		// 恢复颜色
		tvTab1.setTextColor(getResources().getColor(R.color.top_tab_font_color));
		tvTab2.setTextColor(getResources().getColor(R.color.top_tab_font_color));
		tvTab3.setTextColor(getResources().getColor(R.color.top_tab_font_color));
		tvTab4.setTextColor(getResources().getColor(R.color.top_tab_font_color));
		Animation animation = null;
		switch (position) {
		case 0:
			tvTab1.setTextColor(getResources().getColor(
					R.color.top_navigate_font_color));
			if (currIndex == 1) {
				// Example with offset 87 and position_one 357: going from tab 1 to tab 0 slides
				// the underline from x=357 back to x=87.
				animation = new TranslateAnimation(position_one, offset, 0, 0);
			}
			if (currIndex == 2) {
				animation = new TranslateAnimation(position_two, offset, 0, 0);
			}
			if (currIndex == 3) {
				animation = new TranslateAnimation(position_three, offset, 0, 0);
			}
			break;
		case 1:
			tvTab2.setTextColor(getResources().getColor(
					R.color.top_navigate_font_color));
			if (currIndex == 0) {
				animation = new TranslateAnimation(offset, position_one, 0, 0);
			}
			if (currIndex == 2) {
				animation = new TranslateAnimation(position_two, position_one,
						0, 0);
			}
			if (currIndex == 3) {
				animation = new TranslateAnimation(position_three, position_one,
						0, 0);
			}
			break;
		case 2:
			tvTab3.setTextColor(getResources().getColor(
					R.color.top_navigate_font_color));
			if (currIndex == 0) {
				animation = new TranslateAnimation(offset, position_two, 0, 0);
			}
			if (currIndex == 1) {
				animation = new TranslateAnimation(position_one, position_two,
						0, 0);
			}
			if (currIndex == 3) {
				animation = new TranslateAnimation(position_three, position_two,
						0, 0);
			}
			break;
		case 3:
			tvTab4.setTextColor(getResources().getColor(
					R.color.top_navigate_font_color));
			if (currIndex == 0) {
				animation = new TranslateAnimation(offset, position_three, 0, 0);
			}
			if (currIndex == 1) {
				animation = new TranslateAnimation(position_one, position_three,
						0, 0);
			}
			if (currIndex == 2) {
				animation = new TranslateAnimation(position_two, position_three,
						0, 0);
			}
			break;
		}
		// Updated before the animation starts, so the next call measures its start point from this
		// tab.
		currIndex = position;
		// setFillAfter keeps the underline at its end x after the 100 ms slide, since the view's
		// layout position itself never moves.
		animation.setFillAfter(true);
		animation.setDuration(100);
		ivBottomLine.startAnimation(animation);
	}

	private void initView(View view) {
		tvTab1 = (TextView) view.findViewById(R.id.tv_tab_1);
		tvTab2 = (TextView) view.findViewById(R.id.tv_tab_2);
		tvTab3 = (TextView) view.findViewById(R.id.tv_tab_3);
		tvTab4 = (TextView) view.findViewById(R.id.tv_tab_4);
		// The cast needs the host to be MainActivity, or it throws ClassCastException.
		manager = ((MainActivity) activity).getSupportFragmentManager();
		// 默认加载第一个fragment
		bookFragment = new StudyBookFragment();
		showFragment(bookFragment);
	}

	/**
	 * replace removes whatever fragment is in fragment_container and adds the given one. commit is
	 * asynchronous, so the swap happens on a later frame.
	 */
	private void showFragment(Fragment fragment) {
		transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

	private void hideFragment(FragmentTransaction transaction) {
		if (!bookFragment.isHidden()) {
			transaction.hide(bookFragment);
		} else if (!lessonFragment.isHidden()) {
			transaction.hide(lessonFragment);
		} else if (!toolFragment.isHidden()) {
			transaction.hide(toolFragment);
		}
	}

	/**
	 * Splits the screen width into four equal tab slots and centres the underline in each one.
	 * Example: screenW 1080 and a line width of 100 give avgW 270, offset (270-100)/2+2 = 87, and
	 * positions 357, 627 and 897.
	 */
	private void initTabWidth(View view) {
		ivBottomLine = (ImageView) view.findViewById(R.id.iv_bottom_line);
		// Uses the layout width from XML, which must be a fixed pixel size; a match or wrap
		// constant here would be negative.
		bottomLineWidth = ivBottomLine.getLayoutParams().width;
		DisplayMetrics dm = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		int avgW = (int) (screenW / 4.0f);
		offset = (int) ((screenW / 4.0f - bottomLineWidth) / 2.0f + 2);
		position_one = avgW + offset;
		position_two = avgW * 2 + offset;
		position_three = avgW * 3 + offset;
		// 设置起始位置
		TranslateAnimation ta = new TranslateAnimation(offset, offset, 0, 0);
		ta.setFillAfter(true);
		ta.setDuration(100);
		ivBottomLine.startAnimation(ta);
	}

	/**
	 * Checks run in this order: network first (so the toast appears even when logged out), then a
	 * non-empty date, then login. Any failed check leaves the label as it was.
	 */
	private void loadTodayTime(){
		String date = ToolUtil.getCurrentDate();
		if (!NetStateUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(date==null || "".equals(date)){
			return;
		}
		String isLogin=PreferenceUtil.getString(getActivity(), "user_islogin");
		if(!"1".equals(isLogin)){
			return;
		}
		// Sends the stored member id and today's date as query parameters.
		HttpUtil.get("http://www.bookstore.example/app/jstudy_getStudyByDate.action?memberID="+PreferenceUtil.getString(activity, "user_memberid")+"&logDate="+date, null, new JsonHttpResponseHandler(){
			// Each request gets its own dialog; it is shown in onStart and dismissed in both
			// onSuccess and onFailure.
			private LoadDialog loadDialog=new LoadDialog(activity);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onSuccess(JSONObject result) {
				super.onSuccess(result);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try{
					// Expects a "report" object holding "todayTotalTime". A missing key or the
					// wrong type is caught and printed, and the label keeps its old text.
					JSONObject jsonObject = (JSONObject) result.get("report");
					String todayTotalTime=jsonObject.getString("todayTotalTime");
					todayTotalTimeTxt.setText(todayTotalTime);
				}catch(Exception e){
					e.printStackTrace();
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
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops event delivery once the view is gone, so load() is never called against a
		// destroyed view.
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * The same-type list is requested for only the first matching shelf book (the loop breaks
	 * after it). When the shelf is empty, unparsable or has no such book, the recent-books list is
	 * used instead.
	 */
	private void load() {
		// 书架中有试读状态为0、1或3的书时推荐同类书籍，否则推荐新书
		List<BookShelfVo> list = null;
		boolean hasIncomplete=false;
		String bookshelfJson = PreferenceUtil.getString(this.getActivity(), Constant.BOOKSHELF_KEY,"");
		// Also skips the literal text "null", which a stored JSON null can leave in preferences.
		if (bookshelfJson != null && !"null".equals(bookshelfJson) && !"".equals(bookshelfJson)){
			list =  BookShelfManager.jsonToBookList(bookshelfJson);
		}
		if(list != null && list.size()>0){
			for(BookShelfVo vo:list){
				if("0".equals(vo.getIsTryRead()) || "1".equals(vo.getIsTryRead()) || "3".equals(vo.getIsTryRead())){
					loadRecmands(vo.getId());
					hasIncomplete=true;
					break;
				}
			}
		}
		if(!hasIncomplete){
			loadNewBookList();
		}
	}
	/**
	 * Fills the recommendations from the recent-books endpoint.
	 */
	private void loadNewBookList() {
		if (!NetStateUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		HttpUtil.get("http://www.bookstore.example/app/book_getRecentBookList.action", null, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(JSONObject result) {
				super.onSuccess(result);
				try{
					Object err_msg = result.get("err_msg");
					// Only an err_msg of "success" draws the list; any other value leaves the old
					// covers in place and shows no message.
					if("success".equals(err_msg)){
						JSONDeserializer<List<Map<String, String>>> jsonDeserializer = new JSONDeserializer<List<Map<String, String>>>();
						List<Map<String, String>> dataList = jsonDeserializer.deserialize(result.get("dataList").toString());
						initRecommendListView(dataList);
					}
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(StudyCenterFragment.this.activity, "加载猜你喜欢出错", Toast.LENGTH_LONG).show();
					
				} 
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
			}
		});
	}

	/**
	 * Unlike loadNewBookList, this does not check err_msg: any response with a parsable "dataList"
	 * is drawn, and a parse failure shows the error toast.
	 */
	private void loadRecmands(String bookId) {
		if (!NetStateUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		HttpUtil.get("http://www.bookstore.example/app/book_getSameTypeBookList.action?bookID="+bookId, null, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(JSONObject result) {
				super.onSuccess(result);
				try{
					JSONDeserializer<List<Map<String, String>>> jsonDeserializer = new JSONDeserializer<List<Map<String, String>>>();
					List<Map<String, String>> dataList = jsonDeserializer.deserialize(result.get("dataList").toString());
					initRecommendListView(dataList);
				}catch(Exception e){
					Toast.makeText(StudyCenterFragment.this.activity, "加载猜你喜欢出错", Toast.LENGTH_LONG).show();
				} 
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
			}
		});
		
	}

	/**
	 * Rebuilds the cover row from scratch. It clears the container first so that repeated loads,
	 * such as the EventBus reload, do not add duplicates; an empty list leaves the row empty.
	 */
	private void initRecommendListView(List<Map<String, String>> dataList) {
		LinearLayout recommendList =(LinearLayout)view.findViewById(R.id.recommend_list);
		recommendList.removeAllViews();
		LayoutInflater inflator = LayoutInflater.from(activity);
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, String> vo = dataList.get(i);
			View bookView = inflator.inflate(R.layout.book_recommand_item,recommendList, false);
			ImageView bookCover  = (ImageView) bookView.findViewById(R.id.book_cover);
			// coverImgPath is treated as a path relative to the site root and appended to it.
			PicUtil.displayImage(this.activity, "http://www.bookstore.example"+vo.get("coverImgPath"), bookCover);
			// The item carries its bookID as its tag, so the click handler reads the id back from
			// the tapped view and passes it to BookDetailActivity as "bookId".
			bookView.setTag(vo.get("bookID"));
			bookView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String bookId=(String)v.getTag();
					Intent intent=new Intent();
					intent.putExtra("bookId", bookId);
					intent.setClass(activity, BookDetailActivity.class);
					startActivity(intent);
					activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
				}
			});
			recommendList.addView(bookView);
		}
	}
	
}

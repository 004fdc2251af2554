/*
 * Lists books that a group task can be built from. The list can be searched by keyword and paged
 * through a pull-to-refresh list, and the user picks a begin and end date for one book and posts
 * it as a new task for the group whose id arrives in the intent. loadDataList fetches one page
 * into the shared dataList and updates currentPage and pageCount. The search button, the text
 * watcher and both pull gestures reset or read those fields before calling it. A book's set button
 * opens a reused popup whose save button calls saveTask with the last chosen book, and on success
 * the screen closes and an EventBus string announces the save.
 */
package com.gardefen.shop.studygroup.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.studygroup.adapter.SearchTaskAdapter;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 新建学习任务页面
 */
public class SearchTaskActivity extends BaseActivity{
	
	
	private ClearEditText  editText;
	
	
	/**
	 * True once a non-blank keyword search has run; the text watcher checks it so that clearing
	 * the box reloads the unfiltered list once, and it is set back to false at that point.
	 */
	private boolean isSearchState=false;
	
	/**
	 * Rows from every loaded page, appended in order; the adapter holds this same list, so it is
	 * cleared and filled in place rather than replaced.
	 */
	private List<Map<String,Object>> dataList=new ArrayList<Map<String,Object>>();
	
	private PullToRefreshListView listView;
	
	private SearchTaskAdapter listAdapter;
	/**
	 * Page to request next; it starts at 1 and only moves forward after a full page arrives.
	 */
	private int currentPage=1;
	private int perPage=10;
	/**
	 * After a load, -1 means more pages may exist; otherwise it equals the last page loaded, which
	 * the pull-up handler compares with currentPage. Before the first successful load it is 1, so
	 * a pull-up then counts as complete.
	 */
	private int pageCount=1;
	
	/**
	 * Group the new task is assigned to, sent as groupId by saveTask; taken from the starting
	 * intent's groupId extra.
	 */
	private String groupId;
	
	/**
	 * Date popup, built on first use in showDateSet and reused afterwards; contentView,
	 * beginDateTxt and endDateTxt belong to it and stay null until then.
	 */
	private PopupWindow      popupJoinWindow ;
	
	private View contentView;
	
	private TextView beginDateTxt,endDateTxt;
	
	// 当前设置日期的图书，弹窗复用时随每次点击更新
	private Map<String, Object> selectedBook;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_searchtask);
		groupId=getIntent().getStringExtra("groupId");
		
		((LinearLayout)findViewById(R.id.LinearLayout_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				SearchTaskActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		
		editText = (ClearEditText) this.findViewById(R.id.search_txt);
		editText.setHintTextColor(getResources().getColor(R.color.black_bababa));
		editText.addTextChangedListener(searchTextWatcher);
		
		((LinearLayout)findViewById(R.id.LinearLayout_search)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only keywords are refused; a valid one restarts at page 1
				// with the list emptied, so results don't mix with earlier rows.
				if("".equals(editText.getText().toString().trim())){
					Toast.makeText(SearchTaskActivity.this, "搜索关键字不能为空", Toast.LENGTH_LONG).show();
				}else{
					isSearchState=true;
					dataList.clear();
					currentPage=1;
					loadDataList();
				}
			}
		});
		
		listView=(PullToRefreshListView)findViewById(R.id.searchmore_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down empties the list and reloads from page 1 with whatever keyword is
				// currently in the box.
				dataList.clear();
				listAdapter.notifyDataSetChanged();
				currentPage=1;
				loadDataList();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Trace: the first page returns 10 rows, so pageCount becomes -1 and currentPage
				// 2; a pull-up loads page 2, which returns 4 rows and sets pageCount to 2; the
				// next pull-up finds 2>=2 with pageCount not -1 and only ends the refresh.
				if(currentPage>=pageCount&&pageCount!=-1){
					listView.setIsComplete(true);
					listView.onRefreshComplete();
				}else{
					loadDataList();
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		
		// The adapter wraps dataList itself, and it is set up before the first load so
		// loadDataList's callbacks can notify it.
		listAdapter=new SearchTaskAdapter(this, dataList);
		listAdapter.setOnSetTaskistener(new SearchTaskAdapter.SetTaskListener() {
			
			@Override
			public void onSetClick(Map<String, Object> book) {
				showDateSet(book);
			}
		});
		listView.setAdapter(listAdapter);
		
		// The first load runs with whatever is in the search box, normally empty.
		loadDataList();
	}
	
	/**
	 * 加载搜索内容
	 */
	private void loadDataList() {
		// Both early returns still end the refresh animation, since this method is also called
		// from the pull gestures.
		if (!NetStateUtil.isNetworkAvailable(SearchTaskActivity.this)) {
			Toast.makeText(SearchTaskActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
			return;
		}
		
		if(!"1".equals(PreferenceUtil.getString(SearchTaskActivity.this, "user_islogin"))){
			Toast.makeText(SearchTaskActivity.this, "请您登陆后操作", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
			return;
		}
		String memberID=PreferenceUtil.getString(SearchTaskActivity.this, "user_memberid");
		// Only the keyword is URI-encoded, and it is sent untrimmed; page number and the page size
		// of 10 go as query parameters.
		String url="http://studyshop.example/app/jgroup_getStudyBooks.action?keyword="+Uri.encode(editText.getText().toString())+"&memberID="+memberID+"&pageCurrent="+currentPage+"&size="+perPage;
		
		HttpUtil.get(url, null,	new JsonHttpResponseHandler() {
			// Each request gets its own loading dialog, shown in onStart and dismissed on success
			// or failure.
			private LoadDialog loadDialog = new LoadDialog(SearchTaskActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null)loadDialog.dismiss();
				try {
					JSONDeserializer<List<Map<String,Object>>> sDeserializer=new JSONDeserializer<List<Map<String,Object>>>();
					// Rows come from the response's dataList array; a missing key or parse error
					// lands in the catch, which only ends the refresh and leaves paging state
					// unchanged.
					List<Map<String,Object>> cList=sDeserializer.deserialize(response.get("dataList").toString());
					
					dataList.addAll(cList);
					listAdapter.notifyDataSetChanged();
					
					listView.onRefreshComplete();
					// A short page means the end was reached, so pageCount is pinned to this page
					// and currentPage is not advanced; a full page of 10 sets pageCount to -1 and
					// moves to the next page.
					if(cList.size()<perPage){
						pageCount=currentPage;
						listView.setIsComplete(true);
					}else{
						listView.setIsComplete(false);
						pageCount=-1;
						currentPage++;
					}
					
				} catch (Exception e) {
					listView.onRefreshComplete();
				}

			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				if (loadDialog != null)loadDialog.dismiss();
				
				listView.onRefreshComplete();
			}
			
		});
	}
	
	private TextWatcher searchTextWatcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Acts only when the box becomes blank after a search, restoring the unfiltered list
			// from page 1.
			if("".equals(editText.getText().toString().trim())&&isSearchState){
				dataList.clear();
				currentPage=1;
				isSearchState=false;
				loadDataList();
			}
		}
	};
	
	/**
	 * Posts a task for the given book with the chosen dates to this group; unlike loadDataList, a
	 * logged-out user is sent to the login screen.
	 */
	private void saveTask(String beginDate,String endDate,Map<String, Object> book) {
		if (!NetStateUtil.isNetworkAvailable(SearchTaskActivity.this)) {
			Toast.makeText(SearchTaskActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!"1".equals(PreferenceUtil.getString(SearchTaskActivity.this, "user_islogin"))){
			SvoToast.showHint(SearchTaskActivity.this, "请您登录后查看", 5);
			Intent intent = new Intent();
			intent.setClass(SearchTaskActivity.this, UserLoginActivity.class);
			startActivity(intent);
			SearchTaskActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return;
		}
		
		String memberID=PreferenceUtil.getString(SearchTaskActivity.this, "user_memberid");
		
		RequestParams params = new RequestParams();	
		params.put("beginDate", beginDate); 
		params.put("endDate", endDate);
		params.put("memberID", memberID);
		params.put("groupId", groupId);
		// String concatenation turns the bookID value into text, so a missing key is sent as
		// "null".
		params.put("contentId",""+book.get("bookID"));
		params.put("type","book");
		
		HttpUtil.post("http://studyshop.example/app/jgroup_assignTask.action", params,	new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(SearchTaskActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null)loadDialog.dismiss();
				try {
					// Only "success" and "exist" are handled; any other err_msg leaves the popup
					// open with no message.
					if("success".equals(response.get("err_msg"))){
						SvoToast.showHint(SearchTaskActivity.this, "新建学习任务成功", 5);
						if(popupJoinWindow!=null){
							popupJoinWindow.dismiss();
						}
						// After success the popup is closed and the activity finishes, and
						// EventBus subscribers receive the study_task_save_success string.
						SearchTaskActivity.this.finish();
						SearchTaskActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
						EventBus.getDefault().post("study_task_save_success");
					}else if("exist".equals(response.get("err_msg"))){
						SvoToast.showHint(SearchTaskActivity.this, "该任务已存在", 5);
					}
				} catch (Exception e) {
					
				}

			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
				if (loadDialog != null)loadDialog.dismiss();
			}
			
		});
	}
	
	//设置日期
	private void showDateSet(final Map<String, Object> book) {
		// Kept in a field rather than captured, because the save listener is created once with the
		// popup and must act on the book from the latest click.
		selectedBook = book;
		// The popup and its listeners are built once; later calls reuse them, so dates chosen
		// earlier stay in the text views.
		if (popupJoinWindow == null) {
			contentView = LayoutInflater.from(this).inflate(R.layout.activity_group_setdate, null);
			
			((LinearLayout)contentView.findViewById(R.id.linear_begindate)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectDate("begin");
				}
			});
			((LinearLayout)contentView.findViewById(R.id.linear_enddate)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectDate("end");
				}
			});
			
			beginDateTxt=(TextView)contentView.findViewById(R.id.beginDateTxt);
			endDateTxt=(TextView)contentView.findViewById(R.id.endDateTxt);
			
			((LinearLayout)contentView.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String beginDate=beginDateTxt.getText().toString(); 
					String endDate=endDateTxt.getText().toString();
					
					// Both dates must be chosen; whether the end comes after the begin is not
					// checked here.
					if("".equals(beginDate)){
						Toast.makeText(SearchTaskActivity.this, "开始日期不能为空", Toast.LENGTH_LONG).show();
					}else if("".equals(endDate)){
						Toast.makeText(SearchTaskActivity.this, "截止日期不能为空", Toast.LENGTH_LONG).show();
					}else{
						saveTask(beginDate,endDate,selectedBook);
					}
				}
			});
			
			popupJoinWindow = new PopupWindow(contentView,
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	
			popupJoinWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					setBackgroundAlpha(1f);
				}
			});
			
			// This fixed size replaces the MATCH_PARENT and WRAP_CONTENT passed to the
			// constructor.
			popupJoinWindow.setHeight(630);
			popupJoinWindow.setWidth(800);
			popupJoinWindow.setFocusable(true);
			popupJoinWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwindow_round_bgwhite));
			popupJoinWindow.setOutsideTouchable(true);
			popupJoinWindow.setTouchable(true);
		}

		// Dims the activity while the popup is shown; the dismiss listener restores full opacity.
		setBackgroundAlpha(0.5f);
		popupJoinWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupJoinWindow.showAtLocation(contentView, Gravity.CENTER_VERTICAL, 0, 0);
	}

	/**
	 * Sets the alpha of this activity's whole window: 0.5 while the popup is open, 1 once it
	 * closes.
	 */
	public void setBackgroundAlpha(float alpha){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha; 
		getWindow().setAttributes(lp);
	}
	
	/**
	 * Opens a date picker starting at today and writes the picked date as yyyy-MM-dd into the
	 * begin or end text view, chosen by type.
	 */
	private void selectDate(final String type){
		Calendar c = Calendar.getInstance();
		final DatePickerDialog dialog;
		// Before KITKAT the dialog gets the app's own picker theme; later versions use the default
		// theme.
		if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.KITKAT){
			//当前系统为4.4之前
			dialog = new DatePickerDialog(this, R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
					
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			
		}else{
			 dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		
		 
		dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// The date is read straight from the dialog's picker when this button is pressed.
		dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface ds, int which) {
				 int year=dialog.getDatePicker().getYear();
				 // The picker's month is zero-based, hence +1; month and day are zero-padded, so
				 // month index 2 and day 7 become "03" and "07".
				 int month=dialog.getDatePicker().getMonth()+1;
				 int day=dialog.getDatePicker().getDayOfMonth();
				 String datetime=""+year+"-"+((month<10)?"0"+month:month)+"-"+((day<10)?"0"+day:day);
				 if("begin".equals(type)){
					 beginDateTxt.setText(datetime);
				 }else if("end".equals(type)){
					 endDateTxt.setText(datetime);
				 }
			}
		});
		dialog.show();
	}
}

/*
 * Shows reader comments for one book as a paged, pull-to-refresh list. currentPage is advanced
 * only in a successful response, so a failed or skipped request leaves it on the same page.
 * onCreate starts the first load, pull-down clears commentList and restarts at page 1, and pull-up
 * loads the next page until it passes pageCount. Each response appends to commentList, which
 * BookCommentListAdapter shares. Each response also tells the list through setIsComplete whether
 * the last page has been reached.
 */
package com.gardefen.shop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.base.BaseApplication;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.util.NetStateUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BookCommentsActivity extends BaseActivity{
	private List<Map<String,String>> commentList = new ArrayList<Map<String,String>>();
	private PullToRefreshListView listView;
	private BookCommentListAdapter adapter;
	private String bookId;
	private int currentPage = 1;
	private int perPage = 10;
	private int pageCount = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_book_comments);
	    Intent intent = getIntent();
	    bookId = intent.getStringExtra("bookId");
	    listView = (PullToRefreshListView)findViewById(R.id.bookall_list);
	    LinearLayout linearLayoutBack =(LinearLayout)findViewById(R.id.LinearLayout_back);
		linearLayoutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		load();
	    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
		    @Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> arg0) {
		    	commentList.clear();
		    	adapter.notifyDataSetChanged();
		    	// Reset before load so the request asks for page 1; the success handler then moves
		    	// it to 2.
		    	currentPage = 1;
		    	load();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> arg0) {
				// Example: with pageCount 3, currentPage is 4 once page 3 succeeds. The next
				// pull-up then marks the list complete and only closes the header.
				if(currentPage<=pageCount){
					load();
				}else{
					listView.setIsComplete(true);
					listView.onRefreshComplete();
				}
			}
	    });
		adapter = new BookCommentListAdapter(this, commentList);
		listView.setAdapter(adapter);
	}
	
	private void load(){
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
			// Returns without touching currentPage, so the next attempt asks for the same page.
			return;
		}
		String url = "http://www.bookstore.example/app/book_queryBookCommentList.action?bookID="+bookId+"&pageCurrent="+currentPage+"&size="+perPage;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(BookCommentsActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				// The blocking dialog appears only while the list is empty, which means the first
				// load and after a pull-down.
				if(commentList.size()==0){
					// 显示Loading框
					loadDialog.show("加载中...");
					loadDialog.setCanceledOnTouchOutside(false);
				}
			}
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					Map<String, Object> page = (Map<String, Object>) new JSONDeserializer().deserialize(response.get("pager").toString());
					// The server's "pages" count replaces pageCount on every response, so a
					// changed total takes effect on the next pull-up.
					pageCount=(Integer)page.get("pages");
					List<Map<String,String>> dataList = (List<Map<String,String>>) new JSONDeserializer().deserialize(response.get("dataList").toString());
	                Log.d("brace.info", "=============---==="+dataList.size());
					commentList.addAll(dataList);
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					// Reaching the last page flags the list complete, and any other page clears
					// the flag, for example after a pull-down restarts at page 1 of 3. Both
					// branches move currentPage past the page just loaded.
					if(currentPage==pageCount){
						listView.setIsComplete(true);
						currentPage++;
					} else {
						listView.setIsComplete(false);
						currentPage++;
					}
				} catch (Exception e) {
					// On a parse failure currentPage is not advanced, so the next load requests
					// the same page again.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				// A failed request keeps currentPage, so the next pull-up retries that page.
				listView.onRefreshComplete();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    BaseApplication.getInstance().finishActivity(this);
	}
	/**
	 * 适配器
	 */
	public class BookCommentListAdapter extends BaseAdapter {
		/**
		 * Same list object as the activity's commentList, so rows appended there show after
		 * notifyDataSetChanged.
		 */
		private List<Map<String,String>> commnetList;
		private Context context;

		public BookCommentListAdapter(Context paramContext, List<Map<String,String>> commentList) {
			this.context = paramContext;
			this.commnetList = commentList;
		}
		@Override
		public int getCount() {
			return commnetList.size();
		}
		@Override
		public Object getItem(int position) {
			return commnetList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
		    if (convertView == null) {
		        viewHolder = new ViewHolder();
		        // Views are inflated only when no recycled row is given, and their TextViews are
		        // cached in a ViewHolder tag so scrolling reuses them.
		        convertView = LayoutInflater.from(this.context).inflate(R.layout.activity_book_comment_item, null);
		        viewHolder.commentUser = (TextView) convertView.findViewById(R.id.comment_user);
		        viewHolder.commentTime = (TextView) convertView.findViewById(R.id.comment_time);
		        viewHolder.commentContent = (TextView) convertView.findViewById(R.id.comment_content);
		        convertView.setTag(viewHolder);
		    } else {
		        viewHolder = (ViewHolder) convertView.getTag();
		    }
		    Map<String,String> commentMap = commnetList.get(position);
		    viewHolder.commentTime.setText(commentMap.get("commentTime"));
		    viewHolder.commentUser.setText(commentMap.get("memberName"));
		    viewHolder.commentContent.setText(commentMap.get("commentContent"));
		    return convertView;
		}
		class ViewHolder {
		    TextView commentTime;
		    TextView commentUser;
		    TextView commentContent;
		}
		
	}
}

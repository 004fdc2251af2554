/*
 * Shows a book's table of contents as a paged, pull-to-refresh list. onCreate reads the book id
 * and loads the first page, and currentPage then points at the next page to request: each call
 * site bumps it right after calling load. Pull-down clears the rows and starts again from page 1,
 * while pull-up fetches the next page until it passes pageCount, taken from each response's pager.
 * Responses are appended to cataList, which CatalogListAdapter shares and renders as HTML titles.
 */
package com.gardefen.shop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import org.geometerplus.zlibrary.ui.android.library.UncaughtExceptionHandler;
import org.json.JSONObject;

public class BookCatalogListActivity extends BaseActivity{
	private List<Map<String,String>> cataList = new ArrayList<Map<String,String>>();
	private PullToRefreshListView listView;
	private CatalogListAdapter adapter;
	private String bookID;
	/**
	 * Next page number to request. It starts at 1 and is advanced by the callers of load, not by
	 * the response.
	 */
	private int currentPage = 1;
	private int perPage = 20;
	/**
	 * Total pages from the last response's "pages" field. It starts at 1, so pull-up stops after
	 * the first page until a response reports more.
	 */
	private int pageCount = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_bookcataloglist);
	    Intent intent = getIntent();
	    bookID = intent.getStringExtra("bookID");
	    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
	    listView = (PullToRefreshListView)findViewById(R.id.book_cataloguelist);
	    LinearLayout linearLayoutBack =(LinearLayout)findViewById(R.id.LinearLayout_back);
		linearLayoutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
	    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
		    @Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> arg0) {
		    	// Clearing and notifying first empties the list on screen, and the empty list also
		    	// makes load's onStart show the loading dialog.
		    	cataList.clear();
		    	adapter.notifyDataSetChanged();
		    	currentPage = 1;
		    	load(perPage,currentPage);
		    	currentPage++;
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> arg0) {
				// Example: with pageCount 3, pages 2 and 3 load, then currentPage is 4 and a pull
				// only closes the refresh header.
				if(currentPage<=pageCount){
					load(perPage,currentPage);
			    	currentPage++;
				}else{
					listView.onRefreshComplete();
				}
			}
	    	
	    });
		adapter = new CatalogListAdapter(this, cataList);
		listView.setAdapter(adapter);
		load(perPage,currentPage);
		currentPage++;
	}
	
	private void load(int perPage,int currentPage){
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
			// The currentPage parameter shadows the field, so this undoes the increment the caller
			// makes on the field right after load returns. For example, 2 becomes 1 here and 2
			// again at the call site, so the same page is requested next time.
			this.currentPage--;
			return;
		}
		String url = "http://www.bookstore.example/app/book_getBookCataList.action?product_id="+bookID+"&pageCurrent="+currentPage+"&size="+perPage;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(BookCatalogListActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				// Only an empty list gets the blocking dialog, which means the first load and a
				// pull-down. Paging on shows just the pull-to-refresh header.
				if(cataList.size()==0){
					// 显示Loading框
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
					// Both pager and dataList are parsed with flexjson into plain maps and lists.
					// A missing key or wrong type falls into the empty catch, which leaves the
					// rows unchanged while the header is still closed below.
					Map<String, Object> page = (Map<String, Object>) new JSONDeserializer().deserialize(response.get("pager").toString());
					pageCount=(Integer)page.get("pages");
					List<Map<String,String>> dataList = (List<Map<String,String>>) new JSONDeserializer().deserialize(response.get("dataList").toString());
					cataList.addAll(dataList);
				} catch (Exception e) {
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				listView.onRefreshComplete();
			}
		});
	}
	/**
	 * 适配器
	 */
	public class CatalogListAdapter extends BaseAdapter {
		private List<Map<String,String>> catalogueList;
		private Context context;

		public CatalogListAdapter(Context paramContext, List<Map<String,String>> catalogueList) {
			this.context = paramContext;
			this.catalogueList = catalogueList;
		}
		@Override
		public int getCount() {
			return catalogueList.size();
		}
		@Override
		public Object getItem(int position) {
			return catalogueList.get(position);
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
		        convertView = LayoutInflater.from(this.context).inflate(R.layout.activity_bookcataloglist_item, null);
		        viewHolder.title = (TextView) convertView.findViewById(R.id.item_title);
		        convertView.setTag(viewHolder);
		    } else {
		        viewHolder = (ViewHolder) convertView.getTag();
		    }
		    Map<String,String> cataMap = catalogueList.get(position);
		    if(cataMap.get("catalogueTitle")!=null){
		    	// Spaces become &nbsp; before HTML parsing, because HTML collapses runs of spaces;
		    	// this keeps spacing in titles.
		    	viewHolder.title.setText(Html.fromHtml(cataMap.get("catalogueTitle").replaceAll(" ", "&nbsp;")));
		    }else{
		    	// Clears text left over from a recycled row when the title is absent.
		    	viewHolder.title.setText("");
		    }
		    return convertView;
		}
		class ViewHolder {
		    TextView title;
		}
		
	}
}

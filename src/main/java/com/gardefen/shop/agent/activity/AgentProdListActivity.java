/*
 * Shows a paged, pull-to-refresh list of partner products for the logged-in member, fetched as
 * JSON from the shop server ten items per request. onCreate wires the back button, the pull
 * handlers and item clicks, then loads the first page. loadDataList appends each page to dataList,
 * which the adapter displays. currentPage and pageCount track paging, pull-down restarts from page
 * 1, and tapping a row opens the product view with that row's prodId.
 */
package com.gardefen.shop.agent.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.agent.adapter.AgentProdListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 合作伙伴商品列表页面
 */
public class AgentProdListActivity extends BaseActivity {

	/**
	 * The adapter holds this same list, so every append or clear must be followed by
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>>dataList= new ArrayList<Map<String,Object>>();
	/**
	 * Page number sent with the next request; it advances only after a full page arrives.
	 */
	private int currentPage=1;
	private int perPage=10;
	/**
	 * Holds -1 while more pages may exist, otherwise the last loaded page. Example: pages of 10,
	 * 10 and 4 items leave currentPage 3 and pageCount 3, so a further pull-up only marks the list
	 * complete.
	 */
	private int pageCount=1;
	
	private PullToRefreshListView listView;
	private AgentProdListAdapter listAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent_prodlist);
		
		//返回按钮，结束当前Activity
		LinearLayout back=(LinearLayout)findViewById(R.id.LinearLayout_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AgentProdListActivity.this.finish();
				AgentProdListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		//刷新和加载更多
		listView=(PullToRefreshListView)findViewById(R.id.agent_prodlist);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				//清空数据
				dataList.clear();
				listAdapter.notifyDataSetChanged();
				// The list was cleared first so the reloaded first page is not appended after the
				// old rows.
				currentPage=1;
				loadDataList();
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A further page is requested only while pageCount is -1 or below the known last
				// page; otherwise the footer spinner stops and the list is marked complete.
				if(currentPage<pageCount || pageCount==-1){
					loadDataList();
				}else{
					listView.setIsComplete(true);
					listView.onRefreshComplete();
				}
			}
        	
        });
        
        //列表项点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String,Object> map=dataList.get(position);
				Intent intent=new Intent();
				//传递商品ID
				intent.putExtra("prodId",  (String) map.get("prodId"));
				intent.setClass(AgentProdListActivity.this, AgentProdViewActivity.class);
				AgentProdListActivity.this.startActivity(intent);
				AgentProdListActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
        	
        });
		// The listeners above dereference listAdapter only when they fire, which happens after
		// this assignment.
		listAdapter=new AgentProdListAdapter(this, dataList);
		listView.setAdapter(listAdapter);
		
		//加载商品列表
		loadDataList();
	}

	private void loadDataList(){
		// With no network the request is skipped, and onRefreshComplete still ends any pull
		// gesture in progress.
		if(!NetStateUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			listView.onRefreshComplete();
		}else{
			String jsonPath="http://www.shop.example/app/jagent_getAgentProdList.action?memberID="+PreferenceUtil.getString(this, "user_memberid")+"&pageCurrent="+currentPage+"&size="+perPage;
			HttpUtil.get(jsonPath, null, new JsonHttpResponseHandler(){
				// Each request gets its own dialog, shown in onStart and dismissed on success or
				// failure.
				private LoadDialog loadDialog = new LoadDialog(AgentProdListActivity.this);
				@Override  
				public void onStart(){  
					super.onStart();
			        loadDialog.show("加载中...");
			        loadDialog.setCanceledOnTouchOutside(false);      
				}
		
				@Override
				public void onSuccess(JSONObject json) {
					super.onSuccess(json);
					//加载完数据
					if (loadDialog != null) {  
			            loadDialog.dismiss();  
			        }
					try{
						// The reply must carry a "dataList" JSON array of objects; a missing field
						// or a parse error lands in the catch below.
						List<Map<String,Object>> list = new JSONDeserializer<List<Map<String,Object>>>().deserialize(json.get("dataList").toString());
						dataList.addAll(list);
						listAdapter.notifyDataSetChanged();
						listView.onRefreshComplete();
						//判断是否还有数据可以加载
						if(list.size()<perPage){
							pageCount=currentPage;
							listView.setIsComplete(true);
						}else{
							listView.setIsComplete(false);
							currentPage++;
							pageCount=-1;
						}
					}catch(Exception e){
						listView.onRefreshComplete();
						Toast.makeText(AgentProdListActivity.this, "加载失败", Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					if (loadDialog != null) {  
			            loadDialog.dismiss();  
			        }
					// Paging state is left unchanged, so the next pull retries the same page.
					listView.onRefreshComplete();
				}
			});
		}		
	}
}

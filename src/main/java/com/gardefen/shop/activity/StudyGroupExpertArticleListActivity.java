/*
 * Shows one author's articles as a paged pull-to-refresh list and opens ArticleReadActivity when
 * an article is tapped. loadDataList asks for page currentPage of perPage items, appends the
 * results to dataList, which the adapter displays, and then updates the paging state. Pull-down
 * empties the list and starts again from page one. Pull-up loads the next page until a short page
 * marks the end.
 */
package com.gardefen.shop.activity;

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
import com.gardefen.shop.adapter.StudyGroupArticleListAdapter;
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

public class StudyGroupExpertArticleListActivity extends BaseActivity {

	private PullToRefreshListView listView;
	private StudyGroupArticleListAdapter listAdapter;
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

	/**
	 * Read from the launching Intent and sent as a query parameter on every request.
	 */
	private String authorID;
	private int currentPage = 1;
	private int perPage = 10;
	/**
	 * Set to -1 while more pages may exist, or to the last page number once a page comes back with
	 * fewer than perPage items.
	 */
	private int pageCount = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_studygroup_expert_articlelist);

		authorID = getIntent().getStringExtra("authorID");

		LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});

		listView = (PullToRefreshListView) findViewById(R.id.searchmore_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Clears the shown items and resets to page one before reloading, so the refreshed
				// pages are not appended after the old ones.
				dataList.clear();
				listAdapter.notifyDataSetChanged();
				currentPage = 1;
				loadDataList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Example: page 1 returns 10 items, so currentPage becomes 2 and pageCount -1;
				// page 2 returns 4, so pageCount becomes 2, and the next pull-up sees 2 >= 2 and
				// stops without a request.
				if (currentPage >= pageCount && pageCount != -1) {
					listView.setIsComplete(true);
					listView.onRefreshComplete();
					return;
				}
				loadDataList();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String,Object> item = dataList.get(position);
				// The row's articleID is passed on as the "id" extra.
				openTo((String) item.get("articleID"));
			}
		});

		listAdapter = new StudyGroupArticleListAdapter(this, dataList);
		listView.setAdapter(listAdapter);

		loadDataList();
	}

	private void loadDataList() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			// Ends the refresh animation even though no request is sent.
			listView.onRefreshComplete();
			return;
		}
		String memberId = PreferenceUtil.getString(this, "user_memberid");
		HttpUtil.get("http://www.bookshop.example/app/jstudygroup_queryArticleList.action?authorID=" + authorID
				+ "&memberID=" + memberId + "&pageCurrent=" + currentPage
				+ "&size=" + perPage, null, new JsonHttpResponseHandler() {

			private LoadDialog loadDialog = new LoadDialog(
					StudyGroupExpertArticleListActivity.this);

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
					JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<List<Map<String, Object>>>();
					// The "dataList" field is deserialized by flexjson into a list of maps, one
					// per article; a missing field or a bad payload falls into the catch.
					List<Map<String, Object>> infoList = deserializer
							.deserialize(result.get("dataList").toString());

					dataList.addAll(infoList);
					listAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();

					// A page shorter than perPage is taken as the last one; a full page advances
					// currentPage so the next pull-up fetches the following page.
					if (infoList.size() < perPage) {
						pageCount = currentPage;
						listView.setIsComplete(true);
					} else {
						listView.setIsComplete(false);
						pageCount = -1;
						currentPage++;
					}
				} catch (Exception e) {
					listView.onRefreshComplete();
					Toast.makeText(StudyGroupExpertArticleListActivity.this,
							"加载失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				listView.onRefreshComplete();
			}
		});
	}
	
	private void openTo(String id) {
		Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.setClass(StudyGroupExpertArticleListActivity.this,
				ArticleReadActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
				R.anim.umeng_fb_slide_out_from_left);
	}
}

/*
 * Shows the answers for one question subject in a pull-to-refresh list, loaded page by page from
 * the server, and lets a logged-in member add to an answer's approveNum. currentPage, pageCount
 * and perPage drive paging together: pulling down clears the list and starts again at page 1,
 * pulling up fetches the next page until a short page marks the end. The inner adapter reads the
 * same aList the activity fills. Each row's vote area calls addqazan, which on success raises that
 * row's count locally through resetQaList instead of reloading.
 */
package com.gardefen.shop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CircleImageView;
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

public class AnswerListActivity extends BaseActivity{

	private PullToRefreshListView listView;
	/**
	 * Rows kept as raw maps from the server reply; shared by reference with the adapter, so
	 * changing entries then calling notifyDataSetChanged updates the view.
	 */
	private List<Map<String, Object>> aList = new ArrayList<Map<String,Object>>();
	private QaListViewAdapter adapter;
	/**
	 * Next page to request, starting at 1; it advances only after a full page arrives.
	 */
	private int currentPage=1;
	/**
	 * -1 while more pages may exist; once a page shorter than perPage arrives it holds that page's
	 * number and pull-up stops loading.
	 */
	private int pageCount=-1;
	private int perPage=20;
	private String subjectID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answer_list);

		Intent intent = getIntent();
		subjectID = intent.getStringExtra("subjectID");

		listView = (PullToRefreshListView) findViewById(R.id.answer_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing and notifying before the request removes old rows at once; paging state
				// returns to the values the fields start with.
				aList.clear();
				adapter.notifyDataSetChanged();
				currentPage=1;
				pageCount=-1;
				loadAnswerList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example with perPage 20: page 1 returns 20 rows, currentPage becomes 2 and
				// pageCount stays -1, so a pull-up loads page 2; if that returns 7 rows pageCount
				// becomes 2 and later pull-ups only end the refresh.
				if(pageCount==-1)
				{
					loadAnswerList();
				}else{
					listView.setIsComplete(true);
					listView.onRefreshComplete();
				}
			}
		});

		LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnswerListActivity.this.finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,R.anim.umeng_fb_slide_out_from_right);
			}
		});

		adapter=new QaListViewAdapter(this, aList);
		listView.setAdapter(adapter);
		loadAnswerList();
	}

	//加载答案列表
	private void loadAnswerList()
	{
		if(!NetStateUtil.isNetworkAvailable(this))
		{
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			// Ends the pull gesture even though no request is made, so the refresh indicator does
			// not stay on screen.
			listView.onRefreshComplete();
			return;
		}

		// Asks for page currentPage with perPage rows, e.g. pageCurrent=2&size=20.
		String url = "http://www.shop.example/app/jqa_getAnswerList.action?subjectID="+subjectID+"&pageCurrent="+currentPage+"&size="+perPage;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){

			private LoadDialog loadDialog=new LoadDialog(AnswerListActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				if(loadDialog!=null)
				{
					loadDialog.dismiss();
				}
				try
				{
					if("success".equals(jsonObject.get("err_msg")))
					{
						JSONDeserializer<List<Map<String, Object>>> jsonDeserializer=new JSONDeserializer<List<Map<String, Object>>>();
						List<Map<String, Object>> tempList = jsonDeserializer.deserialize(jsonObject.get("dataList").toString());

						// Appends rather than replaces, since a fresh start has already been
						// cleared by the pull-down handler.
						aList.addAll(tempList);
						adapter.notifyDataSetChanged();
						listView.onRefreshComplete();

						//返回条数少于perPage时，标记加载完毕并记录当前页
						if(tempList.size()<perPage){
							listView.setIsComplete(true);
							pageCount=currentPage;
						}
						else
						{
							// A full page may still be the last one; the next pull-up then gets a
							// short or empty page and ends paging there.
							listView.setIsComplete(false);
							currentPage=currentPage+1;
						}

					}

				}catch(Exception ex)
				{
					// Reached when dataList is missing or fails to parse; paging state is
					// unchanged, so the same page is requested again next time.
					listView.onRefreshComplete();
					Toast.makeText(AnswerListActivity.this, "加载失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(loadDialog!=null)
				{
					loadDialog.dismiss();
				}
				listView.onRefreshComplete();
			}

		});

	}

	public void	addqazan(final String id)
	{
		if(!NetStateUtil.isNetworkAvailable(this))
		{
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// Checked after connectivity; when not logged in, checkLogin has already opened the login
		// screen.
		if(!checkLogin())
		{
			return;
		}
		
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		String url="http://www.shop.example/app/jqa_addzan.action?memberID="+memberID+"&id="+id;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){

			private LoadDialog loadDialog=new LoadDialog(AnswerListActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				if(loadDialog!=null)
				{
					loadDialog.dismiss();
				}
				try
				{
					// A missing exist key throws and shows the failure toast; any value other than
					// "1" counts as a new vote.
					if("1".equals(jsonObject.get("exist"))){
						Toast.makeText(AnswerListActivity.this, "您已点过", Toast.LENGTH_LONG).show();
					}else{
						// The count is raised locally rather than by reloading, so the pages
						// already loaded stay as they are.
						resetQaList(id);
						Toast.makeText(AnswerListActivity.this, "点赞成功", Toast.LENGTH_LONG).show();
					}
				}catch(Exception ex)
				{
					Toast.makeText(AnswerListActivity.this, "点赞失败", Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(loadDialog!=null)
				{
					loadDialog.dismiss();
				}
			}	
		});
	}

	private void resetQaList(String id){
		List<Map<String, Object>> viewList = new ArrayList<Map<String, Object>>();

		for (Map<String, Object> map : aList) {
			// Ids are compared as text: the row tag holds the raw id and addqazan receives it
			// turned into a string, so a numeric 12 and "12" match.
			if(id.equals(map.get("id").toString())){
				// The value goes through text and Integer.valueOf so it works whether the reply
				// held a number or a string, e.g. 4 becomes 5.
				map.put("approveNum",Integer.valueOf(map.get("approveNum")+"")+1);
			}
			viewList.add(map);
		}
		// The same map objects are put back, so clearing first does not lose the edited entry.
		aList.clear();
		aList.addAll(viewList);
		adapter.notifyDataSetChanged();
	}

	private boolean checkLogin(){
		String islogin = PreferenceUtil.getString(AnswerListActivity.this, "user_islogin");
		// Only the stored value "1" counts as logged in; otherwise the user is sent to the login
		// screen and the caller stops.
		if("1".equals(islogin))
		{
			return true;
		}
		else
		{
			SvoToast.showHint(this,"请您登录后操作", 5);

			Intent intent=new Intent();
			intent.setClass(this,UserLoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
	}
	
	class QaListViewAdapter extends BaseAdapter{
		
		private Context mContext;
		/**
		 * The empty list is replaced in the constructor by the activity's list, so both refer to
		 * one list.
		 */
		private List<Map<String, Object>> mList=new ArrayList<Map<String,Object>>();
		
		public QaListViewAdapter(Context context,List<Map<String, Object>> list) {
			mContext=context;
			mList=list;
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Map<String, Object> getItem(int position) {
			return mList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GViewHolder holder;
			
			if(convertView==null)
			{
				// Inflated against the parent but not attached, since ListView adds the row
				// itself.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.qa_subitem, parent ,false);
				holder=new GViewHolder(convertView);
			}else{
				// A recycled row carries its holder as tag, set by the GViewHolder constructor.
				holder=(GViewHolder)convertView.getTag();
			}

			Map<String, Object> map=getItem(position);
			// imgPath is a path on the shop host, so the site address is put in front of it.
			PicUtil.displayImage(mContext, "http://www.shop.example"+map.get("imgPath"),holder.phoneImg);
			holder.answerTxt.setText((String)map.get("content"));
			holder.memberNameTxt.setText((String)map.get("memberName"));
			holder.approveNumTxt.setText(""+map.get("approveNum"));
			// The id is kept on the view, so the click listener reads the id of the row currently
			// bound rather than the one the view was first created for.
			holder.zan_linear.setTag(map.get("id"));
			
			//点赞
			holder.zan_linear.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					
					String id = ""+view.getTag();
					addqazan(id);
				}
			});
			
			return convertView;
		}
		
		
		class GViewHolder
		{
			CircleImageView phoneImg;
			TextView answerTxt;
			TextView memberNameTxt;
			TextView approveNumTxt;
			LinearLayout zan_linear;
			
			public GViewHolder(View view)
			{
				answerTxt = (TextView)view.findViewById(R.id.answer);
				memberNameTxt = (TextView)view.findViewById(R.id.memberName);
				approveNumTxt = (TextView)view.findViewById(R.id.approveNum);
				zan_linear = (LinearLayout)view.findViewById(R.id.zan_linear);
				phoneImg = (CircleImageView)view.findViewById(R.id.phoneImg);
				
				// Stores itself as the view's tag, which getView reads back when the row is
				// recycled.
				view.setTag(this);
			}
		}
		
	}

}

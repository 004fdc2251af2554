/*
 * Shows the signed-in member's study groups in a grid and opens GroupEditActivity for the tapped
 * group. loadMyGroupList fetches the list when the view is created, and again whenever EventBus
 * delivers the study_group_save_success string. The adapter and the click handler share groupList,
 * which each successful response replaces in place.
 */
package com.gardefen.shop.studygroup.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.studygroup.adapter.MyGroupListAdapter;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class StudyGroupFragment extends Fragment {
	private View view;
	/**
	 * Host activity saved in onAttach; used as the context for the network check, the loading
	 * dialog and navigation.
	 */
	private Activity activity;
	private ExtendGridView myGroupGridview;
	private MyGroupListAdapter adapter;
	
	/**
	 * Shared with the adapter and the click handler, so positions in the grid index straight into
	 * it; it is refilled in place to keep that shared reference.
	 */
	private List<Map<String,Object>> groupList=new ArrayList<Map<String,Object>>();
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity=activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(
				R.layout.tab_studycenter_group_fragment, container,
				false);
		
		
		// Registered here and unregistered in onDestroyView, so each created view is paired with
		// exactly one registration.
		EventBus.getDefault().register(this);
		
		myGroupGridview=(ExtendGridView)view.findViewById(R.id.myGroupsGridView);
		
		myGroupGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String,Object> map=groupList.get(position);
				Intent intent = new Intent();      
                // The id is made into a string by concatenation before being passed as the groupId
                // extra.
                intent.putExtra("groupId", ""+map.get("groupId"));
                intent.setClass(activity, GroupEditActivity.class);		                   
                startActivity(intent);              
                activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);     
			}
		});
		
		adapter=new MyGroupListAdapter(getActivity(), groupList);
		myGroupGridview.setAdapter(adapter);
		
		
		loadMyGroupList();
		
		return view;
	}
	
	private void loadMyGroupList() {
		if (!NetStateUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String memberID=PreferenceUtil.getString(getActivity(), "user_memberid");
		// Without a stored member id the load is skipped silently, and the grid keeps what it
		// showed.
		if(memberID==null||"".equals(memberID)){
			return;
		}
		
		HttpUtil.get("http://studyshop.example/app/jgroup_getMyGroupList.action?memberID="+memberID, null,new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(activity);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				if (loadDialog != null)loadDialog.dismiss();
				super.onSuccess(response);
				try {
					// The list is replaced only when err_msg is success; other responses or parse
					// errors leave the old groups on screen.
					if("success".equals(response.get("err_msg"))){
						JSONDeserializer<List<Map<String,Object>>> sDeserializer=new JSONDeserializer<List<Map<String,Object>>>();
						List<Map<String,Object>> cList=sDeserializer.deserialize(response.get("dataList").toString());
						
						groupList.clear();
						groupList.addAll(cList);
						adapter.notifyDataSetChanged();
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
	
	@Subscribe
	public void onEventMainThread(String message){
		 // Only this message triggers a reload; other strings posted on EventBus, such as the
		 // task-save message, are ignored here.
		 if("study_group_save_success".equals(message)){
			 loadMyGroupList();
		 }
	}
	
	
	 @Override
	 public void onDestroyView() {
		 super.onDestroyView();
		 EventBus.getDefault().unregister(this);
	 }
	 
}

/*
 * Lists the member's saved addresses and keeps them in step with the server. onCreate registers
 * with EventBus, builds the adapter over the shared addressList and runs loadAddressList. The add
 * row opens AddressAddActivity with optype "add", and the "address_reload" message that screen
 * posts triggers another load here. delete removes one address on the server, reloads, and posts
 * "address_delete" when the removed id equals the addressid extra. The bus registration made in
 * onCreate is undone in onDestroy.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.AddressListAdapter;
import com.gardefen.shop.common.AddressVo;
import com.gardefen.shop.common.BaseActivity;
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

public class AddressListActivity extends BaseActivity{

	private ListView listView;
	/**
	 * Shared with the adapter; loads replace its contents in place and then notify, so the adapter
	 * keeps the same list object.
	 */
	private List<AddressVo> addressList=new ArrayList<AddressVo>();
	private AddressListAdapter adapter;
	/**
	 * Id passed by the opener, or null when the extra is absent; used only in delete to decide
	 * whether "address_delete" is posted.
	 */
	private String addressid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addresslist);
		// Registered before the first load so a reload message posted while this screen exists is
		// received.
		EventBus.getDefault().register(this);
		
		Intent intent=getIntent();
		addressid=intent.getStringExtra("addressid");
		listView=(ListView)findViewById(R.id.listview_address);
		
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddressListActivity.this.finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,R.anim.umeng_fb_slide_out_from_right);
			}
		});
		LinearLayout addressLayout = (LinearLayout) findViewById(R.id.linearLayout_add);
		addressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("optype", "add");
				intent.setClass(AddressListActivity.this,AddressAddActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
			}
		});
		
		adapter=new AddressListAdapter(this, addressList);
		listView.setAdapter(adapter);

		loadAddressList();
		
	}
	
	@Subscribe
	public void onEventMainThread(String optype) {
		if("address_reload".equals(optype)){
			loadAddressList();
		}
	}
	
	//加载地址列表
	private void loadAddressList()
	{
		if(!NetStateUtil.isNetworkAvailable(this))
		{
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		String url="http://www.shop.example/app/user_getAddressList.action?memberID="+memberID;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){
			
			private LoadDialog loadDialog=new LoadDialog(AddressListActivity.this);
			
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
						JSONDeserializer<List<Map<String,String>>> jsonDeserializer=new JSONDeserializer<List<Map<String,String>>>();
						List<Map<String,String>> aList = jsonDeserializer.deserialize(jsonObject.get("dataList").toString());
						
						// Cleared only after the reply parsed as success, so a failed load leaves
						// the old entries on screen.
						addressList.clear();
						// Each map is copied field by field into an AddressVo; a key missing from
						// a row leaves that field null.
						for (Map<String, String> map : aList) {
							AddressVo addressVo=new AddressVo();
							addressVo.setId(map.get("id"));
							addressVo.setLinkName(map.get("linkPerson"));
							addressVo.setLinkPhone(map.get("linkPhone"));
							addressVo.setArea(map.get("area"));
							addressVo.setAddress(map.get("address"));
							addressVo.setIsDefault(map.get("isDefault"));
							addressList.add(addressVo);
						}	
						adapter.notifyDataSetChanged();
					}
					
				}catch(Exception ex)
				{
					Toast.makeText(AddressListActivity.this, "加载失败", Toast.LENGTH_LONG).show();
					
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
	
	//删除地址
	public void delete(final String id)
	{
		if(!NetStateUtil.isNetworkAvailable(this))
		{
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		String url="http://www.shop.example/app/user_deleteAddress.action?id="+id+"&memberID="+memberID;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){
			
			private LoadDialog loadDialog=new LoadDialog(AddressListActivity.this);
			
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
						// id is the receiver, so a null addressid simply gives false and no delete
						// event is sent.
						if(id.equals(addressid)){
							EventBus.getDefault().post("address_delete");
						}
						// The list is reloaded from the server instead of removing the row
						// locally.
						loadAddressList();
					}
					
				}catch(Exception ex)
				{
					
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here pairs with the register call in onCreate, so a finished screen no
		// longer receives bus messages.
		EventBus.getDefault().unregister(this);
	}
	
}

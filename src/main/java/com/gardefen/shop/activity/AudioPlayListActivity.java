/*
 * Shows a list handed in by the caller and reports which row the user picks. onCreate reads a
 * SerializableMap from the "param" extra and takes its "videoList" entry as the rows for
 * AudioPlayListAdapter. It also wires a back button that closes the screen with a slide animation.
 * Tapping a row posts a map holding the row index under "position" to the default EventBus and
 * then closes the screen, so the choice travels through the event bus rather than an activity
 * result.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardefen.platform.base.BaseApplication;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.AudioPlayListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.util.SerializableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AudioPlayListActivity extends BaseActivity{
	private AudioPlayListAdapter adapter;
	private ListView listView;
	/**
	 * Replaced in onCreate by the caller's list, which the adapter then uses as its rows.
	 */
	private List<Map<String, Object>> playList = new ArrayList<Map<String, Object>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_audio_playlist);
	    BaseApplication.getInstance().addActivity(this);
	    LinearLayout linearLayoutBack =(LinearLayout)findViewById(R.id.LinearLayout_back);
		linearLayoutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		Intent intent = getIntent();
		// The intent must carry extras with a "param" entry; without them this line or the next
		// throws.
		SerializableMap myMap=(SerializableMap)intent.getExtras().get("param"); 
		Map<String, Object> map = myMap.getMap();
		playList = (List<Map<String, Object>>) map.get("videoList");
		listView = (ListView) findViewById(R.id.playList);
		// 监听列表 item 事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("position", position);
				EventBus.getDefault().post(map);
				finish();
			}
		});
		adapter = new AudioPlayListAdapter(this, playList);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy(); 
	    BaseApplication.getInstance().finishActivity(this);
	}
}

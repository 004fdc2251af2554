/*
 * Offers a fixed list of time values and reports the one the user picks. initTimeList fills
 * timeList before the adapter is built, so the rows exist when the list first draws. A tap posts a
 * map carrying the chosen string under "time" to the default EventBus and closes the screen. The
 * back button closes it with a slide animation instead and posts nothing.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardefen.reader.R;
import com.gardefen.shop.adapter.AudioPlayTimeAdapter;
import com.gardefen.shop.common.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AudioPlayTimeActivity extends BaseActivity{
	private AudioPlayTimeAdapter adapter;
	private ListView listView;
	private List<String> timeList = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_audio_playtime);
	    initTimeList();
	    LinearLayout linearLayoutBack =(LinearLayout)findViewById(R.id.LinearLayout_back);
		linearLayoutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		Intent intent = getIntent();
		String time = intent.getStringExtra("time");
		listView = (ListView) findViewById(R.id.timeList);
		// 监听列表 item 事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				String time = timeList.get(position);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("time", time);
				EventBus.getDefault().post(map);
				finish();
			}
		});
		adapter = new AudioPlayTimeAdapter(this, timeList);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Appends eight values in display order, and a tap returns the string at that index unchanged,
	 * so the order here is the order the user sees. It is called once from onCreate; a second call
	 * would append duplicates.
	 */
	public void initTimeList(){
		timeList.add("10");
		timeList.add("20");
		timeList.add("30");
		timeList.add("60");
		timeList.add("90");
		timeList.add("120");
		timeList.add("1");
		timeList.add("0");
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy(); 
	}
}

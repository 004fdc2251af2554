/*
 * Lists the tracking events of one order. onCreate reads orderId from the launching intent,
 * attaches TrackListViewAdapter to the list over the shared aList, and calls loadTrackList. On a
 * response whose err_msg is "success", trackInfo is converted by toMapList, appended to aList and
 * the adapter is notified, so the adapter reads the same list that the callback fills. Each row
 * shows an event's context and time fields.
 */
package com.gardefen.shop.activity;

import android.content.Context;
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

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.util.NetStateUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderTrackActivity extends BaseActivity {

	private ListView listView;
	/**
	 * The adapter holds this same instance, so it must be changed in place, never reassigned, for
	 * notifyDataSetChanged to show the new rows.
	 */
	private List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
	private TrackListViewAdapter adapter;
	private String orderId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ordertrack_list);

		// Null if the extra is absent; concatenation then puts the text "null" into the query.
		orderId = getIntent().getStringExtra("orderId");
		
		listView = (ListView) findViewById(R.id.track_list);

		LinearLayout linearLayout_back = (LinearLayout) this
				.findViewById(R.id.LinearLayout_back);
		linearLayout_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderTrackActivity.this.finish();
				OrderTrackActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});

		// The adapter is attached to the empty list before the request, so the screen shows an
		// empty list until data arrives.
		adapter = new TrackListViewAdapter(this, aList);
		listView.setAdapter(adapter);
		
		loadTrackList();
	}
	
	private void loadTrackList() {
		boolean isAvailable = NetStateUtil.isNetworkAvailable(OrderTrackActivity.this);
		if (!isAvailable) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		String url = "http://www.study-books.example/app/order_getTrackInfo.action?order_id="
			+ orderId;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {

			// One dialog per request, shared by onStart and both callbacks; outside taps can't
			// close it.
			private LoadDialog loadDialog = new LoadDialog(OrderTrackActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					// Any other err_msg leaves the list empty without a message; only parse errors
					// show the toast.
					if ("success".equals(response.get("err_msg"))) {
						List<Map<String, Object>> trackInfo = toMapList(new JSONArray(
								response.get("trackInfo").toString()));
						// Appended rather than replaced; loadTrackList runs once per creation, so
						// aList starts empty.
						aList.addAll(trackInfo);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					// Logs the stack trace before the toast, so the cause of the parse failure can
					// be found.
					Log.e("OrderTrackActivity", "track info parse error", e);
					Toast.makeText(OrderTrackActivity.this, "加载失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				super.onFailure(e, s);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Same conversion as in the rules screen: each element becomes a HashMap with JSONObject.NULL
	 * mapped to null, and a non-object element throws JSONException.
	 */
	private static List<Map<String, Object>> toMapList(JSONArray array) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = obj.get(key);
				map.put(key, value == JSONObject.NULL ? null : value);
			}
			list.add(map);
		}
		return list;
	}

	class TrackListViewAdapter extends BaseAdapter {
		private Context mContext;
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();

		public TrackListViewAdapter(Context context,
				List<Map<String, Object>> list) {
			this.mContext = context;
			this.mList = list;
		}

		public int getCount() {
			return this.mList.size();
		}

		public Map<String, Object> getItem(int position) {
			return this.mList.get(position);
		}

		public long getItemId(int position) {
			// The position serves as the row id, since the items carry no id of their own.
			return position;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			GViewHolder holder;
			// A row and its holder are built only when no recycled view is passed in; the holder
			// stores itself as the view's tag, so recycled rows get it back through getTag.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.activity_ordertrack_item, parent,
						false);
				holder = new GViewHolder(convertView);
			} else {
				holder = (GViewHolder) convertView.getTag();
			}
			Map<String, Object> item = getItem(position);
			// The casts need string values; a value of another type throws ClassCastException
			// here, inside getView.
			holder.contentTxt.setText((String) item.get("context"));
			holder.timeTxt.setText((String) item.get("time"));
			return convertView;
		}

		class GViewHolder {
			TextView timeTxt;
			TextView contentTxt;

			public GViewHolder(View view) {
				this.timeTxt = (TextView) view
						.findViewById(R.id.event_time);
				this.contentTxt = ((TextView) view
						.findViewById(R.id.event_content));
				view.setTag(this);
			}
		}
	}

}

/*
 * Shows the study reward rules. onCreate wires the back and navigation buttons and calls load,
 * which fetches the rules for the stored member id. The response's ruleList array is turned into
 * maps by toMapList, and initView builds one table row per rule, then fills the remark text, the
 * ad image and the total money from the same response. Rules of type "1" become two-cell time and
 * money rows, rules of type "2" become one purple cell spanning two columns, and rules of any
 * other type add an empty row.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStudyRuleActivity extends BaseActivity {

	/**
	 * Bound in onCreate before load is called, so it is ready when initView writes the total from
	 * the asynchronous response.
	 */
	private TextView totalMoneyTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mystudy_rule);

		LinearLayout linearLayout_back = (LinearLayout) this
				.findViewById(R.id.LinearLayout_back);
		linearLayout_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyStudyRuleActivity.this.finish();
				// Slide pair applied right after finish, in reverse of the forward transitions
				// this screen uses.
				MyStudyRuleActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});

		Button viewMoneyBtn = (Button) this.findViewById(R.id.viewMoneyBtn);
		viewMoneyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyStudyRuleActivity.this,
						BookMoneyChargeActivity.class);
				MyStudyRuleActivity.this.startActivity(intent);
				// Forward slide pair, the mirror of the back button's animation.
				MyStudyRuleActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});

		Button useMoneyBtn = (Button) this.findViewById(R.id.useMoneyBtn);
		useMoneyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyStudyRuleActivity.this, MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP: if MainActivity is already in the task, the activities
				// above it, this one included, are closed rather than a new copy being stacked on
				// top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		LinearLayout useLogsBtn = (LinearLayout) this.findViewById(R.id.LinearLayout_logs);
		useLogsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The log screen is opened with the dealType extra set to "award".
				intent.putExtra("dealType", "award");
				intent.setClass(MyStudyRuleActivity.this,
						MyBookMoneyActivity.class);
				MyStudyRuleActivity.this.startActivity(intent);
				MyStudyRuleActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});
		
		totalMoneyTxt = (TextView) this
				.findViewById(R.id.totalMoneyTxt);

		load();
	}

	private void load() {
		boolean isAvailable = NetStateUtil.isNetworkAvailable(MyStudyRuleActivity.this);
		if (!isAvailable) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String memberId = PreferenceUtil.getString(this,
				"user_memberid");
		String url = "http://www.study-books.example/app/jstudy_getStudyRules.action?memberID="
				+ memberId;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {

			// One dialog per request, shared by onStart and both callbacks; outside taps can't
			// close it.
			private LoadDialog loadDialog = new LoadDialog(
					MyStudyRuleActivity.this);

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
					// ruleList is serialized and reparsed into a fresh JSONArray; a missing key or
					// a non-array value throws, and the empty catch leaves the table unbuilt with
					// no message.
					List<Map<String, Object>> ruleList = toMapList(new JSONArray(
							response.get("ruleList").toString()));
					// The whole response is passed along because initView also reads adPath,
					// ruleRemark and totalMoney from it.
					initView(ruleList, response);
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				// Failure only closes the dialog and shows nothing.
				super.onFailure(e, s);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Each array element becomes a HashMap of its keys, with JSONObject.NULL turned into Java null
	 * so a JSON null reads as null from the map; nested objects and arrays stay as JSON types. An
	 * element that isn't an object throws JSONException, and no partial list is returned.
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

	private void initView(List<Map<String, Object>> ruleList, JSONObject response) {
		try {
			// Column 0 stretches to take spare width, while the money cell keeps its fixed width
			// of 350 px.
			TableLayout table = (TableLayout) this.findViewById(R.id.ruleTable);
			table.setColumnStretchable(0, true);
			// Used by every type 2 cell; span is set to 2 on each use, so all of them share the
			// same two-column span.
			TableRow.LayoutParams tableRowParam = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			tableRowParam.setMargins(3, 3, 3, 3);

			TableRow.LayoutParams tableRowParam1 = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			// The left cell has no right margin and the right cell has a 3 px one on both sides,
			// so a 3 px gap separates the two cells.
			tableRowParam1.setMargins(3, 3, 0, 0);

			TableRow.LayoutParams tableRowParam2 = new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			tableRowParam2.setMargins(3, 3, 3, 0);

			for (int i = 0; i < ruleList.size(); i++) {
				Map<String, Object> rule = ruleList.get(i);
				TableRow tableRow = new TableRow(this);
				// type is compared as a string, so a numeric 1 or 2 in the JSON matches neither
				// branch and only an empty row is added.
				if ("1".equals(rule.get("type"))) {
					TextView timeTextView = new TextView(this);
					timeTextView.setHeight(100);
					// Cast to String: a non-string time throws ClassCastException, caught below,
					// which stops the loop and also skips the ad image, the remark and the total.
					timeTextView.setText((String) rule.get("time"));
					timeTextView.setTextColor(ContextCompat.getColor(this,R.color.black_333333));
					timeTextView.setTextSize(15);
					timeTextView.setBackgroundResource(R.color.bg_white);
					timeTextView.setLayoutParams(tableRowParam1);
					timeTextView.setGravity(Gravity.CENTER);
					tableRow.addView(timeTextView);

					TextView moneyTextView = new TextView(this);
					moneyTextView.setWidth(350);
					moneyTextView.setHeight(100);
					moneyTextView.setTextSize(15);
					moneyTextView.setGravity(Gravity.CENTER);
					moneyTextView.setText((String) rule.get("money"));
					moneyTextView.setTextColor(ContextCompat.getColor(this,R.color.black_333333));
					moneyTextView.setBackgroundResource(R.color.bg_white);
					moneyTextView.setLayoutParams(tableRowParam2);
					tableRow.addView(moneyTextView);
				} else if ("2".equals(rule.get("type"))) {
					TextView timeTextView = new TextView(this);
					timeTextView.setHeight(100);
					// Built by concatenation with no cast, so values of any type work; a null
					// value shows as the text "null".
					timeTextView.setText(rule.get("time") + "，" + rule.get("money"));
					timeTextView.setTextSize(15);
					timeTextView.setBackgroundResource(R.color.bg_white);
					timeTextView.setGravity(Gravity.CENTER);
					timeTextView.setTextColor(ContextCompat.getColor(this,R.color.purple));
					tableRowParam.span = 2;
					timeTextView.setLayoutParams(tableRowParam);
					tableRow.addView(timeTextView);
				}
				// Rows are appended after any already in the layout table; nothing clears it
				// first.
				table.addView(tableRow);
			}

			TextView remarkTxt = (TextView) this.findViewById(R.id.remark);
			ImageView adImg = (ImageView) this.findViewById(R.id.adImg);
			// adPath is appended to the site host; a missing key throws here, so the remark and
			// the total are left unset.
			PicUtil.displayImage(this, "http://www.study-books.example"
					+ response.getString("adPath"), adImg);
			
			String ruleRemark = response.getString("ruleRemark");
			String totalMoney = response.getString("totalMoney");
			
			remarkTxt.setText(ruleRemark);
			totalMoneyTxt.setText(totalMoney);
		} catch (Exception e) {
		}
	}
}

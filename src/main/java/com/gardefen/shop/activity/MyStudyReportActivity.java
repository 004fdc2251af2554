/*
 * Shows a member's study-time report. onCreate binds the text views and the dashboard, then calls
 * load, which fetches the full report for the stored member id; initView fills the totals, today's
 * breakdown and the percent gauge. Tapping the date row opens selectDate, whose confirm handler
 * builds a padded date string, stores it in studyDate, shows it and calls loadByDate, which
 * refreshes only today's breakdown through initTodayView. Both requests follow the same steps: a
 * network check, a modal loading dialog shown in onStart and dismissed on success or failure, and
 * a "report" object read from the JSON response.
 */
package com.gardefen.shop.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.DashBoardView;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.ToolUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Calendar;

import org.json.JSONObject;

public class MyStudyReportActivity extends BaseActivity {

	/**
	 * initView writes all of these fields; initTodayView writes only the five today* views, so the
	 * totals and the percent keep the values from load.
	 */
	private TextView totalTimeTxt1;
	private TextView totalTimeTxt2;
	private TextView todayTimeLengthTxt;
	private TextView todayAudioTimeTxt;
	private TextView todayVideoTimeTxt;
	private TextView todayReadTimeTxt;
	private TextView todayBookTimeTxt;
	private TextView percentTxt;

	private TextView todayTimeTxt;
	/**
	 * Last date confirmed in the picker, in the padded form built in selectDate; it stays null
	 * until the user confirms a date.
	 */
	private String studyDate;
	private DashBoardView dashboard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mystudy_report);

		LinearLayout linearLayout_back = (LinearLayout) this
				.findViewById(R.id.LinearLayout_back);
		linearLayout_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyStudyReportActivity.this.finish();
				// Called right after finish so the exit uses this slide pair instead of the
				// default transition.
				MyStudyReportActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		totalTimeTxt1 = (TextView) this.findViewById(R.id.totalTimeTxt);
		totalTimeTxt2 = (TextView) this.findViewById(R.id.totalTimeTxt2);
		todayTimeLengthTxt = (TextView) this
				.findViewById(R.id.todayTimeLengthTxt);
		todayAudioTimeTxt = (TextView) this
				.findViewById(R.id.todayAudioTimeTxt);
		todayVideoTimeTxt = (TextView) this
				.findViewById(R.id.todayVideoTimeTxt);
		todayReadTimeTxt = (TextView) this.findViewById(R.id.todayReadTimeTxt);
		// Bound to the listen-time view id; both init methods fill it from the todayBookTime key.
		todayBookTimeTxt = (TextView) this
				.findViewById(R.id.todayListenTimeTxt);
		percentTxt = (TextView) this.findViewById(R.id.percentTxt);

		todayTimeTxt = (TextView) findViewById(R.id.todayTime);
		// The header shows whatever ToolUtil.getCurrentDate returns until the user picks a date.
		todayTimeTxt.setText(ToolUtil.getCurrentDate());
		LinearLayout todayTimeLayout = (LinearLayout) this
				.findViewById(R.id.linear_todayTime);

		todayTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDate();
			}
		});
		
		dashboard = (DashBoardView) findViewById(R.id.dash);
		// load runs once per creation; afterwards the date row triggers only the narrower
		// loadByDate.
		load();
	}

	private void load() {
		boolean isAvailable = NetStateUtil
				.isNetworkAvailable(MyStudyReportActivity.this);
		// When offline no request is made, only a toast, so the views keep their layout text.
		if (!isAvailable) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// The member id is read from preferences under user_memberid and appended to the query as
		// it is.
		String memberId = PreferenceUtil.getString(this,
				"user_memberid");
		String url = "http://www.study-books.example/app/jstudy_getStudyInfo.action?memberID="
				+ memberId;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {

			// One dialog per request, created with the handler so onStart and both callbacks share
			// it.
			private LoadDialog loadDialog = new LoadDialog(
					MyStudyReportActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				// Outside taps can't close it, so it stays up until onSuccess or onFailure
				// dismisses it.
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
				try {
					// A missing or non-object report throws here and shows the load-failure toast;
					// errors inside initView are swallowed there and show nothing.
					JSONObject report = (JSONObject) response.get("report");
					initView(report);
				} catch (Exception e) {
					Toast.makeText(MyStudyReportActivity.this, "加载失败",
							Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String s) {
				// Failure only closes the dialog; the user gets no message.
				super.onFailure(e, s);
				if (loadDialog != null) {
					loadDialog.dismiss();
				}
			}
		});
	}
	
	private void loadByDate(String studyDate) {
		boolean isAvailable = NetStateUtil.isNetworkAvailable(MyStudyReportActivity.this);
		if (!isAvailable) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String memberId = PreferenceUtil.getString(this,
				"user_memberid");
		// This check comes after the network test, so an offline device still gets the toast even
		// with no date.
		if(studyDate == null || "".equals(studyDate)){
			return;
		}
		String url = "http://www.study-books.example/app/jstudy_getStudyByDate.action?memberID="
				+ memberId + "&logDate=" + studyDate;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {

			private LoadDialog loadDialog = new LoadDialog(
					MyStudyReportActivity.this);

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
					JSONObject report = (JSONObject) response.get("report");
					// Only the today block refreshes; the totals and the gauge keep what load set.
					initTodayView(report);
				} catch (Exception e) {
					Toast.makeText(MyStudyReportActivity.this, "加载失败",
							Toast.LENGTH_LONG).show();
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

	private void initView(JSONObject response) {
		try {
			// getString throws on a missing key and the empty catch skips every view after it, so
			// a partial response leaves later views with their old text.
			totalTimeTxt1.setText(response.getString("totalTime1"));
			totalTimeTxt2.setText(response.getString("totalTime2"));
			todayTimeLengthTxt
					.setText(response.getString("todayTotalTime"));
			// The minute suffix goes on the four breakdown values; the total is shown as the
			// server sends it.
			todayAudioTimeTxt.setText(response.getString("todayAudioTime")
					+ "分");
			todayVideoTimeTxt.setText(response.getString("todayVideoTime")
					+ "分");
			todayReadTimeTxt.setText(response.getString("todayReadTime") + "分");
			todayBookTimeTxt.setText(response.getString("todayBookTime") + "分");
			percentTxt.setText(response.getString("percent")
					+ "%");

			// The gauge takes a fraction: percent "75" gives 75 / 100 = 0.75. A non-numeric
			// percent throws only after the percent text has already been set.
			dashboard.cgangePer(Float.valueOf(response.getString("percent")) / 100f);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Same five today fields as initView, with the same stop-at-first-missing-key behaviour.
	 */
	private void initTodayView(JSONObject response) {
		try {
			todayTimeLengthTxt
					.setText(response.getString("todayTotalTime"));
			todayAudioTimeTxt.setText(response.getString("todayAudioTime")
					+ "分");
			todayVideoTimeTxt.setText(response.getString("todayVideoTime")
					+ "分");
			todayReadTimeTxt.setText(response.getString("todayReadTime") + "分");
			todayBookTimeTxt.setText(response.getString("todayBookTime") + "分");
		} catch (Exception e) {
		}
	}
	
	private void selectDate() {
		Calendar c = Calendar.getInstance();
		final DatePickerDialog dialog;
		// Below API 19 the dialog uses the custom theme; from 19 on it uses the default. Both open
		// on today's date taken from Calendar.
		if (Build.VERSION.SDK_INT < 19) {
			dialog = new DatePickerDialog(MyStudyReportActivity.this,
					R.style.MyDatePickerDialogTheme,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
		} else {
			dialog = new DatePickerDialog(MyStudyReportActivity.this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
		}
		// The picked date is read from the dialog's DatePicker in this click handler, not in
		// onDateSet.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						int year = dialog.getDatePicker().getYear();
						// getMonth is zero-based, hence the +1.
						int month = dialog.getDatePicker().getMonth() + 1;
						int dayOfMonth = dialog.getDatePicker()
								.getDayOfMonth();
						// Month and day are zero-padded to two digits: month index 2 becomes 3 and
						// is written "03", and day 15 stays "15"; the year is used as the picker
						// returns it.
						studyDate = year
								+ "-"
								+ (month >= 10 ? month : ("0" + month))
								+ "-"
								+ (dayOfMonth >= 10 ? dayOfMonth
										: ("0" + dayOfMonth));
						todayTimeTxt.setText(studyDate);
						// The header is updated before the fetch, so it changes even when
						// loadByDate returns early while offline.
						loadByDate(studyDate);
					}
				});
		dialog.show();

	}
	
}

package com.gardefen.shop;

import static com.gardefen.shop.ShopTestSupport.await;
import static com.gardefen.shop.ShopTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.gardefen.reader.R;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.activity.MyStudyReportActivity;
import com.gardefen.shop.activity.MyStudyRuleActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.common.StudyLog;
import com.gardefen.shop.common.StudyLogManager;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.PreferenceUtil;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StudyReportTest {
	private Application app;
	private final LocalDate today = LocalDate.now(), yesterday = today.minusDays(1);

	@Before
	public void setUp() {
		// Calling server() before each test gives each new application the seed's data and points
		// HttpUtil at the server's address.
		ShopTestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** A study session of the given minutes on the date, sent as the app sends it: StudyLogManager.begin, then end that many minutes later. */
	private void study(String type, String target, int minutes, LocalDate date) {
		StudyLogManager.begin(app, type, target);
		StudyLog log = new JSONDeserializer<StudyLog>().deserialize(PreferenceUtil.getString(app, Constant.STUDYLOG_KEY));
		// Moves the stored begin time back by the minutes plus one second, so the span is past the
		// whole minutes. For 25 minutes the begin time moves back by 1,501,000 ms.
		log.setBeginTime(log.getBeginTime() - minutes * 60000L - 1000);
		log.setLogDate(date.toString());
		// The edited log must be written back before end runs, because end is called with the
		// context and reads nothing else of it here.
		PreferenceUtil.putString(app, Constant.STUDYLOG_KEY, new JSONSerializer().deepSerialize(log));
		StudyLogManager.end(app, type, target);
	}

	private static JSONObject day(LocalDate date) throws Exception {
		return call("jstudy_getStudyByDate", "memberID=m1&logDate=" + date).getJSONObject("report");
	}

	private static int minutes(JSONObject report, String key) throws Exception {
		// Every non-digit is stripped, so a value such as "44分钟" yields 44.
		return Integer.parseInt(report.getString(key).replaceAll("\\D", ""));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// This is the intent that the from activity started last and that has not been taken yet.
		// The class check makes a wrong screen fail here.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	@Test
	public void theReportRulesAndEarningsShowTheStudyTimeTheAppSentByDay() throws Exception {
		ShopTestSupport.logIn(app);
		// The server lives as long as the test run: what came before is the baseline.
		call("jstudy_getEarnMoney", "memberID=m1");
		final JSONObject info = call("jstudy_getStudyInfo", "memberID=m1").getJSONObject("report");
		final JSONObject before = day(yesterday);
		// The 44 is the sum of the three sessions below: 25 + 12 + 7.
		final int total = minutes(info, "totalTime1") + 44, earned = minutes(info, "totalTime2"), today0 = minutes(info, "todayTotalTime");
		study("2", "r501", 25, yesterday);
		study("2", "r502", 12, today);
		study("4", "v303", 7, today);
		// Today's sessions add 12 + 7 = 19 minutes, so the wait ends once the server counts both.
		await("the logs", () -> minutes(day(today), "todayTotalTime") == today0 + 19);
		// Coins for yesterday are one per 10 minutes, capped at 5, taken after minus before the 25
		// minutes. With 30 minutes before, this gives min(5, 55/10) - min(5, 30/10) = 5 - 3 = 2.
		final int due = Math.min(5, (minutes(before, "todayTotalTime") + 25) / 10) - Math.min(5, minutes(before, "todayTotalTime") / 10);

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await("yesterday's earnings", () -> ShopTestSupport.visibleText(main).contains("昨日学习奖学金" + due + "书币已到账"));
		main.findViewById(R.id.id_tab_mystudy).performClick();
		await("today's time", () -> text(main, R.id.todayTotalTime).equals(String.valueOf(today0 + 19)));

		main.findViewById(R.id.btnReport).performClick();
		final MyStudyReportActivity report = open(main, MyStudyReportActivity.class);
		await("the report", () -> text(report, R.id.totalTimeTxt).equals(total + "分钟"));
		assertEquals(String.valueOf(today0 + 19), text(report, R.id.todayTimeLengthTxt));
		assertEquals((minutes(info, "todayReadTime") + 12) + "分", text(report, R.id.todayReadTimeTxt));
		assertEquals((minutes(info, "todayAudioTime") + 7) + "分", text(report, R.id.todayAudioTimeTxt));
		assertEquals((earned + due) + "书币", text(report, R.id.totalTimeTxt2));
		// The percentage is twice today's minutes, capped at 100. For 19 minutes it shows 38%.
		assertEquals(Math.min(100, (today0 + 19) * 2) + "%", text(report, R.id.percentTxt));

		report.findViewById(R.id.linear_todayTime).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, hence getMonthValue() - 1.
		picker.getDatePicker().updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The picked day is yesterday, so only the 25-minute session is added to its baseline read
		// time.
		await("yesterday's report", () -> text(report, R.id.todayReadTimeTxt).equals((minutes(before, "todayReadTime") + 25) + "分"));
		assertEquals(yesterday.toString(), text(report, R.id.todayTime));

		main.findViewById(R.id.btnEarn).performClick();
		final MyStudyRuleActivity rules = open(main, MyStudyRuleActivity.class);
		await("the rules", () -> text(rules, R.id.totalMoneyTxt).equals((earned + due) + "书币"));
		String shown = ShopTestSupport.visibleText(rules);
		for (String rule : new String[] { "每日学习满10分钟", "1书币", "每日学习满50分钟", "5书币", "每日最多奖励5书币，次日打开应用时发放" }) {
			assertTrue(rule, shown.contains(rule));
		}

		main.findViewById(R.id.id_tab_mine).performClick();
		ShopTestSupport.settle();
		GridView menus = (GridView) main.findViewById(R.id.grid_menus);
		// The ninth grid item (position 8) is clicked, and it must open the report.
		menus.performItemClick(menus.getChildAt(8), 8, 8);
		open(main, MyStudyReportActivity.class);
	}

	@Test
	public void aGuestIsSentToLogInForTheReportAndTheRules() {
		// No logIn call here, so the app runs as a guest.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_tab_mystudy).performClick();
		ShopTestSupport.settle();
		for (int button : new int[] { R.id.btnReport, R.id.btnEarn }) {
			main.findViewById(button).performClick();
			assertEquals("请您登录后查看", ShadowToast.getTextOfLatestToast());
			assertEquals(UserLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}

/*
 * Robolectric tests that drive the shop's tool screens from MainActivity and then check the
 * server's side through call. setUp runs ShopTestSupport.server(), logs in the application and
 * grants write-storage before each test, so all three tests start logged in. The first test
 * follows the find tab's tool column to a tool's detail and pay screen, where the payment fails.
 * The second opens a bought tool's file. The third goes through the study centre's lessons and
 * tools and mails a tool. Row clicks and the waits for the next screen come from LessonsTest's
 * static helpers.
 */
package com.gardefen.shop.activity;

import static com.gardefen.shop.activity.LessonsTest.awaitNext;
import static com.gardefen.shop.activity.LessonsTest.call;
import static com.gardefen.shop.activity.LessonsTest.clickRow;
import static com.gardefen.shop.activity.LessonsTest.next;
import static com.gardefen.shop.activity.LessonsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.gardefen.reader.R;
import com.gardefen.shop.ShopTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Tools: viewing one and its file, buying one (unpaid here), my lessons and my tools. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * Only the third test uses this directly, to read the application's latest popup window.
	 */
	private Application app;

	@Before
	public void setUp() {
		ShopTestSupport.server();
		app = RuntimeEnvironment.getApplication();
		ShopTestSupport.logIn(app);
		// Granted through the application's shadow before any activity is built, so every screen
		// opened in a test finds write-storage already held.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void buyAToolFromTheFindTabsToolColumnUnpaid() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The column button is looked up again on each poll because it can be missing until the
		// find tab has laid out.
		ShopTestSupport.await("the find tab", () -> main.findViewById(R.id.id_column_tool) != null);
		main.findViewById(R.id.id_column_tool).performClick();
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.articleall_list)).getRefreshableView();
		// Waiting for more than four rows keeps setSelection(4) inside the list, so the scroll
		// lands on an existing row.
		ShopTestSupport.await("the tool list", () -> list.getCount() > 4);
		list.setSelection(4); // the list's first rows lie under the tab's head: the user scrolls down
		ShopTestSupport.await("the tool", shows(main, "品牌定位画布"));
		clickRow(main.getWindow().getDecorView(), "品牌定位画布");
		ToolViewActivity tool = next(main, ToolViewActivity.class);
		ShopTestSupport.await("the tool", shows(tool, "一页纸写清品牌定位"));
		String text = ShopTestSupport.visibleText(tool);
		// not bought: the buy button and no viewing
		assertTrue(text, text.contains("陈晓岚") && text.contains("¥19.9   立即购买") && text.contains("品牌故事工作坊"));
		// isShown is false when the button or any of its ancestors is not visible, so this checks
		// that viewing is unavailable before purchase.
		assertFalse(tool.findViewById(R.id.button_view).isShown());
		tool.findViewById(R.id.button_buy).performClick();
		ToolPayActivity pay = awaitNext(tool, ToolPayActivity.class);
		assertTrue(ShopTestSupport.visibleText(pay).contains("¥19.9  立即支付"));
		pay.findViewById(R.id.order_pay_zfb).performClick();
		pay.findViewById(R.id.button_pay).performClick();
		// String.valueOf turns a missing toast into "null", which never matches the prefix, so
		// polling goes on until the payment's answer arrives.
		ShopTestSupport.await("Alipay's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败-"));
		// After the failure the pay screen starts nothing else.
		assertNull(shadowOf(pay).getNextStartedActivity());
		// The server still reports ifbuy "0" for member m1 and tool t404, so a failed payment
		// leaves the tool unbought.
		assertEquals("0", call("jtool_getTool", "memberID=m1&affixID=t404").getJSONObject("tool").getString("ifbuy"));
	}

	@Test
	public void openABoughtToolsFile() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShopTestSupport.await("the recommended tools", shows(main, "年度目标分解表"));
		clickRow(main.getWindow().getDecorView(), "年度目标分解表");
		ToolViewActivity tool = next(main, ToolViewActivity.class);
		ShopTestSupport.await("the tool", shows(tool, "把年度目标拆到季度与月"));
		// A tool that is already bought shows no buy text.
		assertFalse(ShopTestSupport.visibleText(tool).contains("立即购买"));
		tool.findViewById(R.id.button_view).performClick();
		FileViewActivity file = awaitNext(tool, FileViewActivity.class);
		// The download toast is set by the time the file screen exists, so it is read at once
		// without awaiting.
		assertEquals("下载成功", ShadowToast.getTextOfLatestToast());
		String text = ShopTestSupport.visibleText(file);
		// Lines in the visible text are joined by newlines, so this one substring pins the file
		// name and the two following lines in that order.
		assertTrue(text, text.contains("t402.xls\n该文件无法在应用内预览\n用文件阅读器打开"));
		// the file reader (QbSdk) finds no reader here and opens nothing
		file.findViewById(R.id.file_open).performClick();
	}

	@Test
	public void myLessonsAndToolsInTheStudyCentreAndMailingATool() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_tab_mystudy).performClick();
		ShopTestSupport.await("the study centre", shows(main, "课程"));
		ShopTestSupport.clickText(main.getWindow().getDecorView(), "课程");
		ShopTestSupport.await("my lessons", shows(main, "销售话术三十讲"));
		// Title, lesson count and study state must appear as consecutive lines of one row.
		assertTrue(ShopTestSupport.visibleText(main).contains("销售话术三十讲\n30节课\n已学习"));
		clickRow(main.getWindow().getDecorView(), "销售话术三十讲");
		LessonAudioViewActivity lesson = next(main, LessonAudioViewActivity.class);
		ShopTestSupport.await("the bought lesson", shows(lesson, "第30讲 销售话术三十讲"));
		assertFalse(ShopTestSupport.visibleText(lesson).contains("立即购买"));

		// The tools tab is tapped in MainActivity's own view tree, even though the lesson screen
		// was started in between.
		ShopTestSupport.clickText(main.getWindow().getDecorView(), "工具");
		ShopTestSupport.await("my tools", shows(main, "年度目标分解表"));
		ShopTestSupport.clickText(main.getWindow().getDecorView(), "发送到邮箱");
		// The mail form is a popup window, so it is reached through the application shadow and not
		// through the activity.
		View mail = shadowOf(app).getLatestPopupWindow().getContentView();
		((TextView) mail.findViewById(R.id.mail_txt)).setText("reader@mail");
		mail.findViewById(R.id.sendmail).performClick();
		// The malformed address is refused before any server call, so the toast is checked at
		// once; the well-formed one needs the server, so its toast is awaited.
		assertEquals("请输入正确的Email", ShadowToast.getTextOfLatestToast());
		((TextView) mail.findViewById(R.id.mail_txt)).setText("li-ming@mail.example");
		mail.findViewById(R.id.sendmail).performClick();
		ShopTestSupport.await("the mail sent", () -> "邮件发送成功".equals(ShadowToast.getTextOfLatestToast()));
	}
}

/*
 * Robolectric end-to-end tests of reading, run against the local shop server through the shop app
 * and the FBReader engine. They cover downloading and resuming book files, the reader's menu,
 * notes and navigation, reading aloud with its listening reward, managing the shelf, and logging
 * study time. setUp starts the server, logs in as m1 and grants storage reading. tearDown resets
 * m1's rent fields and reward date, clears the listening times and removes the t900 book some
 * tests add to the server's tables. The helpers reach the server's Shop by reflection, write the
 * shelf straight to shared preferences, and tap views by their visible text across the activity's
 * windows, idling the main looper after each step.
 */
package com.gardefen.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardefen.reader.R;
import com.gardefen.shop.activity.BookDetailActivity;
import com.gardefen.shop.activity.BookShelfManagerActivity;
import com.gardefen.shop.activity.CloudShelfActivity;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.activity.ShopCarActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.StudyLogManager;
import com.gardefen.shop.download.DownLoadDao;
import com.gardefen.shop.download.ThreadInfo;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.PreferenceUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.fbreader.BookNavigateActivity;
import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import shopserver.Shop;
import shopserver.ShopServer;

/** Reading: getting a book, the reader and its menu, notes, listening, the shelf and study time. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
	private Application app;

	@Before
	public void setUp() {
		ShopTestSupport.server();
		app = RuntimeEnvironment.getApplication();
		ShopTestSupport.logIn(app);
		// So that code checking this permission finds it granted.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() throws Exception {
		// Undoes the rent and reward changes that the monthly and listening tests make to m1.
		Map<String, Object> user = shop().find("users", "memberID", "m1");
		user.put("rentBegin", "");
		user.put("rentEnd", "");
		user.remove("listenRewardDate");
		table("listenTimes").clear();
		// Drops only the extra long book, leaving the seed books in place.
		table("books").removeIf(b -> "t900".equals(b.get("bookID")));
	}

	// ---- 1. getting a book

	@Test
	public void aBooksReadButtonDownloadsItsTrialOntoTheShelfAndOpensItInTheReader() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitText(main, "带队伍的第一年");
		tap(main, "带队伍的第一年");
		BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, awaitStarted(main)).setup().get();
		awaitText(detail, "林知远");
		// This taps the detail screen's read button, which is expected to download the trial, put
		// it on the shelf and start the reader.
		tap(detail, "阅读");
		Intent open = awaitStarted(detail);
		assertEquals("下载成功", toast());
		// The trial is saved under the book id with "_free.epub", and its shelf entry is marked as
		// a trial read ("1").
		File file = new File(Constant.getSavePath(), "b101_free.epub");
		assertEquals(file.getPath(), open.getStringExtra("BookPath"));
		assertEquals("b101", open.getStringExtra("bookId"));
		assertEquals("0", open.getStringExtra("isListen"));
		// The downloaded file matches the server's b101_free file byte for byte, read as UTF-8
		// text.
		assertEquals(serverFile("b101_free"), text(file));
		assertEquals("b101", shelf().get(0).getId());
		assertEquals("1", shelf().get(0).getIsTryRead());

		FBReader reader = Robolectric.buildActivity(FBReader.class, open).setup().get();
		String page = ShopTestSupport.visibleText(reader);
		assertTrue(page.contains("第一章 角色的转变"));
		// The test expects the trial to end at its first chapter: next chapter only toasts, and no
		// second chapter is shown.
		menu(reader);
		tap(reader, "下一章");
		assertEquals("已经最后一章", toast());
		assertFalse(ShopTestSupport.visibleText(reader).contains("第二章"));
	}

	@Test
	public void aCancelledDownloadGoesOnFromTheBytesItKept() throws Exception {
		// A 120-chapter book gives the served file enough length that a part can be seen kept
		// before the end.
		Map<String, Object> big = new HashMap<String, Object>();
		big.put("bookID", "t900");
		big.put("bookName", "长书");
		List<String> chapters = new ArrayList<String>();
		for (int i = 1; i <= 120; i++) {
			chapters.add("第" + i + "章");
		}
		big.put("chapters", chapters);
		table("books").add(big);
		putOnShelf(shelved("t900", "0"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = shelfGrid(main);
		// While the server is held, the user cancels before the first bytes arrive.
		synchronized (shop()) {
			tapItem(grid, 0);
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
		}
		String url = ShopTestSupport.server().baseUrl() + "/upload/ebook/t900.epub";
		String text = serverFile("t900");
		// Polls the download DAO's record for this URL under thread name "gardefen_down0" until
		// some bytes are recorded.
		ShopTestSupport.await("the kept part", () -> DownLoadDao.getInstance().query("gardefen_down0", url).getCompleted() > 0);
		ThreadInfo kept = DownLoadDao.getInstance().query("gardefen_down0", url);
		// Fewer bytes are kept than the whole file, and start equals completed, so the next
		// download resumes from the first byte it lacks.
		assertTrue(kept.getCompleted() < text.getBytes(StandardCharsets.UTF_8).length);
		assertEquals(kept.getCompleted(), kept.getStart());
		// The cancelled download opened no reader.
		assertNull(shadowOf(main).peekNextStartedActivity());

		tapItem(grid, 0);
		Intent open = awaitStarted(main);
		assertEquals(text, text(new File(open.getStringExtra("BookPath"))));
		// Once the file is complete its thread record is removed, so a later download starts
		// afresh.
		assertFalse(DownLoadDao.getInstance().isThreadExist(url));
	}

	@Test
	public void aBookFileThatTheServerLacksEndsTheDownloadWithAMessage() throws Exception {
		// The test uses an id the server has no file for, so the download fails.
		putOnShelf(shelved("t404", "0"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tapItem(shelfGrid(main), 0);
		ShopTestSupport.await("the failure", () -> "下载失败".equals(toast()));
		// The failure closes the progress dialog as well as showing its toast.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	// ---- 2. the reader's menu

	@Test
	public void theMenuGoesToChaptersMarksSetsTheLookSharesBuysAndSavesTheProgress() throws Exception {
		FBReader reader = reader("b101", "b101", "0").get();
		menu(reader);
		tap(reader, "下一章");
		View tip = reader.findViewById(R.id.LinearLayout_tip);
		assertEquals("第二章 定目标", ((TextView) reader.findViewById(R.id.tip_title)).getText().toString());
		assertEquals("100.00%", ((TextView) reader.findViewById(R.id.tip_page)).getText().toString());
		assertTrue(tip.isShown());
		reader.findViewById(R.id.LinearLayout_bookmark).performClick();
		assertEquals("标签已添加", toast());

		tap(reader, "夜间");
		// Night mode switches the engine to "defaultDark" and dims the window to brightness 0.05.
		assertEquals("defaultDark", engine().getColorProfileName());
		assertEquals(0.05f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		tap(reader, "日间");
		tap(reader, "设置");
		SeekBar brightness = (SeekBar) reader.findViewById(R.id.reader_brightness_slider);
		// The slider's listener is called directly. A progress of 70 is expected to give a window
		// brightness of 0.7, that is, progress divided by 100.
		shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 70, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.7f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		int size = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue();
		tap(reader, "A+");
		// A+ is expected to raise the base style's font size by exactly 2.
		assertEquals(size + 2, ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue());

		tap(reader, "分享");
		ShopTestSupport.await("the share dialog", () -> ShopTestSupport.visibleText(reader).contains("微信好友"));
		tap(reader, "微信好友");
		// The test expects this share attempt to end in the failure toast.
		ShopTestSupport.await("the share failing", () -> "分享失败".equals(toast()));

		tap(reader, "买纸书");
		tap(reader, "确定");
		assertEquals(ShopCarActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		// Buying the paper book writes b101 into the cart JSON kept in preferences and opens the
		// cart screen.
		assertTrue(PreferenceUtil.getString(app, Constant.SHOPCAR_KEY).contains("\"bookId\":\"b101\""));

		tap(reader, "返回");
		// Leaving the reader saves the progress to the server's readProgress table asynchronously,
		// so the test polls until m1's row for b101 reads "100.00".
		ShopTestSupport.await("the saved progress", () -> {
			Map<String, Object> row = memberRow("readProgress", "targetID", "b101");
			return row != null && "100.00".equals(row.get("progress"));
		});
		assertTrue(reader.isFinishing());
	}

	// ---- 3. navigation and notes

	@Test
	public void aNoteOnAPassageShowsInTheNotesAndEveryEntryLeadsToItsPlace() throws Exception {
		FBReader reader = reader("b101", "b101", "0").get();
		menu(reader);
		tap(reader, "下一章");
		reader.findViewById(R.id.LinearLayout_bookmark).performClick();
		tap(reader, "笔记");
		// The note dialog is a platform DialogFragment tagged "bookNoteDialog", and its fields are
		// searched in the dialog window's decor view.
		View note = ((DialogFragment) reader.getFragmentManager().findFragmentByTag("bookNoteDialog")).getDialog().getWindow().getDecorView();
		((EditText) note.findViewById(R.id.note_input)).setText("先定三个目标");
		// The counter shows typed characters over the limit: six characters give "6/250".
		assertEquals("6/250", ((TextView) note.findViewById(R.id.txt_tip)).getText().toString());
		tap(reader, "保存");
		menu(reader);
		menu(reader);
		tap(reader, "上一章");
		// Previous chapter returns to the first chapter, which starts at paragraph 0.
		assertEquals(0, engine().getTextView().getStartCursor().getParagraphIndex());

		tap(reader, "目录");
		BookNavigateActivity navigate = Robolectric.buildActivity(BookNavigateActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		tap(navigate, "笔记");
		String notes = ShopTestSupport.visibleText(navigate);
		assertTrue(notes.contains("先定三个目标"));
		tap(navigate, "先定三个目标");
		assertTrue(navigate.isFinishing());
		// The note was taken after moving to the second chapter, whose start the test expects at
		// paragraph 4.
		assertEquals(4, engine().getTextView().getStartCursor().getParagraphIndex());

		// The navigate screen is started with a bare intent, the same way the contents button
		// starts it.
		navigate = Robolectric.buildActivity(BookNavigateActivity.class, new Intent(app, BookNavigateActivity.class)).setup().get();
		tap(navigate, "第三章 授权与反馈");
		// The third chapter's title leads to paragraph 8.
		assertEquals(8, engine().getTextView().getStartCursor().getParagraphIndex());
		navigate = Robolectric.buildActivity(BookNavigateActivity.class, new Intent(app, BookNavigateActivity.class)).setup().get();
		tap(navigate, "书签");
		// The bookmarks list's first row is the mark added earlier, which leads back to paragraph
		// 4.
		tapItem((AdapterView<?>) navigate.findViewById(R.id.listview_bookmarks), 0);
		assertEquals(4, engine().getTextView().getStartCursor().getParagraphIndex());
	}

	@Test
	public void aNoteMustHoldTextAndNoMoreThan250Characters() throws Exception {
		ActivityController<FBReader> turned = reader("b101", "b101", "0");
		menu(turned.get());
		tap(turned.get(), "笔记");
		// Recreating the activity while the note dialog is open must not bring the dialog back.
		turned.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(turned.get().getFragmentManager().findFragmentByTag("bookNoteDialog"));

		FBReader reader = reader("b101", "b101", "0").get();
		menu(reader);
		tap(reader, "笔记");
		View note = ((DialogFragment) reader.getFragmentManager().findFragmentByTag("bookNoteDialog")).getDialog().getWindow().getDecorView();
		EditText input = (EditText) note.findViewById(R.id.note_input);
		input.setText("   ");
		tap(reader, "保存");
		assertEquals("笔记不能为空", toast());
		// Builds 300 copies of one character by replacing the zero chars of a new array.
		input.setText(new String(new char[300]).replace('\0', '字'));
		assertEquals("文字超过最大长度", toast());
		// The input is cut to the 250-character limit while the too-long toast is shown.
		assertEquals(250, input.getText().length());
		assertEquals("250/250", ((TextView) note.findViewById(R.id.txt_tip)).getText().toString());
	}

	// ---- 4. listening

	@Test
	public void theShelfsListenButtonReadsTheBookAloudParagraphByParagraphAndSavesTheTime() throws Exception {
		putOnShelf(shelved("b108", "0"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shelfGrid(main);
		tap(main, "听书");
		Intent open = awaitStarted(main);
		assertEquals("1", open.getStringExtra("isListen"));
		FBReader reader = Robolectric.buildActivity(FBReader.class, open).setup().get();
		assertTrue(ShopTestSupport.visibleText(reader).contains("停止"));
		List<Integer> read = new ArrayList<Integer>();
		// Forty steps of 500 ms give 20 seconds of simulated time. In each step, any highlighted
		// paragraph among 0 to 11 that differs from the last recorded one is appended, so the list
		// holds the order of reading aloud.
		for (int step = 0; step < 40; step++) {
			for (int i = 0; i < 12; i++) {
				if (engine().getTextView().isHighlighted(i) && (read.isEmpty() || read.get(read.size() - 1) != i)) {
					read.add(i);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		// Reading aloud is expected to go through the first five paragraphs in order.
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), read.subList(0, 5));

		// Moves the stored listening session's start back 31 minutes, so stopping logs 31 minutes
		// for today.
		backdate(Constant.STUDYLOG_LISTEN_KEY, 31);
		tap(reader, "停止");
		reader.onBackPressed();
		// With today as the only qualifying day, the dialog counts six more days to go.
		assertTrue(ShopTestSupport.visibleText(reader).contains("再连续听6天，每天30分钟，就能免费获赠价值45元的月会员啦，加油吧少年！"));
		tap(reader, "确定");
		// The stored session is emptied once its time has been saved.
		ShopTestSupport.await("the saved listening time", () -> "".equals(PreferenceUtil.getString(app, Constant.STUDYLOG_LISTEN_KEY)));
		JSONObject listened = ShopTestSupport.call("jstudy_getListenTime", "memberID=m1").getJSONObject("studyListen");
		assertEquals(31, listened.getInt("minutes"));
		assertEquals(1, listened.getInt("days"));
	}

	@Test
	public void theSeventhDayOfHalfAnHoursListeningGivesAMonthsRent() throws Exception {
		// Gives m1 six earlier consecutive days of 30 minutes each, so today can be the seventh.
		for (int day = 1; day <= 6; day++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("memberID", "m1");
			row.put("date", LocalDate.now().minusDays(day).toString());
			row.put("minutes", 30);
			table("listenTimes").add(row);
		}
		FBReader reader = reader("b108", "b108", "1").get();
		ShopTestSupport.settle();
		// Exactly 30 minutes today makes the seventh qualifying day.
		backdate(Constant.STUDYLOG_LISTEN_KEY, 30);
		tap(reader, "停止");
		reader.onBackPressed();
		assertTrue(ShopTestSupport.visibleText(reader).contains("太棒了，您已连续7天听书满30分钟，恭喜获赠月会员！学以致用，继续加油!"));
		tap(reader, "确定");
		ShopTestSupport.await("the saved listening time", () -> "".equals(PreferenceUtil.getString(app, Constant.STUDYLOG_LISTEN_KEY)));
		JSONObject rent = ShopTestSupport.call("user_getUserMonthRent", "memberID=m1");
		assertEquals("success", rent.getString("err_msg"));
		// The reward sets the rent's end a month from today and resets the day count to zero.
		assertEquals(LocalDate.now().plusMonths(1).toString(), rent.getString("enddate"));
		assertEquals(0, ShopTestSupport.call("jstudy_getListenTime", "memberID=m1").getJSONObject("studyListen").getInt("days"));
	}

	// ---- 5. the shelf

	@Test
	public void theShelfShowsProgressBringsBooksBackFromTheCloudAndGroupsAndOrdersThem() throws Exception {
		// Opening b106 and pausing the reader stores reading progress, which the shelf then shows
		// as a bar.
		ActivityController<FBReader> read = reader("b106", "b106", "0");
		read.pause();
		putOnShelf(shelved("b106", "0"), shelved("b101", "1"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = shelfGrid(main);
		assertTrue(grid.getChildAt(0).findViewById(R.id.read_progress).isShown());
		assertTrue(grid.getChildAt(0).findViewById(R.id.read_progress).getLayoutParams().width > 0);
		// The second entry, b101, shows no progress bar.
		assertFalse(grid.getChildAt(1).findViewById(R.id.read_progress).isShown());

		tap(main, "恢复图书");
		CloudShelfActivity cloud = Robolectric.buildActivity(CloudShelfActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		awaitText(cloud, "会议的力量");
		tap(cloud, "会议的力量");
		tap(cloud, "确定");
		assertEquals("已成功恢复到书架", toast());
		// The restored book goes to the front of the shelf.
		assertEquals("b102", shelf().get(0).getId());
		assertEquals(4, grid.getCount());

		// The long-press listener is called directly to open the shelf manager.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		BookShelfManagerActivity manager = Robolectric.buildActivity(BookShelfManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView books = (GridView) manager.findViewById(R.id.dragGridView);
		// Picks the first and third books. The last cell of the group picker is where a new group
		// is named.
		tapItem(books, 0);
		tapItem(books, 2);
		assertEquals("2", ((TextView) manager.findViewById(R.id.textView_selectednum)).getText().toString());
		tap(manager, "移动到");
		GridView groups = (GridView) top(manager).findViewById(R.id.groupGridView);
		tapItem(groups, groups.getCount() - 1);
		((EditText) top(manager).findViewById(R.id.textInput)).setText("管理");
		tap(manager, "确定");
		// Dragging item 1 onto item 0 is expected to put b106 ahead of the new group.
		drag(books, 1, 0);
		tap(manager, "完成");
		List<BookShelfVo> shelf = shelf();
		assertEquals(Arrays.asList("b106", "管理"), Arrays.asList(shelf.get(0).getId(), shelf.get(1).getName()));
		assertEquals(Arrays.asList("b101", "b102"), Arrays.asList(shelf.get(1).getSubList().get(0).getId(), shelf.get(1).getSubList().get(1).getId()));
		shadowOf(Looper.getMainLooper()).idle();
		tapItem(grid, 1);
		// Tapping the group opens a window with its title and the two books in it.
		assertEquals("管理", ((TextView) top(main).findViewById(R.id.textview_group_title)).getText().toString());
		assertEquals(2, ((GridView) top(main).findViewById(R.id.groupGridView)).getCount());
	}

	@Test
	public void monthlyBooksNeedARunningRentAndTheManagerRefusesWhatItCannotDo() throws Exception {
		// b103 is a monthly entry ("3") and b104 a plain one, following the test's name.
		putOnShelf(shelved("b103", "3"), shelved("b104", "0"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = shelfGrid(main);
		tapItem(grid, 0);
		ShopTestSupport.await("no rent", () -> "您还没有开通包月权限".equals(toast()));
		// A past end date for the rent gives the expired toast instead of the missing-rent one.
		shop().find("users", "memberID", "m1").put("rentEnd", "2020-01-31");
		tapItem(grid, 0);
		ShopTestSupport.await("an old rent", () -> "包月服务于2020-01-31已到期".equals(toast()));
		assertNull(shadowOf(main).peekNextStartedActivity());

		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		BookShelfManagerActivity manager = Robolectric.buildActivity(BookShelfManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		tap(manager, "删除");
		assertEquals("请选择要删除的图书", toast());
		tap(manager, "移动到");
		assertEquals("请选择要移动的图书", toast());
		tapItem((GridView) manager.findViewById(R.id.dragGridView), 1);
		tap(manager, "移动到");
		GridView groups = (GridView) top(manager).findViewById(R.id.groupGridView);
		tapItem(groups, groups.getCount() - 1);
		EditText name = (EditText) top(manager).findViewById(R.id.textInput);
		tap(manager, "确定");
		assertEquals("分组名称不能为空", toast());
		// Eleven characters, one over the ten-character limit.
		name.setText("一二三四五六七八九十一");
		tap(manager, "确定");
		assertEquals("分组名称不能超过10个字符", toast());
		top(manager).findViewById(R.id.positiveButton).performClick();
		top(manager).findViewById(R.id.LinearLayout_close).performClick();
		// Only b104 is selected, so deleting and confirming leaves b103 alone on the shelf.
		tap(manager, "删除");
		tap(manager, "确定");
		tap(manager, "完成");
		assertEquals(1, shelf().size());
		assertEquals("b103", shelf().get(0).getId());
	}

	@Test
	public void aRecycledGroupRowOfTheManagerShowsNoCoverOfAnotherGroupAndAnEmptyGroupShowsNone() throws Exception {
		// Groups holding four, one and no books. Type "d" marks them as groups, unlike the "f"
		// that shelved gives single books.
		BookShelfVo four = shelved("g4", null), one = shelved("g1", null), none = shelved("g0", null);
		four.setSubList(Arrays.asList(shelved("b101", "0"), shelved("b102", "0"), shelved("b103", "0"), shelved("b104", "0")));
		one.setSubList(Arrays.asList(shelved("b105", "0")));
		none.setSubList(new ArrayList<BookShelfVo>());
		for (BookShelfVo group : Arrays.asList(four, one, none)) {
			group.setType("d");
		}
		putOnShelf(shelved("b106", "0"), four, one, none);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = shelfGrid(main);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		BookShelfManagerActivity manager = Robolectric.buildActivity(BookShelfManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		GridView books = (GridView) manager.findViewById(R.id.dragGridView);
		// Row 1 is the four-book group. Its bottom-right cover, the fourth, loads asynchronously.
		View row = books.getChildAt(1);
		ImageView corner = (ImageView) row.findViewById(R.id.group_bottomrightimage);
		ShopTestSupport.await("the fourth cover", () -> corner.getDrawable() != null);
		tapItem(books, 0);
		// Binds the one-book group into the same row view, so the fourth cover left from the other
		// group must be cleared.
		books.getAdapter().getView(2, row, books);
		assertNull(corner.getDrawable());
	}

	// ---- 6. study time

	@Test
	public void readingTimeIsLoggedAndTheStudyCentreShowsIt() throws Exception {
		// Today's book minutes on the server before this session, so the test can check the
		// increase.
		int before = ShopTestSupport.call("jstudy_getStudyByDate", "memberID=m1").getJSONObject("report").getInt("todayBookTime");
		ActivityController<FBReader> reader = reader("b107", "b107", "0");
		// Moves the reading session's start back three minutes, so pausing logs three minutes.
		backdate(Constant.STUDYLOG_KEY, 3);
		reader.pause();
		ShopTestSupport.await("the study log", () -> ShopTestSupport.call("jstudy_getStudyByDate", "memberID=m1")
				.getJSONObject("report").getInt("todayBookTime") == before + 3);
		// The local record for today holds at least three minutes in milliseconds, 180000.
		assertTrue(StudyLogManager.getTodayStudyTime(app).getTimeLength() >= 3 * 60000L);
		String total = ShopTestSupport.call("jstudy_getStudyByDate", "memberID=m1").getJSONObject("report").getString("todayTotalTime");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_tab_mystudy).performClick();
		ShopTestSupport.await("today's study time", () -> total.equals(((TextView) main.findViewById(R.id.todayTotalTime)).getText().toString()));

		// A second, near-zero session leaves the server's minutes unchanged.
		reader.resume().pause();
		ShopTestSupport.settle();
		assertEquals(before + 3, ShopTestSupport.call("jstudy_getStudyByDate", "memberID=m1").getJSONObject("report").getInt("todayBookTime"));
	}

	// ---- the server's state, the app's screens

	static Shop shop() throws Exception {
		// The server's Shop is a private field, read by reflection from the running server.
		Field f = ShopServer.class.getDeclaredField("shop");
		f.setAccessible(true);
		return (Shop) f.get(ShopTestSupport.server());
	}

	static List<Map<String, Object>> table(String name) throws Exception {
		return shop().table(name);
	}

	/** m1's row of a server table whose key has the value, or null. */
	static Map<String, Object> memberRow(String name, String key, String value) throws Exception {
		// Scans while holding the Shop's monitor, the same object the cancel test locks to hold
		// the server.
		synchronized (shop()) {
			for (Map<String, Object> row : table(name)) {
				if ("m1".equals(row.get("memberID")) && value.equals(row.get(key))) {
					return row;
				}
			}
		}
		return null;
	}

	static String serverFile(String name) throws Exception {
		// Reads the server's file at /upload/ebook/<name>.epub as UTF-8 text.
		try (InputStream in = new URL(ShopTestSupport.server().baseUrl() + "/upload/ebook/" + name + ".epub").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String text(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * A single book entry: its name equals its id, its cover path comes from the id, and its type
	 * is "f".
	 */
	static BookShelfVo shelved(String id, String isTryRead) {
		BookShelfVo vo = new BookShelfVo();
		vo.setId(id);
		vo.setName(id);
		vo.setImgurl("/upload/img/book_" + id + ".png");
		vo.setIsTryRead(isTryRead);
		vo.setType("f");
		return vo;
	}

	void putOnShelf(BookShelfVo... books) {
		// The shelf is a JSON list kept in preferences, so this replaces the whole shelf.
		PreferenceUtil.putString(app, Constant.BOOKSHELF_KEY, BookShelfManager.bookListToJson(Arrays.asList(books)));
	}

	List<BookShelfVo> shelf() {
		return BookShelfManager.jsonToBookList(PreferenceUtil.getString(app, Constant.BOOKSHELF_KEY));
	}

	/** The study tab's shelf grid of a started MainActivity. */
	static GridView shelfGrid(MainActivity main) {
		// The grid is read only after the study tab is shown and its loading has settled.
		main.findViewById(R.id.id_tab_mystudy).performClick();
		ShopTestSupport.settle();
		return (GridView) main.findViewById(R.id.myBooksGridView);
	}

	/** Long-presses the item at from and drags it onto the item at to. */
	static void drag(GridView grid, int from, int to) {
		View a = grid.getChildAt(from);
		View b = grid.getChildAt(to);
		long t = SystemClock.uptimeMillis();
		// Presses at the centre of the from item, idles 200 ms past the long-press timeout so the
		// long press fires, then moves to the centre of the to item and releases there.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.getX() + a.getWidth() / 2f, a.getY() + a.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, b.getX() + b.getWidth() / 2f, b.getY() + b.getHeight() / 2f, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, b.getX() + b.getWidth() / 2f, b.getY() + b.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tapItem(AdapterView<?> list, int position) {
		// The position doubles as the item id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The reader on a book file as the app downloads it, with the extras the app passes. */
	ActivityController<FBReader> reader(String file, String bookId, String isListen) throws Exception {
		// Copies the server's file into the save path, replacing any earlier copy. The ggkCode
		// extra is passed as null.
		File f = new File(Constant.getSavePath(), file + ".epub");
		try (InputStream in = new URL(ShopTestSupport.server().baseUrl() + "/upload/ebook/" + file + ".epub").openStream()) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return Robolectric.buildActivity(FBReader.class, new Intent(app, FBReader.class).putExtra("BookPath", f.getPath())
				.putExtra("bookId", bookId).putExtra("isListen", isListen).putExtra("ggkCode", (String) null)).setup();
	}

	static FBReaderApp engine() {
		return (FBReaderApp) ZLApplication.Instance();
	}

	static void menu(FBReader reader) {
		// A key-up of the menu key, as the tests use it to show or hide the reader's menu.
		reader.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	/** Moves a stored session's start back, as if it had begun that many minutes earlier. */
	void backdate(String key, int minutes) throws Exception {
		// The session is JSON with beginTime in epoch milliseconds. Three minutes subtracts
		// 180000.
		JSONObject log = new JSONObject(PreferenceUtil.getString(app, key));
		log.put("beginTime", log.getLong("beginTime") - minutes * 60000L);
		PreferenceUtil.putString(app, key, log.toString());
	}

	static List<View> windows(Activity a) {
		// Every view the window manager holds for the activity, dialogs and popups included, in
		// the order they were added. top() takes the last one.
		return ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	static View top(Activity a) {
		List<View> w = windows(a);
		return w.get(w.size() - 1);
	}

	/** Taps the text in the top window that shows it (its nearest ancestor that takes clicks, or its row), then lets the screen update. */
	static void tap(Activity a, String text) {
		List<View> w = windows(a);
		// Searches from the top window down, skipping windows that are not shown.
		for (int i = w.size() - 1; i >= 0; i--) {
			View v = w.get(i).isShown() ? ShopTestSupport.findText(w.get(i), text) : null;
			// Climbs from the text to its nearest clickable ancestor. If an ancestor sits directly
			// in an AdapterView, it clicks that row as an item instead and stops there.
			for (; v != null && !v.hasOnClickListeners(); v = (View) v.getParent()) {
				if (v.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					list.performItemClick(v, list.getPositionForView(v), 0);
					v = list;
					break;
				}
			}
			if (v != null) {
				// A row's item click has already run, so only other views are clicked here.
				if (!(v instanceof AdapterView)) {
					v.performClick();
				}
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails when no shown window holds the text.
		throw new AssertionError("nothing shows " + text);
	}

	static void awaitText(Activity a, String text) {
		ShopTestSupport.await(text, () -> ShopTestSupport.visibleText(a).contains(text));
	}

	static Intent awaitStarted(Activity a) {
		ShopTestSupport.await("a started activity", () -> shadowOf(a).peekNextStartedActivity() != null);
		// getNextStartedActivity also takes the intent off the queue, so each start is returned
		// once.
		return shadowOf(a).getNextStartedActivity();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}

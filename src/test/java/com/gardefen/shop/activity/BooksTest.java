/*
 * Walks the book screens under Robolectric with native graphics against the ShopTestSupport
 * server, from the Main tabs to the detail, set, search, type, rank, collection and history
 * screens. Views are found by the text they show rather than by id. waitFor blocks until each text
 * is visible, tap clicks whatever shows a text, list rows and open dialogs included, and whole
 * measures whether a text fits its view. next and book build the follow-up screen from the intent
 * the previous screen recorded or from a bookId. main can log in before MainActivity is created so
 * that it starts logged in. Server state such as collections outlasts a screen, so some tests
 * check it again on a newly built one.
 */
package com.gardefen.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardefen.reader.R;
import com.gardefen.shop.ShopTestSupport;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Books: detail, sets, search, a type's list, rank lists, collections and reading history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BooksTest {
	private Application app;

	@Before
	public void setUp() {
		ShopTestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Waits for the texts one after another and returns the activity, so a screen can be built and
	 * awaited in one expression.
	 */
	static <T extends Activity> T waitFor(T activity, String... texts) {
		for (String text : texts) {
			ShopTestSupport.await(text, () -> ShopTestSupport.visibleText(activity).contains(text));
		}
		return activity;
	}

	static String text(Activity a) {
		return ShopTestSupport.visibleText(a);
	}

	/** Taps what shows the text: a row of a list gets an item click, another view the click of its nearest clickable parent. */
	static void tap(Activity a, String text) {
		tap(a.getWindow().getDecorView(), text);
	}

	static void tap(View root, String text) {
		View v = ShopTestSupport.findText(root, text);
		// Dialogs are searched only when the window has no view with the text; the first showing
		// dialog that has it wins, and later ones leave v as it is.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			v = v == null && d.isShowing() ? ShopTestSupport.findText(d.getWindow().getDecorView(), text) : v;
		}
		if (v == null) {
			throw new AssertionError("nothing shows " + text);
		}
		// Climbs from the found view, often a label without a listener, to the first view that
		// takes clicks or is a direct child of an AdapterView, that is, a list row.
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			// Item clicks go through the list's listener, so the row's adapter position and id are
			// looked up and passed on.
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		} else {
			v.performClick();
		}
	}

	/** Whether the shown view with this text is wide enough for all of it (drawn with real fonts). */
	static boolean whole(Activity a, String text) {
		TextView v = (TextView) ShopTestSupport.findText(a.getWindow().getDecorView(), text);
		// False when the view is missing or not laid out (width 0); otherwise the measured text
		// must fit, e.g. a 120-pixel view fits a text measuring 118 but not one measuring 130.
		return v != null && v.getWidth() > 0 && v.getWidth() >= v.getPaint().measureText(text);
	}

	/** Opens the screen the activity started last, which must be of the given class. */
	static <T extends Activity> T next(Activity from, Class<T> to) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(to, intent).setup().get();
	}

	MainActivity main(boolean user, int tab) {
		// Logging in before the activity is built lets it start in the logged-in state.
		if (user) {
			ShopTestSupport.logIn(app);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tab is clicked without waiting; callers use waitFor for the text they need.
		main.findViewById(tab).performClick();
		return main;
	}

	static <T extends Activity> T book(Class<T> screen, String id) {
		return Robolectric.buildActivity(screen, new Intent().putExtra("bookId", id)).setup().get();
	}

	@Test
	public void aBookFromTheFindTabLeadsToItsCatalogCommentsCoverCartAndReader() {
		MainActivity main = waitFor(main(false, R.id.id_tab_find), "带队伍的第一年");
		tap(main, "带队伍的第一年");
		BookDetailActivity detail = waitFor(next(main, BookDetailActivity.class), "林知远", "纸质书价格：￥29.90 (7.7折)", "一对一谈话");
		// Taps on the detail screen record the started intent, which next turns into the catalog
		// screen.
		tap(detail, "目录");
		waitFor(next(detail, BookCatalogListActivity.class), "角色的转变", "授权与反馈");
		tap(detail, "评论");
		waitFor(next(detail, BookCommentsActivity.class), "老周", "适合刚当上组长的人。");
		detail.findViewById(R.id.book_cover).performClick();
		BookImageActivity cover = next(detail, BookImageActivity.class);
		ShopTestSupport.await("the big cover", () -> ((ListView) cover.findViewById(R.id.image_list_view)).getCount() > 0);

		tap(detail, "纸质书加入购物车");
		assertEquals("已添加到购物车", ShadowToast.getTextOfLatestToast());
		assertEquals("2", ((android.widget.TextView) detail.findViewById(R.id.shopcar_num)).getText().toString()); // with the gift e-book
		tap(detail, "购物车");
		next(detail, ShopCarActivity.class);
		tap(detail, "阅读");
		// Reading puts the book first on the shelf kept in preferences, marked as a trial read.
		List<BookShelfVo> shelf = BookShelfManager.jsonToBookList(PreferenceUtil.getString(app, Constant.BOOKSHELF_KEY));
		assertEquals("b101", shelf.get(0).getId());
		assertEquals("1", shelf.get(0).getIsTryRead());
		waitFor(detail, "正在下载，请稍候...");
	}

	@Test
	public void aBookSetFromTheTypeTabIsCollectedSharedAndPutInTheCart() {
		MainActivity main = waitFor(main(true, R.id.id_tab_booktype), "管理者成长套装");
		tap(main, "管理者成长套装");
		BookSuitDetailActivity set = waitFor(next(main, BookSuitDetailActivity.class), "￥59.90 (6.9折)", "带队伍的第一年", "小公司的战略课");
		tap(set, "小公司的战略课");
		// Tapping a book of the set starts its detail with that book's id.
		assertEquals("b103", shadowOf(set).getNextStartedActivity().getStringExtra("bookId"));

		tap(set, "收藏");
		// The collect state is read from the drawable resource the icon was created from.
		ShopTestSupport.await("collected", () -> shadowOf(((ImageView) set.findViewById(R.id.img_shoucang)).getDrawable())
				.getCreatedFromResId() == R.drawable.book_store_detail_collect2);
		// A new screen for the same set must show the collection the server kept.
		BookSuitDetailActivity again = waitFor(book(BookSuitDetailActivity.class, "s201"), "套装书目");
		ShopTestSupport.await("collected on a new visit", () -> shadowOf(((ImageView) again.findViewById(R.id.img_shoucang)).getDrawable())
				.getCreatedFromResId() == R.drawable.book_store_detail_collect2);
		// Tapping again takes the set out of the collection.
		tap(again, "收藏");
		ShopTestSupport.await("no longer collected", () -> shadowOf(((ImageView) again.findViewById(R.id.img_shoucang)).getDrawable())
				.getCreatedFromResId() == R.drawable.book_store_detail_collect);

		tap(set, "分享");
		tap(waitFor(set, "微信好友"), "微信好友");
		ShopTestSupport.await("the share's answer", () -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));

		tap(set, "购买电子书");
		// The first tap adds the e-book and the cart count shows 1; the second tap answers with a
		// toast instead.
		assertEquals("1", ((android.widget.TextView) set.findViewById(R.id.shopcar_num)).getText().toString());
		tap(set, "购买电子书");
		assertEquals("电子书已加入购物", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFromTheFindTabShowsTheMatchesOfEachKindAndMore() {
		MainActivity main = main(false, R.id.id_tab_find);
		((EditText) main.findViewById(R.id.search_txt)).setText("的");
		main.findViewById(R.id.LinearLayout_search).performClick();
		SearchResultActivity result = waitFor(next(main, SearchResultActivity.class), "带队伍的第一年", "一线销售手册", "新经理最常犯的三个错误",
				"新经理的十堂课", "一对一谈话记录表");
		assertFalse(text(result).contains("谈判的准备")); // the fifth match is under "more"
		// The match must be drawn in full, not cut off.
		assertTrue(whole(result, "一线销售手册"));
		result.findViewById(R.id.more_book).performClick();
		SearchMoreActivity more = waitFor(next(result, SearchMoreActivity.class), "带队伍的第一年");
		ListView rows = ((PullToRefreshListView) more.findViewById(R.id.searchmore_list)).getRefreshableView();
		assertEquals(9, rows.getAdapter().getCount()); // all books that hold the keyword, 品牌从零开始 not among them
		tap(more, "带队伍的第一年");
		assertEquals("b101", shadowOf(more).getNextStartedActivity().getStringExtra("bookId"));
		tap(result, "一线销售手册");
		waitFor(next(result, BookDetailActivity.class), "陈晓岚");
	}

	@Test
	public void aSubTypeOfTheTypeTabOpensItsBookList() {
		MainActivity main = waitFor(main(false, R.id.id_tab_booktype), "营销");
		tap(main, "营销");
		waitFor(main, "销售");
		// Subtype labels must be drawn in full, not cut off.
		assertTrue(whole(main, "销售") && whole(main, "品牌"));
		tap(main, "销售");
		SearchListActivity list = waitFor(next(main, SearchListActivity.class), "一线销售手册", "谈判的准备");
		// The list's title is the subtype's name, and books of the sibling subtype stay out.
		assertEquals("销售", ((android.widget.TextView) list.findViewById(R.id.navigate_title)).getText().toString());
		assertFalse(text(list).contains("品牌从零开始"));
		tap(list, "谈判的准备");
		waitFor(next(list, BookDetailActivity.class), "周牧");
	}

	@Test
	public void rankListsShowEachKindByPeriod() {
		MainActivity main = waitFor(main(false, R.id.id_tab_find), "排行榜");
		tap(main, "排行榜");
		RankListActivity rank = next(main, RankListActivity.class);
		// Fragment 0 holds the study rank; the period filters live inside each page, so taps and
		// lookups go to the page's view.
		View study = page(rank, 0);
		ShopTestSupport.await("this week's study rank", () -> shows(study, "时间管理四步法"));
		// A book that only ranks over 30 days is absent from the weekly list until the period
		// changes.
		assertFalse(shows(study, "带队伍的第一年"));
		tap(study, "30天");
		ShopTestSupport.await("this month's study rank", () -> shows(study, "带队伍的第一年"));
		tap(rank, "销售榜");
		ShopTestSupport.settle();
		// The fragment at index 2, the sales page, is read only after the tab switch has settled.
		View sale = page(rank, 2);
		ShopTestSupport.await("this week's sales", () -> shows(sale, "一线销售手册"));
		assertFalse(shows(sale, "家庭理财入门"));
		tap(sale, "全部");
		// The all-period list brings in both the older book and a book set.
		ShopTestSupport.await("all sales", () -> shows(sale, "家庭理财入门") && shows(sale, "管理者成长套装"));
		tap(sale, "家庭理财入门");
		waitFor(next(rank, BookDetailActivity.class), "吴慧");
	}

	static View page(RankListActivity rank, int i) {
		// The index follows the fragment manager's order, which these tests take as the tab order.
		return rank.getSupportFragmentManager().getFragments().get(i).getView();
	}

	static boolean shows(View v, String text) {
		return ShopTestSupport.findText(v, text) != null;
	}

	@Test
	public void myCollectionsShowWhatWasCollectedAnywhereAndABookIsRemoved() throws Exception {
		// as the article, lesson, tool and book set screens collect
		ShopTestSupport.call("user_addOrRemoveCollect", "memberID=m1&targetID=r504&collectType=1");
		ShopTestSupport.call("user_addOrRemoveCollect", "memberID=m1&targetID=v304&collectType=3");
		ShopTestSupport.call("user_addOrRemoveCollect", "memberID=m1&targetID=t403&collectType=4");
		// Books go in through a separate call; b105 is added last, which makes it the newest.
		ShopTestSupport.call("user_addFav", "memberID=m1&product_id=b106");
		ShopTestSupport.call("user_addFav", "memberID=m1&product_id=b105");
		MainActivity main = waitFor(main(true, R.id.id_tab_mine), "我的收藏");
		tap(main, "我的收藏");
		MyCollectionListActivity list = waitFor(next(main, MyCollectionListActivity.class), "第一次拜访客户前", "财报速读", "客户拜访计划",
				"品牌从零开始", "作者：陈晓岚", "看懂财务报表");
		assertTrue(whole(list, "品牌从零开始"));
		tap(list, "删除"); // the newest, 品牌从零开始
		// The confirm button sits in a dialog, which tap also searches.
		tap(list, "确定");
		ShopTestSupport.await("the book removed", () -> !text(list).contains("品牌从零开始"));
		assertTrue(whole(list, "看懂财务报表"));
		// A newly built list screen loads again, so the removal must have been stored on the
		// server.
		MyCollectionListActivity reopened = waitFor(Robolectric.buildActivity(MyCollectionListActivity.class).setup().get(), "客户拜访计划");
		assertFalse(text(reopened).contains("品牌从零开始"));
		assertTrue(text(reopened).contains("第一次拜访客户前"));
	}

	@Test
	public void myHistoryShowsTheBooksTheUserOpened() {
		ShopTestSupport.logIn(app);
		// Each detail screen is opened by a logged-in user and awaited until loaded, which is what
		// puts it into the history.
		for (String id : new String[] { "b106", "b107", "b102", "b109" }) {
			waitFor(book(BookDetailActivity.class, id), "内容简介");
		}
		MainActivity main = waitFor(main(true, R.id.id_tab_mine), "浏览历史");
		tap(main, "浏览历史");
		MyHistoryListActivity history = waitFor(next(main, MyHistoryListActivity.class), "高效阅读", "会议的力量", "家庭理财入门");
		assertTrue(whole(history, "家庭理财入门"));
		history.findViewById(R.id.more_book).performClick();
		// b106, opened first, is looked for on the more screen.
		MyHistoryListMoreActivity more = waitFor(next(history, MyHistoryListMoreActivity.class), "看懂财务报表", "高效阅读");
		tap(more, "看懂财务报表");
		assertEquals("b106", shadowOf(more).getNextStartedActivity().getStringExtra("bookId"));
	}

	@Test
	public void guestsAndEmptyKeywordsAreRefusedWithTheAppsMessages() {
		MainActivity main = main(false, R.id.id_tab_find);
		main.findViewById(R.id.LinearLayout_search).performClick();
		// An empty keyword is refused on the screen and no screen is started.
		assertEquals("搜索关键字不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.id_tab_mine).performClick();
		// Both menus send a guest to the login screen with the same toast.
		for (String menu : new String[] { "我的收藏", "浏览历史" }) {
			waitFor(main, menu);
			tap(main, menu);
			assertEquals("请您登录后查看", ShadowToast.getTextOfLatestToast());
			assertEquals(UserLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		BookDetailActivity unknown = book(BookDetailActivity.class, "b999");
		// The toast carries the server's error text for an unknown id.
		ShopTestSupport.await("the server's answer", () -> "book not found".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void onlyBooksOnSaleAreBoughtAndPaperOnlyBooksAreNotRead() {
		BookDetailActivity notOnSale = waitFor(book(BookDetailActivity.class, "b110"), "谈判的准备");
		// A book not on sale has both buy buttons disabled.
		assertFalse(notOnSale.findViewById(R.id.detail_buyEbook).isEnabled() || notOnSale.findViewById(R.id.detail_buyRealbook).isEnabled());
		BookDetailActivity paperOnly = waitFor(book(BookDetailActivity.class, "b105"), "品牌从零开始");
		assertTrue(paperOnly.findViewById(R.id.detail_buyRealbook).isEnabled());
		// For a paper-only book the e-book button must be hidden or disabled, and reading is
		// disabled.
		assertFalse(paperOnly.findViewById(R.id.detail_buyEbook).isShown() && paperOnly.findViewById(R.id.detail_buyEbook).isEnabled());
		assertFalse(paperOnly.findViewById(R.id.detail_read).isEnabled());
	}
}

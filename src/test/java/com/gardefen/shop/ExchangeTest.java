/*
 * Robolectric tests of the exchange flows, run against the local shop server started through
 * ShopTestSupport. They cover the exchange tab's three code and card forms and the first-run
 * dialog: the login gate, empty input and the server's refusal. They open the set-choice and
 * success screens straight from intents built like those of their callers, and check the
 * my-exchanges list. Clicks drive the views; results are read from the latest toast or from the
 * next started activity. Server replies arrive asynchronously, so the tests wait with toast, await
 * or settle, and some expected values come from direct server calls.
 */
package com.gardefen.shop;

import static com.gardefen.shop.ShopTestSupport.await;
import static com.gardefen.shop.ShopTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.gardefen.reader.R;
import com.gardefen.shop.activity.ExchangeSelectActivity;
import com.gardefen.shop.activity.ExchangeSelectMoreActivity;
import com.gardefen.shop.activity.ExchangeSelectSuccessActivity;
import com.gardefen.shop.activity.ExchangeSuccessActivity;
import com.gardefen.shop.activity.ExchangeSuitActivity;
import com.gardefen.shop.activity.ExchangeSuitSuccessActivity;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.activity.MyExchangeListActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import flexjson.JSONDeserializer;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The seed holds no valid code or card: every screen after the check meets the server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	/**
	 * A code shaped like a real one, entered in every form and passed in every extra.
	 */
	private static final String CODE = "GGK-0000-1234";
	private Application app;

	@Before
	public void setUp() {
		// The server starts before each test so that the app's requests reach it.
		ShopTestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The server's reply arrives asynchronously, so this polls until the latest toast equals the
	 * text instead of checking once.
	 */
	private static void toast(String text) {
		await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Asserts that the next started intent names the expected class, then builds the activity from
	 * that very intent so its extras arrive. getNextStartedActivity also takes the intent off the
	 * queue.
	 */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * Counts the adapter items of a grid, and assumes the grid already has an adapter.
	 */
	private static int count(Activity activity, int grid) {
		return ((GridView) activity.findViewById(grid)).getAdapter().getCount();
	}

	/**
	 * A minimal shelf entry, holding only an id and the code, that a screen receives as its "book"
	 * serializable extra.
	 */
	private static BookShelfVo shelfBook(String id) {
		BookShelfVo book = new BookShelfVo();
		book.setId(id);
		book.setGgkCode(CODE);
		return book;
	}

	@Test
	public void theExchangeTabRefusesEmptyAndUnknownCodesAndCards() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_tab_exchange).performClick();
		ShopTestSupport.settle();
		// Pressed while logged out: the test expects the login toast and a start of
		// UserLoginActivity, before any server call.
		main.findViewById(R.id.button_exchange).performClick();
		assertEquals("请您登录后再进行兑换", ShadowToast.getTextOfLatestToast());
		assertEquals(UserLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		ShopTestSupport.logIn(app);
		// forms pairs each input field with its button. refusals[i] holds the empty-field toast
		// and the server-refusal toast for the same form, in that order.
		int[][] forms = { { R.id.ggkcode, R.id.button_exchange }, { R.id.membercard, R.id.button_joinmember }, { R.id.bookcard, R.id.button_activatebookcard } };
		String[][] refusals = { { "请输入刮刮卡", "兑换码输入错误" }, { "请输入会员卡号", "会员卡号输入错误，请重试" }, { "请输入购书卡卡号", "购书卡卡号输入错误，请重试" } };
		for (int i = 0; i < forms.length; i++) {
			main.findViewById(forms[i][1]).performClick();
			// The empty check shows its toast during the click, so a direct assertion is enough.
			// The refusal after text is entered comes from the server and needs the waiting toast
			// helper.
			assertEquals(refusals[i][0], ShadowToast.getTextOfLatestToast());
			((TextView) main.findViewById(forms[i][0])).setText(CODE);
			main.findViewById(forms[i][1]).performClick();
			toast(refusals[i][1]);
		}
		// None of the refused forms opened another screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void theStartDialogsCodeFieldSendsAGuestToLogInThenRefusesEmptyAndUnknownCodes() {
		// Stores the flag value under which the test expects MainActivity to show the start dialog
		// tagged "launchFirstDialog".
		PreferenceUtil.putString(app, Constant.FIRST_INSTALL_APP, "0");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShopTestSupport.settle();
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("launchFirstDialog");
		// The field belongs to the dialog's window, so it is looked up through the dialog rather
		// than the activity.
		TextView code = dialog.getDialog().findViewById(R.id.ggkcode);
		code.setText(CODE);
		dialog.getDialog().findViewById(R.id.button_exchange).performClick();
		assertEquals("请您登录后再进行兑换", ShadowToast.getTextOfLatestToast());
		assertEquals(UserLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		ShopTestSupport.logIn(app);
		// The field is cleared so that the next click reaches the empty-input check.
		code.setText("");
		dialog.getDialog().findViewById(R.id.button_exchange).performClick();
		assertEquals("请输入刮刮卡", ShadowToast.getTextOfLatestToast());
		code.setText(CODE);
		dialog.getDialog().findViewById(R.id.button_exchange).performClick();
		toast("刮刮卡输入错误，请重试");
		// A refusal keeps the dialog open for another try.
		assertTrue(dialog.getDialog().isShowing());
	}

	@Test
	public void theSetScreensAfterTheCheckMeetTheServersRefusalOfAnUnknownCode() throws Exception {
		ShopTestSupport.logIn(app);
		// ExchangeFragment's hand-over after a valid check: the book, the code and the book's id.
		Intent suit = new Intent(app, ExchangeSuitActivity.class).putExtra("ggkCode", CODE).putExtra("bookID", "s201");
		// The "book" extra is the server's own book_getBook result, turned into a HashMap by
		// flexjson, so the screen gets the same fields a real check would give it.
		suit.putExtra("book", (HashMap<String, Object>) new JSONDeserializer<Object>().deserialize(call("book_getBook", "bookID=s201").get("results").toString()));
		ExchangeSuitActivity suitScreen = Robolectric.buildActivity(ExchangeSuitActivity.class, suit).setup().get();
		ShopTestSupport.settle();
		// No items are offered for the unknown code.
		assertEquals(0, count(suitScreen, R.id.bookListGridView));
		suitScreen.findViewById(R.id.btnConfirm1).performClick();
		toast("兑换电子书失败");

		// ExchangeSuitActivity's hand-over after the book is taken; hasOther "1" offers its other files by e-mail.
		Bundle book = new Bundle();
		book.putSerializable("book", shelfBook("s201"));
		Intent done = new Intent(app, ExchangeSuitSuccessActivity.class).putExtra("bookID", "s201").putExtra("ggkCode", CODE).putExtra("hasOther", "1").putExtras(book);
		ExchangeSuitSuccessActivity doneScreen = Robolectric.buildActivity(ExchangeSuitSuccessActivity.class, done).setup().get();
		// This screen uses the support library's DialogFragment, unlike the start dialog, so the
		// class is named in full because the import holds the platform one.
		androidx.fragment.app.DialogFragment mail = (androidx.fragment.app.DialogFragment) doneScreen.getSupportFragmentManager().findFragmentByTag("exchangeDialog");
		// The three addresses are empty, lacking an at sign, and well formed. The first two are
		// refused on the device; only the third reaches the server, which refuses the exchange.
		String[][] mails = { { "", "请输入邮箱" }, { "reader-at-mail", "请输入正确的邮箱地址" }, { "reader@mail.example", "兑换失败" } };
		for (String[] m : mails) {
			((TextView) mail.getDialog().findViewById(R.id.emailTxt)).setText(m[0]);
			mail.getDialog().findViewById(R.id.button_exchange).performClick();
			toast(m[1]);
		}

		doneScreen.findViewById(R.id.btn_continue).performClick();
		ExchangeSelectActivity select = open(doneScreen, ExchangeSelectActivity.class);
		ShopTestSupport.settle();
		// The three grids sum to zero, so no book, lesson or tool is offered.
		assertEquals(0, count(select, R.id.bookListGridView2) + count(select, R.id.lessonListGridView2) + count(select, R.id.toolListGridView2));
		select.findViewById(R.id.btnConfirm2).performClick();
		assertEquals("请选择学习产品", ShadowToast.getTextOfLatestToast());
		select.findViewById(R.id.more_select).performClick();
		ExchangeSelectMoreActivity more = open(select, ExchangeSelectMoreActivity.class);
		ShopTestSupport.settle();
		assertEquals(0, count(more, R.id.bookListGridView) + count(more, R.id.lessonListGridView) + count(more, R.id.toolListGridView));
		// Resets the toast so the assertion below sees a toast from this screen, not the identical
		// text left by the select screen.
		ShadowToast.reset();
		more.findViewById(R.id.btnConfirm2).performClick();
		assertEquals("请选择学习产品", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSuccessScreensRecommendTheBooksOfTheSameTypeAndLeadBackToTheShelf() throws Exception {
		ShopTestSupport.logIn(app);
		// MyExchangeListActivity's hand-over after a book is taken.
		Intent intent = new Intent(app, ExchangeSuccessActivity.class).putExtra("bookId", "b104").putExtra("hasOther", "0");
		final ExchangeSuccessActivity success = Robolectric.buildActivity(ExchangeSuccessActivity.class, intent).setup().get();
		// The expected count is read from the server directly. Requiring it to be above zero keeps
		// the wait below from passing on an empty list.
		final int same = call("book_getSameTypeBookList", "bookID=b104").getJSONArray("dataList").length();
		assertTrue(same > 0);
		// The recommendations load asynchronously, so the test waits until the list holds one
		// child per book the server returned.
		await("the recommendations", () -> ((ViewGroup) success.findViewById(R.id.recommend_list)).getChildCount() == same);

		Bundle book = new Bundle();
		book.putSerializable("book", shelfBook("b104"));
		FragmentActivity chosen = Robolectric.buildActivity(ExchangeSelectSuccessActivity.class,
				new Intent(app, ExchangeSelectSuccessActivity.class).putExtra("bookID", "b104").putExtra("ggkCode", CODE).putExtras(book)).setup().get();
		chosen.findViewById(R.id.btn_read).performClick();
		Intent next = shadowOf(chosen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The read button is expected to return to MainActivity with the "index" extra "2".
		assertEquals("2", next.getStringExtra("index"));
	}

	@Test
	public void myExchangesFromTheMineTabListNoneForTheSeedsUser() throws Exception {
		ShopTestSupport.logIn(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_tab_mine).performClick();
		ShopTestSupport.settle();
		GridView menus = (GridView) main.findViewById(R.id.grid_menus);
		// The sixth cell (position 5) of the mine tab's menu grid is the entry this test uses to
		// open the exchange list.
		menus.performItemClick(menus.getChildAt(5), 5, 5);
		final MyExchangeListActivity list = open(main, MyExchangeListActivity.class);
		final PullToRefreshListView rows = list.findViewById(R.id.bookall_list);
		// Waits for the pull-to-refresh list to finish its first load before reading its adapter.
		await("the list", () -> rows.isComplete());
		assertEquals(0, rows.getRefreshableView().getAdapter().getCount());
		// The server agrees: its pager reports a total of zero exchanges for m1.
		assertEquals(0, call("user_getExchangeBookList", "memberID=m1&pageCurrent=1&size=10").getJSONObject("pager").getInt("total"));
	}
}

/*
 * Starts MainActivity under Robolectric against the shop test server and checks what each kind of
 * start shows. It covers the first start's find tab and guide, each tab's data, the dialogs a
 * guest and a logged-in user get on later starts, an update offer, and a server error's toast.
 * setUp copies the server's "app" settings and tearDown puts the copy back, so the test that swaps
 * in a newer version leaves the original for the next test.
 */
package com.gardefen.shop.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.widget.TextView;

import com.gardefen.reader.R;
import com.gardefen.shop.ShopTestSupport;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.CommonProgressDialog;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.PreferenceUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ShopServer server;
	private Application app;
	private Map<String, Object> appVersion;

	@Before
	public void setUp() {
		server = ShopTestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// The copy is kept apart from the map held in the settings, so edits made to that map in
		// place do not reach what tearDown restores.
		appVersion = new HashMap<String, Object>((Map<String, Object>) server.settings().get("app"));
	}

	@After
	public void tearDown() {
		// Runs after every test, failed ones included.
		server.settings().put("app", appVersion);
	}

	private void logIn() {
		ShopTestSupport.logIn(app);
	}

	private static Callable<Boolean> shows(final MainActivity activity, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShopTestSupport.visibleText(activity).contains(text);
			}
		};
	}

	/**
	 * Returns the first shown dialog that is still showing and contains the text; throws
	 * AssertionError if none does.
	 */
	private static Dialog dialogShowing(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && ShopTestSupport.findText(dialog.getWindow().getDecorView(), text) != null) {
				return dialog;
			}
		}
		throw new AssertionError("no dialog shows " + text);
	}

	@Test
	public void firstStartShowsTheFindTabWithTheServersRecommendedBooksAndTheGuide() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server's own recommended list is the expectation: every bookName in it must appear,
		// checked in list order.
		JSONArray recommended = ShopTestSupport.call("jrecom_getSysRecomList", "type=android&recomType=bvta").getJSONArray("bookList");
		for (int i = 0; i < recommended.length(); i++) {
			ShopTestSupport.await("recommended book " + i, shows(activity, recommended.getJSONObject(i).getString("bookName")));
		}
		ShopTestSupport.await("the guide", shows(activity, "学习：已购的书籍、课程和工具都在这里"));
		assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.id_tab_find)).isChecked());
	}

	@Test
	public void eachTabOpensWithItsData() throws Exception {
		logIn();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.id_tab_booktype).performClick();
		ShopTestSupport.await("book types", shows(activity, "营销"));
		activity.findViewById(R.id.id_tab_mystudy).performClick();
		ShopTestSupport.await("today's study time", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView today = (TextView) activity.findViewById(R.id.todayTotalTime);
				return today != null && today.isShown() && today.getText().length() > 0;
			}
		});
		activity.findViewById(R.id.id_tab_exchange).performClick();
		ShopTestSupport.await("exchange", shows(activity, "刮刮卡兑换"));
		activity.findViewById(R.id.id_tab_mine).performClick();
		ShopTestSupport.await("the user's nick name", shows(activity, "读书人"));
		// After switching to Mine, a text from the book type tab is no longer visible, so only the
		// selected tab's content is shown.
		assertFalse(ShopTestSupport.visibleText(activity).contains("营销"));
	}

	@Test
	public void laterStartOffersTheCodeDialogToAGuestAndTheNewBooksToAUser() {
		// A stored value of "0" for FIRST_INSTALL_APP makes this a later start.
		PreferenceUtil.putString(app, Constant.FIRST_INSTALL_APP, "0");
		MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShopTestSupport.settle();
		// The guest's code dialog is looked up in the framework fragment manager, while the user's
		// new books dialog below is in the support one.
		DialogFragment codeDialog = (DialogFragment) guest.getFragmentManager().findFragmentByTag("launchFirstDialog");
		assertNotNull(codeDialog);
		assertNotNull(codeDialog.getDialog().findViewById(R.id.ggkcode));

		logIn();
		final MainActivity user = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShopTestSupport.await("the new books dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return user.getSupportFragmentManager().findFragmentByTag("newBookListDialog") != null;
			}
		});
	}

	@Test
	public void aNewerVersionOffersItsDownload() {
		Map<String, Object> newer = new HashMap<String, Object>(appVersion);
		// Only verCode and its message change; the rest of the copied settings stay as the server
		// had them.
		newer.put("verCode", "2");
		newer.put("verCodeMess", "新版本：阅读更流畅");
		server.settings().put("app", newer);
		// Storage permission is granted before the activity starts; the test then expects a
		// CommonProgressDialog as the latest dialog after tapping 立即更新.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShopTestSupport.await("the update dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShopTestSupport.visibleText(activity).contains("新版本：阅读更流畅");
			}
		});
		ShopTestSupport.clickText(dialogShowing("立即更新").getWindow().getDecorView(), "立即更新");
		assertTrue(ShadowDialog.getLatestDialog() instanceof CommonProgressDialog);
	}

	@Test
	public void aServerErrorLeavesTheScreenWithTheCodesMessage() {
		logIn();
		// One shelf book whose id the server does not know, stored as the shelf JSON, is what the
		// study tab then asks about.
		BookShelfVo unknown = new BookShelfVo();
		unknown.setId("no-such-book");
		unknown.setName("旧书");
		unknown.setIsTryRead("0");
		unknown.setType("f");
		PreferenceUtil.putString(app, Constant.BOOKSHELF_KEY, BookShelfManager.bookListToJson(Arrays.asList(unknown)));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.id_tab_mystudy).performClick();
		ShopTestSupport.await("the error message", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "加载猜你喜欢出错".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}

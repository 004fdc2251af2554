/*
 * Follows one message from the Mine tab's new flag to the server. The flag shows while a message
 * is unread and the list marks the unread row; reading it and closing the list removes the flag,
 * and clearing the list after confirming leaves the server with no messages for m1. ExpertsTest's
 * static helpers build MainActivity, click items and open started screens.
 */
package com.gardefen.shop.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.gardefen.reader.R;
import com.gardefen.shop.ShopTestSupport;
import com.gardefen.shop.message.activity.MessageListActivity;
import com.gardefen.shop.message.activity.MessageViewActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Waits until the 消息中心 item's new_flag has exactly the given visibility.
	 */
	private static void newFlag(GridView menus, int visibility) {
		ShopTestSupport.await("the message centre's flag", () -> ExpertsTest.row(menus, "消息中心").findViewById(R.id.new_flag).getVisibility() == visibility);
	}

	@Test
	public void readingAMessageTakesTheNewFlagOffTheMineTabAndClearingEmptiesTheList() throws Exception {
		ShopTestSupport.server();
		ShopTestSupport.logIn(RuntimeEnvironment.getApplication());
		MainActivity main = ExpertsTest.main();
		main.findViewById(R.id.id_tab_mine).performClick();
		ShopTestSupport.await("the Mine tab", () -> main.findViewById(R.id.grid_menus) != null);
		GridView menus = main.findViewById(R.id.grid_menus);
		newFlag(menus, View.VISIBLE);

		ExpertsTest.clickRow(menus, "消息中心");
		ActivityController<MessageListActivity> list = ExpertsTest.start(main, MessageListActivity.class);
		ListView rows = ((PullToRefreshListView) list.get().findViewById(R.id.message_list)).getRefreshableView();
		View unread = ExpertsTest.row(rows, "欢迎来到书店，新书已上架。");
		assertEquals(View.VISIBLE, unread.findViewById(R.id.readFlag).getVisibility());
		assertEquals(View.GONE, ExpertsTest.row(rows, "您收藏的图书已降价。").findViewById(R.id.readFlag).getVisibility());
		ExpertsTest.clickRow(rows, "欢迎来到书店，新书已上架。");
		MessageViewActivity message = ExpertsTest.open(list.get(), MessageViewActivity.class);
		ExpertsTest.waitFor(message, "欢迎来到书店，新书已上架。");
		// The flag is checked only after the list screen goes through pause, stop and destroy.
		list.pause().stop().destroy();
		newFlag(menus, View.GONE);

		ExpertsTest.clickRow(menus, "消息中心");
		MessageListActivity again = ExpertsTest.open(main, MessageListActivity.class);
		ExpertsTest.waitFor(again, "您收藏的图书已降价。");
		again.findViewById(R.id.LinearLayout_clear).performClick();
		// Every showing dialog with 确定 in it gets clicked, not just the first.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && ShopTestSupport.findText(dialog.getWindow().getDecorView(), "确定") != null) {
				ShopTestSupport.clickText(dialog.getWindow().getDecorView(), "确定");
			}
		}
		ExpertsTest.toast("信息已清空");
		// The server's message list for m1 is empty after the clear.
		assertEquals(0, ShopTestSupport.call("jmessage_getList", "memberID=m1").getJSONArray("dataList").length());
	}
}

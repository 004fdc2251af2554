/*
 * Drives the shop screens under Robolectric against the test server as the logged-in seed user. It
 * covers the cart, check-out with the address book, payments by Alipay, WeChat or book money that
 * end unpaid, orders and their tracking, month rent, agent products and sharing, and then the
 * rules that refuse incomplete input. Screens are opened either straight from an intent or by
 * following the intent a previous screen started. Server state is read back through
 * ShopTestSupport.call, so tests assert both what the screens show and what the server stored.
 */
package com.gardefen.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.ShopTestSupport;
import com.gardefen.shop.agent.activity.AgentProdListActivity;
import com.gardefen.shop.agent.activity.AgentProdViewActivity;
import com.gardefen.shop.common.ShopCarManager;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The shop: cart, check-out with the address book, paying (always unpaid here), orders, book money, month rent, agent products, sharing. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private Application app;

	@Before
	public void setUp() {
		ShopTestSupport.server();
		app = RuntimeEnvironment.getApplication();
		ShopTestSupport.logIn(app);
		// The cart is cleared before each test, so totals and the entry count in the cart test
		// start from nothing.
		new ShopCarManager(app).clear();
	}

	// ---- helpers

	/** The screen that the activity starts (waiting for it while replies come in). */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent[] started = new Intent[1];
		ShopTestSupport.await(type.getSimpleName(), () -> {
			// getNextStartedActivity removes each intent it returns, so intents for other screens
			// are dropped while searching; the wait goes on until one for the wanted class
			// arrives.
			for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && started[0] == null; i = shadowOf(from).getNextStartedActivity()) {
				started[0] = type.getName().equals(i.getComponent().getClassName()) ? i : null;
			}
			return started[0] != null;
		});
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	private static <T extends Activity> T open(Class<T> type, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		// Extras come as key and value pairs, so callers pass an even count:
		// open(BookDetailActivity.class, "bookId", "b101") puts one string extra.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void shows(Activity a, String... texts) {
		for (String text : texts) {
			// Each text is awaited in turn, so the call returns only when all of them have
			// appeared.
			ShopTestSupport.await(text, () -> ShopTestSupport.visibleText(a).contains(text));
		}
	}

	private static void toast(String text) {
		ShopTestSupport.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Counts Alipay payments across all tests of this class, since it is static; each payment
	 * moves the clock one hour further than the last.
	 */
	private static int alipayCalls;

	/** Pays with Alipay's real SDK, which can't reach its service: waits (up to 40 s) for the app's unpaid answer. */
	private static void alipayAnswersUnpaid(View payButton) throws InterruptedException {
		// Clears the latest toast so an earlier one cannot end the wait below at once.
		ShadowToast.reset();
		// The SDK answers 5000 "重复请求" to a payment within three seconds of its last one, by the
		// uptime clock, which Robolectric starts anew for each test while the SDK keeps its last time.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 3600000L * ++alipayCalls);
		payButton.performClick();
		// The deadline is on the JVM's real clock, not Robolectric's: the loop idles the main
		// looper and sleeps 50 ms of real time, so work the SDK posts to that looper is run
		// between sleeps.
		long end = System.currentTimeMillis() + 40000;
		String text = null;
		while (text == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			text = ShadowToast.getTextOfLatestToast();
			Thread.sleep(50);
		}
		// Either the busy message or a text beginning with 支付失败- counts as the unpaid answer.
		assertTrue(text, "系统繁忙，请稍候再试".equals(text) || text.startsWith("支付失败-"));
	}

	/** Clicks the item of a list or grid that shows the text. */
	private static void clickItem(View root, String text) {
		View v = ShopTestSupport.findText(root, text);
		assertNotNull(text, v);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int position = list.getPositionForView(v);
		// Passes the adapter's own item id, so listeners that read the id get the real one.
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
	}

	/** The row (a child of a list) that shows the text. */
	private static View row(Activity a, String text) {
		View v = ShopTestSupport.findText(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * Opens the Mine tab of a new MainActivity, clicks its menu item with the given text and
	 * returns the screen that item starts.
	 */
	private static <T extends Activity> T fromMine(String menu, Class<T> type) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_tab_mine).performClick();
		shows(main, menu);
		clickItem(main.getWindow().getDecorView(), menu);
		return follow(main, type);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void addToCart(String bookId, String button) {
		BookDetailActivity detail = open(BookDetailActivity.class, "bookId", bookId);
		shows(detail, button);
		// Waits for the book name as well as the button, so the click happens only after the
		// book's details have loaded.
		ShopTestSupport.await("the book", () -> ((TextView) detail.findViewById(R.id.bookDetail_bknm)).getText().length() > 0);
		ShopTestSupport.clickText(detail.getWindow().getDecorView(), button);
	}

	/** An order of the seed's user made as the app makes it (products as the cart's JSON). */
	private static JSONObject order(String products, String addressId) throws Exception {
		// The products JSON is URL-encoded into the query; the callers here pass an empty address
		// id.
		String id = ShopTestSupport.call("order_createOrderForAndroid", "memberID=m1&address_id=" + addressId
				+ "&products=" + URLEncoder.encode(products, "UTF-8")).getJSONObject("result").getString("orderID");
		// The order's full orderInfo comes from a second call, order_view, on the new orderID.
		return view(id);
	}

	private static JSONObject view(String orderId) throws Exception {
		return ShopTestSupport.call("order_view", "memberID=m1&order_id=" + orderId).getJSONObject("result").getJSONObject("orderInfo");
	}

	private static JSONArray addresses() throws Exception {
		return ShopTestSupport.call("user_getAddressList", "memberID=m1").getJSONArray("dataList");
	}

	/**
	 * Deletes every address the server lists for m1, so tests that count addresses start from
	 * zero.
	 */
	private static void clearAddresses() throws Exception {
		JSONArray list = addresses();
		for (int i = 0; i < list.length(); i++) {
			ShopTestSupport.call("user_deleteAddress", "memberID=m1&id=" + list.getJSONObject(i).getString("id"));
		}
	}

	private static double balance() throws Exception {
		// moneySum of the user's info: the book money balance compared before and after each
		// payment.
		return ShopTestSupport.call("user_getUserInfo", "memberID=m1").getJSONObject("results").getDouble("moneySum");
	}

	// ---- one test per job

	@Test
	@Config(qualifiers = "h900dp")
	public void theCartShowsBooksFromABookAndASetWithTheirPricesCountsAndTotal() {
		addToCart("b101", "纸质书加入购物车");
		addToCart("b108", "电子书加入购物车");
		BookSuitDetailActivity suit = open(BookSuitDetailActivity.class, "bookId", "s201");
		shows(suit, "管理者成长套装");
		ShopTestSupport.clickText(suit.getWindow().getDecorView(), "购买电子书");
		suit.findViewById(R.id.LinearLayout_shopcar).performClick();
		ShopCarActivity cart = follow(suit, ShopCarActivity.class);
		// the paper book with its gift e-book, an e-book and a set, at the server's prices
		shows(cart, "【自营】带队伍的第一年", "￥29.90", "￥0.00", "【自营】时间管理四步法", "￥19.90", "【自营】管理者成长套装", "￥59.90", "￥109.70");
		// Adding one more of the 29.90 paper book raises the total from 109.70 (29.90 + 0.00 +
		// 19.90 + 59.90) to 139.60.
		row(cart, "￥29.90").findViewById(R.id.cargo_add).performClick();
		shows(cart, "￥139.60");
		// Deleting the 19.90 e-book leaves 139.60 − 19.90 = 119.70 and three of the four entries.
		row(cart, "￥19.90").findViewById(R.id.LinearLayout_delete).performClick();
		shows(cart, "￥119.70");
		assertFalse(ShopTestSupport.visibleText(cart).contains("时间管理四步法"));
		assertEquals(3, new ShopCarManager(app).getList().size());
	}

	@Test
	public void checkOutAddsAnAddressAndMakesTheOrderWithTheServersFreight() throws Exception {
		// Starts without addresses so check-out shows the add link instead of a saved address.
		clearAddresses();
		addToCart("b103", "纸质书加入购物车");
		addToCart("b101", "纸质书加入购物车");
		ShopCarActivity cart = open(ShopCarActivity.class);
		// b103 at 36.00 plus b101 at 29.90 makes 65.90; with the 8.00 freight the check-out total
		// is 73.90.
		shows(cart, "￥65.90");
		cart.findViewById(R.id.button_buy).performClick();
		CheckInActivity checkIn = follow(cart, CheckInActivity.class);
		// one paper book the shop does not sell itself: the first freight fee
		shows(checkIn, "+ 添加收货地址", "其中含严选商品运费￥8.00", "￥73.90");
		checkIn.findViewById(R.id.layout_add_address).performClick();
		AddressAddActivity add = follow(checkIn, AddressAddActivity.class);
		type(add, R.id.address_link_person, "张三");
		type(add, R.id.address_link_phone, "13900000001");
		type(add, R.id.address_address, "南京路1号");
		add.findViewById(R.id.address_area).performClick();
		Dialog areas = ShadowDialog.getLatestDialog();
		AdapterView<?> provinces = areas.findViewById(R.id.common_address_province);
		for (int i = 0; i < provinces.getCount(); i++) {
			if ("上海".equals(provinces.getItemAtPosition(i))) {
				// No view is passed, and the position doubles as the id; only the province named
				// 上海 is clicked.
				provinces.performItemClick(null, i, i);
			}
		}
		ShopTestSupport.clickText(areas.getWindow().getDecorView(), "确定");
		assertEquals("上海 上海 黄浦", ((TextView) add.findViewById(R.id.address_area)).getText().toString());
		add.findViewById(R.id.LinearLayout_save).performClick();
		// Waits until the address screen finishes before checking that check-out shows the new
		// contact.
		ShopTestSupport.await("the address saved", add::isFinishing);
		shows(checkIn, "联系人：张三", "电话：13900000001");
		checkIn.findViewById(R.id.button_submit_order).performClick();
		OrderPayActivity pay = follow(checkIn, OrderPayActivity.class);
		// The order is checked on the server by the id in the pay screen's intent: freight, total,
		// and the area joined to the street.
		JSONObject order = view(pay.getIntent().getStringExtra("order_id"));
		assertEquals(8.0, order.getDouble("freightFee"), 0.001);
		assertEquals(73.9, order.getDouble("orderSum"), 0.001);
		assertEquals("上海 上海 黄浦 南京路1号", order.getString("address"));
		// After the order is made the cart list is null, not merely empty.
		assertNull(new ShopCarManager(app).getList());
	}

	@Test
	public void theAddressBookAddsEditsAndDeletes() throws Exception {
		clearAddresses();
		AddressListActivity list = fromMine("我的地址", AddressListActivity.class);
		list.findViewById(R.id.linearLayout_add).performClick();
		AddressAddActivity add = follow(list, AddressAddActivity.class);
		type(add, R.id.address_link_person, "李四");
		type(add, R.id.address_link_phone, "13900000002");
		add.findViewById(R.id.LinearLayout_save).performClick();
		ShopTestSupport.settle();
		// Saving with only name and phone neither finishes the screen nor stores an address.
		assertFalse("refused without area and street", add.isFinishing());
		assertEquals(0, addresses().length());
		add.findViewById(R.id.address_area).performClick();
		// Confirms the area dialog without choosing, so its preselected area is kept; the list
		// later shows it before the street.
		ShopTestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		type(add, R.id.address_address, "长安街2号");
		add.findViewById(R.id.LinearLayout_save).performClick();
		shows(list, "李四", "北京 北京 朝阳  长安街2号");
		row(list, "李四").findViewById(R.id.LinearLayout_edit).performClick();
		AddressAddActivity edit = follow(list, AddressAddActivity.class);
		type(edit, R.id.address_link_phone, "13900000003");
		edit.findViewById(R.id.LinearLayout_save).performClick();
		shows(list, "13900000003");
		// Editing changes the phone of the one stored address instead of adding a second.
		assertEquals(1, addresses().length());
		row(list, "李四").findViewById(R.id.LinearLayout_delete).performClick();
		ShopTestSupport.await("deleted", () -> !ShopTestSupport.visibleText(list).contains("李四"));
		assertEquals(0, addresses().length());
	}

	@Test
	public void payingAnOrderByAlipayOrWeChatLeavesItUnpaid() throws Exception {
		BookSuitDetailActivity suit = open(BookSuitDetailActivity.class, "bookId", "s201");
		shows(suit, "管理者成长套装");
		ShopTestSupport.clickText(suit.getWindow().getDecorView(), "购买电子书");
		ShopCarActivity cart = open(ShopCarActivity.class);
		shows(cart, "提交订单");
		cart.findViewById(R.id.button_buy).performClick();
		OrderPayActivity pay = follow(cart, OrderPayActivity.class);
		// Read after the order exists; the pay screen shows 59.90 minus this balance with two
		// decimals, so a balance of 10 gives 49.90元.
		double balance = balance();
		// book money pays part of what the shop sells itself; the rest is to pay
		shows(pay, "订单支付", "订单状态：待付款", "【自营】管理者成长套装", String.format("%.2f元", 59.9 - balance));
		pay.findViewById(R.id.button_pay_order).performClick();
		toast("请选择支付方式");
		pay.findViewById(R.id.order_pay_zfb).performClick();
		alipayAnswersUnpaid(pay.findViewById(R.id.button_pay_order));
		pay.findViewById(R.id.order_pay_wx).performClick();
		// Cleared before the WeChat attempt so the null check below sees only toasts raised by
		// that attempt.
		ShadowToast.reset();
		pay.findViewById(R.id.button_pay_order).performClick();
		ShopTestSupport.settle();
		// WeChat is not installed: no answer comes, the order stays on its payment screen
		assertNull(ShadowToast.getTextOfLatestToast());
		shows(pay, "订单支付", "立即支付");
		// The order stays in state "0" and the book money balance is unchanged after both
		// attempts.
		assertEquals("0", view(pay.getIntent().getStringExtra("order_id")).getString("orderState"));
		assertEquals(balance, balance(), 0.001);
	}

	@Test
	public void myOrdersShowTrackingAndCancelAnUnpaidOrder() throws Exception {
		// An order for b104 made straight through the server with an empty address id; the list
		// shows it by its orderNo at 25.6.
		JSONObject order = order("[{\"bookId\":\"b104\",\"bookType\":\"0\",\"bookNum\":1,\"isGift\":\"0\"}]", "");
		MyOrderListActivity orders = fromMine("我的订单", MyOrderListActivity.class);
		String no = order.getString("orderNo");
		shows(orders, no, "待付款", "25.6");
		row(orders, no).findViewById(R.id.linear_orderno).performClick();
		OrderPayActivity pay = follow(orders, OrderPayActivity.class);
		shows(pay, "订单号：" + no);
		pay.findViewById(R.id.button_track_order).performClick();
		shows(follow(pay, OrderTrackActivity.class), "订单已提交，等待付款");
		// Cancelling goes through the order list's row and its confirm dialog; afterwards the row
		// is gone and the server state is "-1".
		row(orders, no).findViewById(R.id.text_orders_bkm).performClick();
		shows(orders, "您确认要取消该订单吗？");
		ShopTestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		ShopTestSupport.await("the order gone", () -> !ShopTestSupport.visibleText(orders).contains(no));
		assertEquals("-1", view(order.getString("orderID")).getString("orderState"));
		// A track screen opened straight from the order id then shows the cancelled state.
		shows(open(OrderTrackActivity.class, "orderId", order.getString("orderID")), "订单已取消");
	}

	@Test
	public void chargingBookMoneyStaysUnpaidAndTheRecordShowsTheScholarship() throws Exception {
		// yesterday's half hour of reading earns study money (the app asks for it at its start)
		ShopTestSupport.call("jstudy_addStudyLog", "memberID=m1&type=1&studyTimeLength=30&logDate=" + LocalDate.now().minusDays(1));
		ShopTestSupport.call("jstudy_getEarnMoney", "memberID=m1");
		// The newest money log entry, expected to be the scholarship just earned; its dealAmount
		// is the number the record screen must show.
		JSONObject log = ShopTestSupport.call("user_listLog", "memberID=m1&pageCurrent=1&size=10").getJSONArray("dataList").getJSONObject(0);
		double before = balance();
		BookMoneyChargeActivity charge = fromMine("我的书币", BookMoneyChargeActivity.class);
		// The charge screen must show "reader" and the balance as String.valueOf writes the
		// double.
		shows(charge, "reader", String.valueOf(before));
		charge.findViewById(R.id.charge_50).performClick();
		charge.findViewById(R.id.order_pay_zfb).performClick();
		shows(charge, "50元");
		alipayAnswersUnpaid(charge.findViewById(R.id.button_pay_order));
		assertEquals(before, balance(), 0.001);
		charge.findViewById(R.id.LinearLayout_logs).performClick();
		MyBookMoneyActivity record = follow(charge, MyBookMoneyActivity.class);
		// stripTrailingZeros and toPlainString mean a dealAmount of "1.50" is expected as "+1.5".
		shows(record, "学习奖学金", "+" + new BigDecimal(log.getString("dealAmount")).stripTrailingZeros().toPlainString());
	}

	@Test
	public void rentingByTheMonthShowsThePeriodsAndStaysUnpaid() throws Exception {
		RentOrderActivity rent = fromMine("购买会员", RentOrderActivity.class);
		shows(rent, "15元", "20元", "128元", "180元");
		rent.findViewById(R.id.date_30).performClick();
		rent.findViewById(R.id.order_pay_wx).performClick();
		ShadowToast.reset();
		rent.findViewById(R.id.button_pay_order).performClick();
		ShopTestSupport.settle();
		assertNull(ShadowToast.getTextOfLatestToast());
		// After the WeChat attempt the member's enddate is still the empty string.
		assertEquals("", ShopTestSupport.call("user_getUserInfo", "memberID=m1").getString("enddate"));
	}

	@Test
	public void agentProductsListOpenAndPayUnpaid() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.more_agentlesson).performClick();
		AgentProdListActivity list = follow(main, AgentProdListActivity.class);
		shows(list, "团队管理线下课", "财务内训", "提供方：明账学堂", "¥ 3600.00");
		clickItem(list.getWindow().getDecorView(), "团队管理线下课");
		AgentProdViewActivity view = follow(list, AgentProdViewActivity.class);
		shows(view, "¥1980.00", "2380.00", "提供方：知行培训", "两天一夜");
		view.findViewById(R.id.detail_buy).performClick();
		// The buy button opens a popup window rather than a screen; the application shadow's
		// latest popup is the one checked and paid from.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals("付款后客服三个工作日内联系您确认开课时间。", ((TextView) popup.getContentView().findViewById(R.id.tipTxt)).getText().toString());
		popup.getContentView().findViewById(R.id.order_pay_zfb).performClick();
		alipayAnswersUnpaid(popup.getContentView().findViewById(R.id.save));
	}

	@Test
	public void sharingTheAppGoesThroughShareSdkWhichFails() throws Exception {
		MarketActivity market = fromMine("邀请有礼", MarketActivity.class);
		WebView page = market.findViewById(R.id.webview);
		// The loaded page must be the market page that HttpUtil resolves for member m1.
		assertEquals(HttpUtil.resolve("http://www.shop.example/wap/market.jsp?mid=m1"), shadowOf(page).getLastLoadedUrl());
		// the page's invitation and gift links, tapped in turn
		String html = ShopTestSupport.fetch(shadowOf(page).getLastLoadedUrl());
		// Matches href values whose scheme is and or page; the first three matches are tapped in
		// turn.
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"((and|page)://[^\"]*)\"").matcher(html);
		for (int links = 0; links < 3; links++) {
			assertTrue(link.find());
			ShadowToast.reset();
			// shouldOverrideUrlLoading is called directly, as the WebView would call it for a
			// tapped link, and each call must end in the share failure toast.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
			toast("分享失败");
		}
		// what a completed share would do next: the server records it
		ShadowLog.clear();
		market.postShare();
		// The share counts as recorded once the shop.info log tag has the 分享数据提交 message.
		ShopTestSupport.await("the share recorded", () -> ShadowLog.getLogsForTag("shop.info").stream().anyMatch(l -> "分享数据提交".equals(l.msg)));
	}

	// ---- rules and refusals

	@Test
	public void checkOutRefusesWithoutAnAddressOrWithALongRemark() throws Exception {
		clearAddresses();
		addToCart("b101", "纸质书加入购物车");
		CheckInActivity checkIn = open(CheckInActivity.class);
		shows(checkIn, "+ 添加收货地址");
		checkIn.findViewById(R.id.button_submit_order).performClick();
		toast("请填写收货地址");
		// 201 copies of one character exceed the 200-character remark limit by one.
		type(checkIn, R.id.remark_input, String.join("", java.util.Collections.nCopies(201, "字")));
		checkIn.findViewById(R.id.button_submit_order).performClick();
		toast("备注不能超过200个字符");
		// The server on its own refuses an order without address_id, with the error text below.
		assertEquals("address is required", ShopTestSupport.call("order_createOrderForAndroid", "memberID=m1&products="
				+ URLEncoder.encode("[{\"bookId\":\"b101\",\"bookType\":\"1\",\"bookNum\":1}]", "UTF-8")).getString("err_msg"));
	}

	@Test
	public void bookMoneyPaysNothingForAnOrderCancelledMeanwhileNorDoesWeChat() throws Exception {
		double before = balance();
		// an e-book the shop sells itself within the book money: the app pays it with book money
		JSONObject own = order("[{\"bookId\":\"b108\",\"bookType\":\"0\",\"bookNum\":1,\"isGift\":\"0\"}]", "");
		OrderPayActivity pay = open(OrderPayActivity.class, "order_id", own.getString("orderID"));
		shows(pay, "订单支付", "书币（1书币等于1元，只能用于自营商品）");
		// The order is cancelled on the server after the pay screen has loaded, so the screen
		// still offers to pay it.
		ShopTestSupport.call("order_cancel", "order_id=" + own.getString("orderID"));
		pay.findViewById(R.id.button_pay_order).performClick();
		toast("支付失败，请从我的订单中重新进入再试");
		// The failed book money payment leaves the balance as it was and the order in its
		// cancelled state "-1".
		assertEquals(before, balance(), 0.001);
		assertEquals("-1", view(own.getString("orderID")).getString("orderState"));

		JSONObject other = order("[{\"bookId\":\"b103\",\"bookType\":\"0\",\"bookNum\":1,\"isGift\":\"0\"}]", "");
		OrderPayActivity payOther = open(OrderPayActivity.class, "order_id", other.getString("orderID"));
		// b103's 36.00 is shown in full before its order is cancelled in turn.
		shows(payOther, "36.00元");
		ShopTestSupport.call("order_cancel", "order_id=" + other.getString("orderID"));
		payOther.findViewById(R.id.order_pay_wx).performClick();
		payOther.findViewById(R.id.button_pay_order).performClick();
		toast("微信预支付单号获得失败");
	}

	@Test
	public void paymentScreensAskForWhatIsMissing() {
		BookMoneyChargeActivity charge = open(BookMoneyChargeActivity.class);
		// The charge screen checks the amount before the payment method; the rent screen below has
		// a method but no period.
		charge.findViewById(R.id.button_pay_order).performClick();
		toast("请选择充值金额");
		charge.findViewById(R.id.charge_100).performClick();
		charge.findViewById(R.id.button_pay_order).performClick();
		toast("请选择支付方式");
		RentOrderActivity rent = open(RentOrderActivity.class);
		shows(rent, "15元");
		rent.findViewById(R.id.order_pay_zfb).performClick();
		rent.findViewById(R.id.button_pay_order).performClick();
		toast("请选择会员套餐");
	}
}

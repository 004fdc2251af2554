/*
 * Robolectric tests of study groups, each starting from ShopTestSupport.server() and a member
 * stored in preferences by logInAs. A tall screen is set through the qualifiers so long lists lay
 * out more rows as children, because row and shows only search views that exist and are shown, not
 * adapter data. Screens open in a chain: a tap in one activity records an intent, opened takes it
 * from the application's queue and builds the next activity from it, and the actions return
 * toasts, popups or dialogs, which awaitToast, popup and confirm read. Some setup, such as joining
 * or approving members and logging study, goes straight to the server through call before any
 * screen opens.
 */
package com.gardefen.shop.studygroup;

import static com.gardefen.shop.ShopTestSupport.await;
import static com.gardefen.shop.ShopTestSupport.call;
import static com.gardefen.shop.ShopTestSupport.clickText;
import static com.gardefen.shop.ShopTestSupport.findText;
import static com.gardefen.shop.ShopTestSupport.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardefen.reader.R;
import com.gardefen.shop.ShopTestSupport;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.activity.StudyGroupActivity;
import com.gardefen.shop.activity.StudyGroupExpertArticleListActivity;
import com.gardefen.shop.activity.StudyGroupMemberActivity;
import com.gardefen.shop.activity.StudyGroupMemberListActivity;
import com.gardefen.shop.activity.StudyGroupViewActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.studygroup.activity.GroupEditActivity;
import com.gardefen.shop.studygroup.activity.GroupListActivity;
import com.gardefen.shop.studygroup.activity.SearchExpertActivity;
import com.gardefen.shop.studygroup.activity.SearchTaskActivity;
import com.gardefen.shop.studygroup.activity.TaskOverviewActivity;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Study groups: a book's forum, my groups and finding one, a group with its members, notes, tutor and tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class StudyGroupsTest {
	/**
	 * Set in setUp; logInAs and opened both work on this one application.
	 */
	private Application app;

	@Before
	public void setUp() {
		ShopTestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** Stores a log-in of a seed user as the log-in screen does. */
	private void logInAs(String memberID, String nickName) {
		// logIn runs first and the member id and nickname are then overwritten, so one test can
		// switch from one seed user to another.
		ShopTestSupport.logIn(app);
		PreferenceUtil.putString(app, "user_memberid", memberID);
		PreferenceUtil.putString(app, "user_nickname", nickName);
	}

	private static void awaitShows(Activity activity, String... texts) {
		for (String text : texts) {
			// Each text is awaited in turn under its own label, so a timeout names the text that
			// never appeared.
			await(text, () -> visibleText(activity).contains(text));
		}
	}

	private static void awaitToast(String text) {
		// Exact match only; a null toast never equals the text, so polling goes on.
		await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen the last tap opened, started the way the system would. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T opened(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// getNextStartedActivity removes each intent it returns, so intents for other screens are
		// consumed and skipped until one for the wanted class appears.
		while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		assertTrue("opened " + type.getSimpleName(), intent != null);
		// The found intent builds a new activity through setup, which runs create, start and
		// resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The row of a list that shows a text containing the given one. */
	private static View row(ViewGroup list, String text) {
		// Only direct children are searched; in an AdapterView these are the rows laid out now,
		// and the first row that matches wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private static boolean shows(View view, String text) {
		// Only a shown TextView counts, and its text need only contain the given one; buttons are
		// TextViews too, so button labels match.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		// The loop runs only for a ViewGroup and searches its children depth first, stopping at
		// the first match.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Taps the row of a list (or grid) that shows the text. */
	private static void tapRow(AdapterView<?> list, String text) {
		View row = row(list, text);
		// The adapter position comes from the row view itself; the id passed is 0.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	private static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	private static View popup() {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// This is null until some popup has been shown, which is why the note test polls for it.
		return window == null ? null : window.getContentView();
	}

	private static void confirm(String button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the most recent dialog is used, so a button is pressed in the dialog the last tap
		// opened.
		clickText(dialog.getWindow().getDecorView(), button);
	}

	/** The forum of a book on the shelf, opened from the study tab's "本书线上读书会". */
	private StudyGroupActivity openForum() {
		// One book is saved as the shelf's JSON under BOOKSHELF_KEY before MainActivity is built,
		// and the study tab then offers the forum entry that the test waits for.
		BookShelfVo book = new BookShelfVo();
		book.setId("b101");
		book.setName("带队伍的第一年");
		book.setImgurl("/upload/img/book_b101.png");
		book.setType("f");
		book.setIsTryRead("0");
		PreferenceUtil.putString(app, Constant.BOOKSHELF_KEY, BookShelfManager.bookListToJson(Arrays.asList(book)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_tab_mystudy).performClick();
		awaitShows(main, "本书线上读书会");
		clickText(main.getWindow().getDecorView(), "本书线上读书会");
		StudyGroupActivity forum = opened(StudyGroupActivity.class);
		// Waiting for these four texts ensures the forum's subjects and articles have loaded
		// before it is returned.
		awaitShows(forum, "林知远", "第二章的目标分解，大家在团队里怎么用？", "先写季度目标，再拆成每周能检查的动作。", "新经理最常犯的三个错误");
		return forum;
	}

	private static ListView list(Activity activity, int id) {
		// The pull-to-refresh wrapper holds the real ListView, which getRefreshableView returns.
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	@Test
	public void aBooksForumTakesPostsRepliesAndLikes() {
		logInAs("m1", "读书人");
		StudyGroupActivity forum = openForum();
		// Blank content is refused locally, so the toast is asserted without waiting.
		type(forum.getWindow().getDecorView(), R.id.content, "  ");
		forum.findViewById(R.id.button_submit).performClick();
		assertEquals("内容不能少于5个字", ShadowToast.getTextOfLatestToast());

		type(forum.getWindow().getDecorView(), R.id.content, "授权以后怎样跟进才不算插手？");
		forum.findViewById(R.id.button_submit).performClick();
		awaitToast("发布成功");
		awaitShows(forum, "授权以后怎样跟进才不算插手？");
		View mine = row(list(forum, R.id.qa_listview), "授权以后怎样跟进才不算插手？");
		clickText(mine, "回复");
		type(popup(), R.id.reply_input, "约好检查点，只在检查点问进度。");
		popup().findViewById(R.id.LinearLayout_save).performClick();
		awaitToast("评论成功");
		awaitShows(forum, "约好检查点，只在检查点问进度。");

		// The row is looked up again after the reply, because the list has been refilled and the
		// earlier view may no longer be this row.
		mine = row(list(forum, R.id.qa_listview), "授权以后怎样跟进才不算插手？");
		mine.findViewById(R.id.zan_linear).performClick();
		awaitToast("点赞成功");
		// The first like sets the count to 1; a second like on the same post is refused.
		assertEquals("1", ((TextView) row(list(forum, R.id.qa_listview), "授权以后怎样跟进才不算插手？").findViewById(R.id.approveNum)).getText().toString());
		mine.findViewById(R.id.zan_linear).performClick();
		awaitToast("您已点过");
	}

	@Test
	public void aSubjectShowsItsRepliesTakesAReplyToAReplyAndIsCollected() {
		logInAs("m1", "读书人");
		StudyGroupActivity forum = openForum();
		tapRow(list(forum, R.id.qa_listview), "第二章的目标分解，大家在团队里怎么用？");
		StudyGroupViewActivity subject = opened(StudyGroupViewActivity.class);
		awaitShows(subject, "第二章的目标分解，大家在团队里怎么用？", "周晓", "先写季度目标，再拆成每周能检查的动作。", "+收藏");
		String replies = ((TextView) subject.findViewById(R.id.button_reply)).getText().toString();
		// Non-digits are stripped from the button label, so a label such as "回复(3)" gives 3 and
		// the label expected after the reply is "回复(4)".
		int count = Integer.parseInt(replies.replaceAll("\\D", ""));
		clickText(row(list(subject, R.id.qa_listview), "先写季度目标"), "回复");
		type(popup(), R.id.reply_input, "每周的动作写在看板上更容易检查。");
		popup().findViewById(R.id.LinearLayout_save).performClick();
		awaitToast("回复成功");
		ShopTestSupport.await("the reply", () -> shows(list(subject, R.id.qa_listview), "每周的动作写在看板上更容易检查。"));
		View reply = row(list(subject, R.id.qa_listview), "每周的动作写在看板上更容易检查。");
		awaitShows(subject, "回复(" + (count + 1) + ")");
		// The new reply's row quotes the reply it answers, with that reply's author.
		assertTrue(shows(reply, "林知远") && shows(reply, "先写季度目标，再拆成每周能检查的动作。"));

		subject.findViewById(R.id.button_collect).performClick();
		awaitToast("添加收藏成功");
		// Collecting switches the button label between the "+" and "—" forms, and tapping again
		// turns it back.
		awaitShows(subject, "—收藏");
		subject.findViewById(R.id.button_collect).performClick();
		awaitToast("取消收藏成功");
		awaitShows(subject, "+收藏");
	}

	@Test
	public void theForumsMembersAndTheExpertsArticles() throws Exception {
		call("book_getBook", "bookID=b104&memberID=m3");
		logInAs("m1", "读书人");
		StudyGroupActivity forum = openForum();
		forum.findViewById(R.id.linear_member).performClick();
		StudyGroupMemberListActivity members = opened(StudyGroupMemberListActivity.class);
		awaitShows(members, "林知远", "书城小助手", "周晓", "读书人");
		tapRow(list(members, R.id.member_listview), "周晓");
		StudyGroupMemberActivity member = opened(StudyGroupMemberActivity.class);
		awaitShows(member, "周晓", "一线销售手册", "第二章的目标分解，大家在团队里怎么用？", "分钟", "%");

		forum.findViewById(R.id.more_article).performClick();
		StudyGroupExpertArticleListActivity articles = opened(StudyGroupExpertArticleListActivity.class);
		awaitShows(articles, "新经理最常犯的三个错误", "一对一谈话谈什么", "授权的三个层次", "告知、商量、放手。");
		assertFalse(visibleText(articles).contains("小公司要不要做战略"));
	}

	@Test
	public void onlyTheBooksExpertPinsASubject() {
		logInAs("m1", "读书人");
		StudyGroupActivity forum = openForum();
		// Member m1 may not pin the subject; after switching to m2 with a new MainActivity, the
		// pin succeeds.
		clickText(row(list(forum, R.id.qa_listview), "第二章的目标分解"), "置顶");
		awaitToast("设置失败");

		logInAs("m2", "林知远");
		forum = openForum();
		clickText(row(list(forum, R.id.qa_listview), "第二章的目标分解"), "置顶");
		awaitToast("设置成功");
		ListView rows = list(forum, R.id.qa_listview);
		// The pinned subject is expected at child 1 of the ListView, and tapping its pin again
		// also reports success.
		await("the pinned subject first", () -> rows.getChildCount() > 1 && shows(rows.getChildAt(1), "第二章的目标分解"));
		clickText(rows.getChildAt(1), "置顶");
		awaitToast("设置成功");
	}

	private MainActivity studyTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.id_tab_mystudy).performClick();
		// The create-group text marks the study tab as loaded.
		awaitShows(main, "创建学习团队");
		return main;
	}

	/** A group of mine, opened from the study tab's group list. */
	private GroupEditActivity openMyGroup(String name) {
		MainActivity main = studyTab();
		// This tab of the study screen shows my groups in a grid.
		main.findViewById(R.id.tv_tab_4).performClick();
		awaitShows(main, name);
		tapRow((AdapterView<?>) main.findViewById(R.id.myGroupsGridView), name);
		GroupEditActivity group = opened(GroupEditActivity.class);
		// The grid shows a member count after two spaces, so "销售新人读书会  (2)" gives "销售新人读书会", the
		// title the group screen shows.
		awaitShows(group, name.split("  ")[0]);
		return group;
	}

	@Test
	public void findingAndJoiningAGroupThatThenIsMine() throws Exception {
		logInAs("m1", "读书人");
		MainActivity main = studyTab();
		main.findViewById(R.id.tv_tab_4).performClick();
		// An absence cannot be awaited, so pending work is let to finish first and the assertion
		// then shows the group is not yet mine.
		ShopTestSupport.settle();
		assertFalse(visibleText(main).contains("销售新人读书会"));
		clickText(main.getWindow().getDecorView(), "查找学习团队");
		GroupListActivity groups = opened(GroupListActivity.class);
		awaitShows(groups, "销售新人读书会  (1)");
		type(groups.getWindow().getDecorView(), R.id.search_txt, "不存在的团队");
		groups.findViewById(R.id.LinearLayout_search).performClick();
		ShopTestSupport.settle();
		assertFalse(visibleText(groups).contains("销售新人读书会"));
		// With the search text only cleared and no search tap, the full list comes back.
		type(groups.getWindow().getDecorView(), R.id.search_txt, "");
		awaitShows(groups, "销售新人读书会  (1)");

		row(list(groups, R.id.group_list), "销售新人读书会").findViewById(R.id.LinearLayout_join).performClick();
		type(popup(), R.id.name_txt, "读书人");
		type(popup(), R.id.mobile_txt, "1380000");
		popup().findViewById(R.id.sendapply).performClick();
		// A seven-digit mobile is refused locally; the eleven-digit one goes to the server.
		assertEquals("请您填写正确的姓名和手机号", ShadowToast.getTextOfLatestToast());
		type(popup(), R.id.mobile_txt, "13800000000");
		popup().findViewById(R.id.sendapply).performClick();
		awaitToast("申请已发送，请您等待审核");

		agreeToReaderInTheSalesGroup();
		// After the approval the group is in my grid with two members.
		openMyGroup("销售新人读书会  (2)");
	}

	/** The sales group's creater agrees to the seed reader's application, on another phone. */
	private static void agreeToReaderInTheSalesGroup() throws Exception {
		// The group is read as member m3, and every entry of m1 in its user list is approved with
		// state=1; if m1 is absent, nothing is done.
		JSONArray users = call("jgroup_getGroup", "memberID=m3&groupId=g1").getJSONArray("userList");
		for (int i = 0; i < users.length(); i++) {
			if ("m1".equals(users.getJSONObject(i).getString("userId"))) {
				call("jgroup_checkUser", "state=1&groupUserId=" + users.getJSONObject(i).getString("groupUserId"));
			}
		}
	}

	@Test
	public void aMemberSeesTheGroupWithoutTheCreatersControlsAndLeavesIt() throws Exception {
		// m1 joins group g1 through the server, with the user name passed URL-encoded, and is then
		// approved, so the UI starts with m1 already a member.
		call("jgroup_joinGroup", "memberID=m1&userName=%E8%AF%BB%E4%B9%A6%E4%BA%BA&userMobile=13800000000&groupId=g1");
		agreeToReaderInTheSalesGroup();
		logInAs("m1", "读书人");
		GroupEditActivity group = openMyGroup("销售新人读书会");
		ViewGroup users = group.findViewById(R.id.memberListGridView);
		awaitShows(group, "一线销售手册", "周晓", "读书人");
		// A plain member sees neither the assign nor the tutor button.
		assertFalse(group.findViewById(R.id.btn_assign).isShown() || group.findViewById(R.id.btn_expert).isShown());
		// Another member's row offers neither remove nor leave; only the member's own row offers
		// leave.
		assertFalse(shows(row(users, "周晓"), "移除") || shows(row(users, "周晓"), "退出"));
		clickText(row(users, "读书人"), "退出");
		confirm("确定");
		awaitToast("删除小组成员成功");
		await("the reader gone", () -> !visibleText(group).contains("读书人"));
	}

	@Test
	public void aGroupIsCreatedItsApplicantAgreedAndRemovedThenItIsRenamedAndDeleted() throws Exception {
		logInAs("m1", "读书人");
		clickText(studyTab().getWindow().getDecorView(), "创建学习团队");
		GroupEditActivity group = opened(GroupEditActivity.class);
		View screen = group.getWindow().getDecorView();
		type(screen, R.id.groupName, "四个字");
		group.findViewById(R.id.btn_save).performClick();
		// A four-character name fails the length check locally; a name already taken is refused by
		// the server.
		assertEquals("小组名称长度需在5到50个字符之间", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.groupName, "销售新人读书会");
		group.findViewById(R.id.btn_save).performClick();
		awaitToast("该小组名称已存在，请换一个试试");
		type(screen, R.id.groupName, "晨读打卡小分队");
		group.findViewById(R.id.btn_save).performClick();
		awaitToast("保存成功");
		awaitShows(group, "学习团队管理", "读书人", "13800000000");

		String groupId = null;
		JSONArray mine = call("jgroup_getMyGroupList", "memberID=m1").getJSONArray("dataList");
		for (int i = 0; i < mine.length(); i++) {
			// The loop keeps the id of the last entry with this name.
			groupId = "晨读打卡小分队".equals(mine.getJSONObject(i).getString("groupName")) ? mine.getJSONObject(i).getString("groupId") : groupId;
		}
		call("jgroup_joinGroup", "memberID=m3&userName=%E5%91%A8%E6%99%93&userMobile=13800000003&groupId=" + groupId);
		// Member m3 has applied to the new group through the server, and the group is opened again
		// from a fresh study tab so the applicant is listed.
		GroupEditActivity mine2 = openMyGroup("晨读打卡小分队");
		ViewGroup users = mine2.findViewById(R.id.memberListGridView);
		awaitShows(mine2, "周晓");
		clickText(row(users, "周晓"), "同意");
		awaitToast("审核成功");
		// Once approved, the applicant's row offers remove instead of agree.
		await("周晓 a member", () -> shows(row(users, "周晓"), "移除"));
		clickText(row(users, "周晓"), "移除");
		confirm("确定");
		awaitToast("删除小组成员成功");
		await("周晓 gone", () -> !visibleText(mine2).contains("周晓"));

		type(mine2.getWindow().getDecorView(), R.id.groupName, "晨读打卡小分队二");
		mine2.findViewById(R.id.btn_save).performClick();
		awaitToast("保存成功");
		mine2.findViewById(R.id.btn_delete).performClick();
		confirm("确定");
		awaitToast("删除成功");
		assertTrue(mine2.isFinishing());
		// The renamed group's name contains the old one, so this check also shows the renamed
		// group is gone from m1's list.
		assertFalse(call("jgroup_getMyGroupList", "memberID=m1").toString().contains("晨读打卡小分队"));
	}

	@Test
	public void aTasksNoteIsWrittenAndReadBack() {
		logInAs("m3", "周晓");
		GroupEditActivity group = openMyGroup("销售新人读书会");
		ViewGroup tasks = group.findViewById(R.id.taskListGridView);
		awaitShows(group, "一线销售手册");
		clickText(row(tasks, "一线销售手册"), "笔记");
		// popup may still return an earlier window, so the wait is for one that holds the note
		// input.
		await("the note", () -> popup() != null && popup().findViewById(R.id.note_input) != null);
		type(popup(), R.id.note_input, " ");
		popup().findViewById(R.id.LinearLayout_save).performClick();
		assertEquals("笔记内容不能为空", ShadowToast.getTextOfLatestToast());
		type(popup(), R.id.note_input, "拜访前列出三个要问客户的问题。");
		popup().findViewById(R.id.LinearLayout_save).performClick();
		awaitToast("笔记保存成功");
		// The input is cleared before reopening, so the final check shows the text came back from
		// the saved note.
		type(popup(), R.id.note_input, "");
		clickText(row(tasks, "一线销售手册"), "笔记");
		await("the saved note", () -> "拜访前列出三个要问客户的问题。".equals(((TextView) popup().findViewById(R.id.note_input)).getText().toString()));
	}

	@Test
	public void aTutorForTheGroupIsOrderedAndComesBackUnpaid() {
		logInAs("m3", "周晓");
		GroupEditActivity group = openMyGroup("销售新人读书会");
		group.findViewById(R.id.btn_expert).performClick();
		// The tutor button first asks for confirmation in a dialog.
		confirm("继续");
		SearchExpertActivity experts = opened(SearchExpertActivity.class);
		awaitShows(experts, "林知远", "吴慧");
		type(experts.getWindow().getDecorView(), R.id.search_txt, "销售");
		experts.findViewById(R.id.LinearLayout_search).performClick();
		await("only the sales expert", () -> visibleText(experts).contains("陈晓岚") && !visibleText(experts).contains("林知远"));
		clickText(row(list(experts, R.id.searchmore_list), "陈晓岚"), "选TA");
		View pay = popup();
		assertTrue(shows(pay, "200元/月") && shows(pay, "导师服务按月计费"));
		pay.findViewById(R.id.save).performClick();
		// Saving without choosing a payment method is refused locally.
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
		pay.findViewById(R.id.order_pay_wx).performClick();
		pay.findViewById(R.id.save).performClick();
		// The WeChat attempt's outcome is not checked; settle only lets it finish before Alipay is
		// chosen.
		ShopTestSupport.settle();
		pay.findViewById(R.id.order_pay_zfb).performClick();
		pay.findViewById(R.id.save).performClick();
		// String.valueOf keeps a missing toast from matching, as in the other payment waits.
		await("the payment's failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败"));
		assertFalse(visibleText(experts).contains("您已成功购买导师服务"));
	}

	@Test
	public void aTaskIsAssignedItsDatesChangedAndItIsDeleted() {
		logInAs("m3", "周晓");
		GroupEditActivity group = openMyGroup("销售新人读书会");
		group.findViewById(R.id.btn_assign).performClick();
		SearchTaskActivity books = opened(SearchTaskActivity.class);
		awaitShows(books, "带队伍的第一年");
		type(books.getWindow().getDecorView(), R.id.search_txt, "财务");
		books.findViewById(R.id.LinearLayout_search).performClick();
		await("the finance book alone", () -> visibleText(books).contains("看懂财务报表") && !visibleText(books).contains("带队伍的第一年"));
		clickText(row(list(books, R.id.searchmore_list), "看懂财务报表"), "设为任务");
		View dates = popup();
		dates.findViewById(R.id.save).performClick();
		assertEquals("开始日期不能为空", ShadowToast.getTextOfLatestToast());
		// Each date row opens an AlertDialog; its negative button is pressed and the main looper
		// idled, and with both dates set this way the save succeeds.
		for (int id : new int[] { R.id.linear_begindate, R.id.linear_enddate }) {
			dates.findViewById(id).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		dates.findViewById(R.id.save).performClick();
		awaitToast("新建学习任务成功");
		// Creating the task finishes the search screen, and the group screen then lists the book.
		assertTrue(books.isFinishing());
		ViewGroup tasks = group.findViewById(R.id.taskListGridView);
		awaitShows(group, "看懂财务报表");

		clickText(row(tasks, "看懂财务报表"), "设置");
		type(popup(), R.id.beginDateTxt, "2025-07-01");
		// An end date before the begin date is refused by the server.
		type(popup(), R.id.endDateTxt, "2025-06-01");
		popup().findViewById(R.id.save).performClick();
		awaitToast("期限设置失败");
		type(popup(), R.id.endDateTxt, "2025-07-31");
		popup().findViewById(R.id.save).performClick();
		awaitToast("期限设置成功");
		// The saved term shows as the two dates joined by "至".
		awaitShows(group, "2025-07-01 至 2025-07-31");
		clickText(row(tasks, "看懂财务报表"), "删除");
		confirm("确定");
		awaitToast("删除学习任务成功");
		await("the task gone", () -> !visibleText(group).contains("看懂财务报表"));
	}

	@Test
	public void aTasksOverviewShowsEachMembersStudyNotesAndDiscussion() throws Exception {
		// A 30-minute study log and a note for m3 on this book are stored through the server
		// first, so the overview has a member's progress and note to show.
		call("jstudy_addStudyLog", "memberID=m3&type=1&targetID=b104&logDate=2025-05-10&studyTimeLength=30");
		call("jstudy_saveNote", "memberID=m3&targetID=b104&type=book&noteContent=%E5%85%88%E9%97%AE%E9%9C%80%E6%B1%82%E3%80%82");
		logInAs("m3", "周晓");
		GroupEditActivity group = openMyGroup("销售新人读书会");
		awaitShows(group, "一线销售手册");
		clickText(row((ViewGroup) group.findViewById(R.id.taskListGridView), "一线销售手册"), "概览");
		TaskOverviewActivity task = opened(TaskOverviewActivity.class);
		awaitShows(task, "一线销售手册", "周晓", "已学30分钟");
		clickText(row(list(task, R.id.qa_listview), "已学30分钟"), "看笔记");
		await("the member's note", () -> shows(popup(), "先问需求。"));

		// One character is below the five-character minimum and is refused without a server call.
		type(task.getWindow().getDecorView(), R.id.content, "短");
		task.findViewById(R.id.button_submit).performClick();
		assertEquals("内容不能少于5个字", ShadowToast.getTextOfLatestToast());
		type(task.getWindow().getDecorView(), R.id.content, "拜访清单大家用哪一版？");
		task.findViewById(R.id.button_submit).performClick();
		awaitToast("发布成功");
		awaitShows(task, "拜访清单大家用哪一版？");
		View post = row(list(task, R.id.qa_listview), "拜访清单大家用哪一版？");
		assertTrue(shows(post, "周晓"));
		clickText(post, "回复");
		type(popup(), R.id.reply_input, "用第三章末尾那一版。");
		popup().findViewById(R.id.LinearLayout_save).performClick();
		awaitToast("评论成功");
		awaitShows(task, "用第三章末尾那一版。");
		// The post's row is looked up again after the reply has refilled the list.
		row(list(task, R.id.qa_listview), "拜访清单大家用哪一版？").findViewById(R.id.zan_linear).performClick();
		awaitToast("点赞成功");
	}
}

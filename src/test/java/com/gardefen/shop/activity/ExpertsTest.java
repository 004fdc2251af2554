/*
 * Exercises the expert screens under Robolectric against the ShopTestSupport server: an expert's
 * page with following, questions, replies and likes, the full article and answer lists, article
 * reading paid with book money, and the list of followed experts. expertPage is the shared path
 * from MainActivity's expert column to one expert's page. row, rowIndex and clickRow find list
 * rows by their text among the laid-out children only, so tests scroll with setSelection before
 * looking further down. Follow state is kept on the server, so unfollow runs after each test and
 * switches off any follow member m1 still holds.
 */
package com.gardefen.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardefen.reader.R;
import com.gardefen.shop.ShopTestSupport;
import com.gardefen.shop.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExpertsTest {
	@Before
	public void setUp() {
		ShopTestSupport.server();
	}

	/** A test that stopped half way leaves the seed's user following no expert. */
	@After
	public void unfollow() throws Exception {
		for (String id : new String[] {"a1", "a2"}) {
			// jauthor_addFocus toggles, so it is called only for an expert the reply marks as
			// followed; calling it otherwise would start a follow.
			if ("1".equals(ShopTestSupport.call("jauthor_getAuthor", "memberID=m1&authorID=" + id).getJSONObject("author").get("isFocus"))) {
				ShopTestSupport.call("jauthor_addFocus", "memberID=m1&authorID=" + id);
			}
		}
	}

	/** Starts the activity that from asked for last, as the system would. */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	static <T extends Activity> T open(Activity from, Class<T> type) {
		return start(from, type).get();
	}

	static void waitFor(Activity a, String text) {
		ShopTestSupport.await(text, () -> ShopTestSupport.visibleText(a).contains(text));
	}

	static void toast(String text) {
		ShopTestSupport.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The shown row of the list that shows the text, once it shows. */
	static View row(AdapterView<?> list, String text) {
		// Only the children currently laid out are searched, not every adapter item.
		ShopTestSupport.await("a row with " + text, () -> rowIndex(list, text) >= 0);
		return list.getChildAt(rowIndex(list, text));
	}

	private static int rowIndex(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (ShopTestSupport.findText(list.getChildAt(i), text) != null) {
				return i;
			}
		}
		return -1;
	}

	static void clickRow(AdapterView<?> list, String text) {
		View row = row(list, text);
		// The adapter position is the first visible position plus the child's index, e.g. child 2
		// with position 5 first gives 7; the id is passed as 0.
		list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
	}

	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** From the Find tab's column of experts to the first expert's page. */
	static ExpertViewActivity expertPage(MainActivity main) {
		main.findViewById(R.id.id_column_expert).performClick();
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.articleall_list)).getRefreshableView();
		// More than two items are needed before the list is scrolled to position 1.
		ShopTestSupport.await("the experts", () -> list.getCount() > 2);
		list.setSelection(1);
		clickRow(list, "企业管理顾问，带过二十个团队。");
		ExpertViewActivity expert = open(main, ExpertViewActivity.class);
		waitFor(expert, "新经理怎样给老员工布置任务？");
		return expert;
	}

	private static void logIn() {
		ShopTestSupport.logIn(RuntimeEnvironment.getApplication());
	}

	@Test
	public void anExpertsPageFollowsTakesAQuestionAnAnswerAndALike() {
		logIn();
		ExpertViewActivity e = expertPage(main());
		for (String shown : new String[] {"林知远", "新经理最常犯的三个错误", "带队伍的第一年", "新经理的十堂课", "周牧", "共3条回复 >", "先问他的想法，再一起定目标。"}) {
			ShopTestSupport.await(shown, () -> ShopTestSupport.visibleText(e).contains(shown));
		}
		e.findViewById(R.id.join_atten).performClick();
		toast("关注成功");
		// The follow label switches to the minus form once the expert is followed.
		assertEquals("— 关注", text(e, R.id.joinAttenTxt));

		((EditText) e.findViewById(R.id.content)).setText("新人不服管怎么办？");
		e.findViewById(R.id.button_submit).performClick();
		toast("留言成功");
		ListView qa = e.findViewById(R.id.qa_listview);
		View mine = row(qa, "新人不服管怎么办？");
		// The new question appears as the first row.
		assertEquals(0, qa.indexOfChild(mine));
		mine.findViewById(R.id.button_reply).performClick();
		// The reply input opens in a popup window, reached through the application's latest popup.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(R.id.reply_input)).setText("先听他说，再谈规则。");
		popup.findViewById(R.id.LinearLayout_save).performClick();
		toast("回复成功");
		row(qa, "先听他说，再谈规则。");

		row(qa, "新人不服管怎么办？").findViewById(R.id.zan_linear).performClick();
		toast("点赞成功");
		// The new question's like count becomes 1, and a second like by the same member is
		// refused.
		assertEquals("1", text(row(qa, "新人不服管怎么办？"), R.id.approveNum));
		row(qa, "新人不服管怎么办？").findViewById(R.id.zan_linear).performClick();
		toast("您已点过");

		// Unfollowing puts the server back the way the test found it.
		e.findViewById(R.id.join_atten).performClick();
		toast("取消关注成功");
		assertEquals("+ 关注", text(e, R.id.joinAttenTxt));
	}

	@Test
	public void anExpertsArticlesShowInFullBehindMore() {
		ExpertViewActivity e = expertPage(main());
		// The oldest article is not on the expert's page, only on the more list.
		assertFalse(ShopTestSupport.visibleText(e).contains("从做事到带人"));
		e.findViewById(R.id.more_article).performClick();
		ExpertArticleListMoreActivity more = open(e, ExpertArticleListMoreActivity.class);
		ListView list = ((PullToRefreshListView) more.findViewById(R.id.searchmore_list)).getRefreshableView();
		View first = row(list, "新经理最常犯的三个错误");
		// the list shows each article's date and its text without markup
		assertEquals("05月02日", text(first, R.id.pubDate));
		assertFalse(text(first, R.id.summary).contains("<"));
		// Scrolls so that the row of the later article is laid out where row can find it.
		list.setSelection(6);
		row(list, "从做事到带人");
	}

	@Test
	public void questionsNeedALogInAndFiveCharacters() throws Exception {
		ExpertViewActivity e = expertPage(main());
		e.findViewById(R.id.button_submit).performClick();
		toast("请您登录后操作");
		// A guest is sent to the login screen.
		assertEquals(UserLoginActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		logIn();
		((EditText) e.findViewById(R.id.content)).setText("");
		e.findViewById(R.id.button_submit).performClick();
		toast("内容不能少于5个字");
		// the server too keeps no empty question or answer, and likes once
		assertEquals("content is required", ShopTestSupport.call("jqa_addQuestion", "memberID=m1&authorID=a1&content=").getString("err_msg"));
		// %20 is a single space, so whitespace-only content counts as empty.
		assertEquals("content is required", ShopTestSupport.call("jqa_addAnswer", "memberID=m1&subjectID=q801&content=%20").getString("err_msg"));
		assertEquals("member not found", ShopTestSupport.call("jqa_addQuestion", "memberID=&authorID=a1&content=hello").getString("err_msg"));
		assertEquals("success", ShopTestSupport.call("jarticle_addZan", "memberID=m1&targetID=r505").getString("err_msg"));
		// A second like of the same article by the same member returns isZan instead of success.
		assertEquals("isZan", ShopTestSupport.call("jarticle_addZan", "memberID=m1&targetID=r505").getString("err_msg"));
	}

	@Test
	public void anArticleReadsOnLikesFollowsAndTurnsToAnotherChapter() {
		logIn();
		ExpertViewActivity e = expertPage(main());
		clickRow((AdapterView<?>) e.findViewById(R.id.article_list), "新经理最常犯的三个错误");
		ArticleReadActivity a = open(e, ArticleReadActivity.class);
		for (String shown : new String[] {"出自《带队伍的第一年》", "林知远", "第三章 授权与反馈", "新经理的十堂课", "一对一谈话记录表", "一对一谈话谈什么"}) {
			waitFor(a, shown);
		}
		// reading on takes book money: 周晓 has none, 读书人 has some
		PreferenceUtil.putString(a, "user_memberid", "m3");
		a.findViewById(R.id.read_more).performClick();
		toast("您的书币余额不足，请充值后再进行阅读");
		// The read-more button stays when the balance is short.
		assertTrue(a.findViewById(R.id.read_more).isShown());
		// Switching back to m1 on the same screen lets the next attempt go through.
		PreferenceUtil.putString(a, "user_memberid", "m1");
		a.findViewById(R.id.read_more).performClick();
		waitFor(a, "(您已阅读15字)");
		a.findViewById(R.id.zan).performClick();
		toast("点赞成功");
		assertEquals("1", text(a, R.id.zan_num));
		a.findViewById(R.id.zan).performClick();
		toast("已经点赞");
		a.findViewById(R.id.join_atten).performClick();
		toast("关注成功");
		a.findViewById(R.id.join_atten).performClick();
		toast("取消关注成功");
		a.findViewById(R.id.wxshare).performClick();
		toast("分享失败");
		// Picking another chapter in the catalog loads that chapter's article into the same
		// screen.
		clickRow((AdapterView<?>) a.findViewById(R.id.cata_list), "第二章 定目标");
		ShopTestSupport.await("the chapter's article", () -> "目标要写下来".equals(text(a, R.id.title)));
		a.findViewById(R.id.zan).performClick(); // the like goes to the chapter's article
		toast("点赞成功");
	}

	@Test
	public void aQuestionsAnswersListInFullAndTakeLikes() {
		logIn();
		ExpertViewActivity e = expertPage(main());
		// The reply count link is clicked by its text.
		ShopTestSupport.clickText(e.getWindow().getDecorView(), "共3条回复 >");
		AnswerListActivity answers = open(e, AnswerListActivity.class);
		ListView list = ((PullToRefreshListView) answers.findViewById(R.id.answer_list)).getRefreshableView();
		waitFor(answers, "约好检查的时间点。");
		row(list, "讲清楚为什么由他来做。").findViewById(R.id.zan_linear).performClick();
		toast("点赞成功");
		assertEquals("1", text(row(list, "讲清楚为什么由他来做。"), R.id.approveNum));
		row(list, "讲清楚为什么由他来做。").findViewById(R.id.zan_linear).performClick();
		toast("您已点过");
	}

	@Test
	public void anExpertFollowedShowsAmongMyAttentions() {
		logIn();
		MainActivity main = main();
		ExpertViewActivity e = expertPage(main);
		e.findViewById(R.id.join_atten).performClick();
		toast("关注成功");
		main.findViewById(R.id.id_tab_mine).performClick();
		// Waits until the Mine tab has put its menu grid in place.
		ShopTestSupport.await("the Mine tab", () -> main.findViewById(R.id.grid_menus) != null);
		clickRow((GridView) main.findViewById(R.id.grid_menus), "我的关注");
		MyAttentionListActivity mine = open(main, MyAttentionListActivity.class);
		ListView list = ((PullToRefreshListView) mine.findViewById(R.id.expert_list)).getRefreshableView();
		clickRow(list, "企业管理顾问，带过二十个团队。");
		ExpertViewActivity again = open(mine, ExpertViewActivity.class);
		// The page opened from the attention list must already show the followed label.
		ShopTestSupport.await("followed", () -> "— 关注".equals(text(again, R.id.joinAttenTxt)));
		again.findViewById(R.id.join_atten).performClick();
		toast("取消关注成功");
	}
}

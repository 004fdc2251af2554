/*
 * Drives the lesson screens under Robolectric, starting from MainActivity's find tab. It covers a
 * priced video lesson and its failed purchase, the audio player's controls, play list,
 * notification broadcast and sleep timer, the comment thread, and the trial cutoff of a priced
 * audio lesson. Two shadows installed by @Config change device behaviour the app depends on: the
 * phone-state callback waits for the main looper, and the media player keeps playback parameters.
 * Static helpers find views by their shown text, click the row or list item around them, and build
 * the next activity from the intent the previous one recorded. Server effects are read back
 * through ShopTestSupport.call.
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
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.gardefen.reader.R;
import com.gardefen.shop.ShopTestSupport;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** Video and audio lessons: watching, buying (unpaid here), the audio player and its comments. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LessonsTest.PostedCallState.class, LessonsTest.PlayerWithSpeed.class})
public class LessonsTest {
	/**
	 * A device tells a new phone-state listener the call state later, on the main looper;
	 * Robolectric's shadow tells it inside listen(), before AudioPlayerActivity has its player.
	 */
	@Implements(TelephonyManager.class)
	public static class PostedCallState extends ShadowTelephonyManager {
		/**
		 * Only the timing changes: the same listener and flags reach the superclass once the main
		 * looper runs the posted task, so nothing is reported until that looper runs.
		 */
		@Implementation
		@Override
		protected void listen(PhoneStateListener listener, int flags) {
			new Handler(Looper.getMainLooper()).post(() -> super.listen(listener, flags));
		}
	}

	private Application app;

	/** Robolectric's media player has no playback parameters (a device's has); PlayerUtil sets their speed. */
	@Implements(MediaPlayer.class)
	public static class PlayerWithSpeed extends ShadowMediaPlayer {
		/**
		 * Starts as a default PlaybackParams, so getPlaybackParams returns an object before
		 * anything has set one; each shadowed player has its own.
		 */
		private PlaybackParams params = new PlaybackParams();

		@Implementation
		protected PlaybackParams getPlaybackParams() {
			return params;
		}

		@Implementation
		protected void setPlaybackParams(PlaybackParams params) {
			this.params = params;
		}
	}

	@Before
	public void setUp() {
		// Called only for its effect; the returned server is dropped here, unlike
		// MainActivityTest, which keeps it to edit its settings.
		ShopTestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// the media files are not played here: every source is a five-minute track, ready at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
	}

	// Returns a condition rather than a result: the visible text is read again each time the
	// condition is called, and contains() also matches the text inside a longer one.
	static Callable<Boolean> shows(Activity activity, String text) {
		return () -> ShopTestSupport.visibleText(activity).contains(text);
	}

	/** Clicks the row that shows the text: the nearest clickable view around it. */
	static void clickRow(View root, String text) {
		View v = ShopTestSupport.findText(root, text);
		assertNotNull("nothing shows " + text, v);
		// Climbs from the found view until it has its own click listener or sits directly in an
		// AdapterView; the listener check comes first, so a clickable view inside a list row is
		// clicked itself instead of selecting the row.
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof android.widget.AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			// A list child goes through performItemClick, so the AdapterView's item click listener
			// runs with the child's position; the id passed is 0 whatever ids the adapter has.
			list.performItemClick(v, list.getPositionForView(v), 0);
		} else {
			v.performClick();
		}
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each call to next consumes one
		// started screen; the class name check fails the test if a different screen came first.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T awaitNext(Activity from, Class<T> type) {
		// peekNextStartedActivity leaves the intent in place, so the wait does not consume what
		// next then takes; this suits screens that are started only after a server reply.
		ShopTestSupport.await("a screen started from " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, type);
	}

	static int sectionPlays(String lesson) throws Exception {
		return call("jvideo_getVideo", "id=" + lesson).getJSONArray("dataList").getJSONObject(0).getInt("playNum");
	}

	static JSONObject call(String action, String query) throws Exception {
		return ShopTestSupport.call(action, query);
	}

	@Test
	public void watchAPricedVideoLessonFromTheFindTabAndBuyItUnpaid() throws Exception {
		ShopTestSupport.logIn(app);
		// Read before the lesson opens: opening it should raise this count by exactly one, and the
		// wait below compares with equality, so a count that rose by two would never satisfy it.
		int plays = sectionPlays("v301");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShopTestSupport.await("the recommended lessons", shows(main, "新经理的十堂课"));
		clickRow(main.getWindow().getDecorView(), "新经理的十堂课");
		LessonViewActivity lesson = next(main, LessonViewActivity.class);
		ShopTestSupport.await("the lesson", shows(lesson, "第10讲 新经理的十堂课"));
		String text = ShopTestSupport.visibleText(lesson);
		assertTrue(text, text.contains("带团队的十个关键场景") && text.contains("林知远") && text.contains("一对一谈话记录表"));
		// not bought: the buy button; the player has the first section and asks before using mobile data
		assertTrue(text, text.contains("¥99  立即购买") && text.contains("continue to consume traffic"));
		// The page shows the tenth section's heading while the player's own title holds the first
		// section, so the two are asserted separately.
		assertEquals("第1讲 新经理的十堂课", lesson.mJcVideoPlayerStandard.titleTextView.getText().toString());
		ShopTestSupport.await("the section's play counted", () -> sectionPlays("v301") == plays + 1);

		lesson.findViewById(R.id.button_buy).performClick();
		LessonPayActivity pay = awaitNext(lesson, LessonPayActivity.class);
		assertTrue(ShopTestSupport.visibleText(pay).contains("¥99  立即支付"));
		pay.findViewById(R.id.button_pay).performClick();
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
		// WeChat is not installed here; Alipay's SDK can't reach its service and answers a failure
		pay.findViewById(R.id.order_pay_wx).performClick();
		pay.findViewById(R.id.button_pay).performClick();
		ShopTestSupport.settle();
		pay.findViewById(R.id.order_pay_zfb).performClick();
		pay.findViewById(R.id.button_pay).performClick();
		ShopTestSupport.await("Alipay's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("支付失败-"));
		// After both failed attempts no screen was started, and the server still reports "1" for
		// the lesson's isPayable.
		assertNull(shadowOf(pay).getNextStartedActivity());
		assertEquals("1", call("jvideo_getVideo", "memberID=m1&id=v301").getJSONObject("video").getString("isPayable"));
	}

	/** Opens the audio lesson from the find tab and its player on the given section. */
	AudioPlayerActivity openPlayer(String lesson, String section) {
		ShopTestSupport.logIn(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShopTestSupport.await("the recommended lessons", shows(main, lesson));
		clickRow(main.getWindow().getDecorView(), lesson);
		LessonAudioViewActivity view = next(main, LessonAudioViewActivity.class);
		ShopTestSupport.await("the sections", shows(view, section));
		clickRow(view.getWindow().getDecorView(), section);
		AudioPlayerActivity player = next(view, AudioPlayerActivity.class);
		// Returns only after the play button is shown, so callers start from a visible player.
		ShopTestSupport.await("the player ready", () -> player.findViewById(R.id.play).isShown());
		return player;
	}

	static String title(Activity player) {
		return ((TextView) player.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void listenToAnAudioLessonWithItsPlayListAndSleepTimer() {
		// A one-element array because the lambda can only write into an effectively final
		// variable; the create listener overwrites it, so it holds the MediaPlayer created most
		// recently.
		MediaPlayer[] media = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media[0] = mp);
		AudioPlayerActivity player = openPlayer("财报速读", "第1讲 财报速读");
		// The screen's text must begin with the back mark, the lesson title and the section title,
		// each on its own line.
		assertTrue(ShopTestSupport.visibleText(player).startsWith("<\n财报速读\n第1讲 财报速读\n"));
		assertTrue(media[0].isPlaying());
		player.findViewById(R.id.play).performClick();
		assertFalse(media[0].isPlaying());
		player.findViewById(R.id.play).performClick();
		assertTrue(media[0].isPlaying());
		player.findViewById(R.id.next).performClick();
		assertEquals("第2讲 财报速读", title(player));
		// From section 2 the first pre returns to section 1; the second stays there and toasts
		// instead.
		player.findViewById(R.id.pre).performClick();
		player.findViewById(R.id.pre).performClick();
		assertEquals("第1讲 财报速读", title(player));
		assertEquals("已经第一个节目", ShadowToast.getTextOfLatestToast());

		player.findViewById(R.id.showPlayList).performClick();
		AudioPlayListActivity list = next(player, AudioPlayListActivity.class);
		clickRow(list.getWindow().getDecorView(), "第5讲 财报速读");
		assertEquals("第5讲 财报速读", title(player));
		assertTrue(list.isFinishing());
		app.sendBroadcast(new Intent("next")); // the notification's next button
		ShopTestSupport.await("the next section", () -> "第6讲 财报速读".equals(title(player)));

		player.findViewById(R.id.time).performClick();
		AudioPlayTimeActivity timer = next(player, AudioPlayTimeActivity.class);
		clickRow(timer.getWindow().getDecorView(), "30分钟");
		// Thirty minutes counts down from 30:00, so a text starting with 29: shows the timer has
		// run.
		ShopTestSupport.await("the countdown", () -> ((TextView) player.findViewById(R.id.timeViewTxt)).getText().toString().startsWith("29:"));

		// A second activity with the same intent is set up and destroyed; media[0] then holds
		// whichever player was created last, and END is the state a released MediaPlayer is in.
		Robolectric.buildActivity(AudioPlayerActivity.class, player.getIntent()).setup().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(media[0]).getState());
	}

	// Clicks the text in the first shown dialog that is still showing and contains it; dismissed
	// dialogs are skipped, and an AssertionError is thrown when none matches.
	static void clickInDialog(String text) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && ShopTestSupport.findText(d.getWindow().getDecorView(), text) != null) {
				ShopTestSupport.clickText(d.getWindow().getDecorView(), text);
				return;
			}
		}
		throw new AssertionError("no dialog shows " + text);
	}

	/** The list row that shows the text. */
	static View row(View root, String text) {
		View v = ShopTestSupport.findText(root, text);
		assertNotNull("nothing shows " + text, v);
		// Unlike clickRow, this ignores click listeners and stops only at the AdapterView's direct
		// child, so callers can look up buttons anywhere inside the row.
		while (!(v.getParent() instanceof android.widget.AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	@Test
	public void commentOnAnAudioLessonReplyLikeAndReadAllReplies() throws Exception {
		AudioPlayerActivity player = openPlayer("财报速读", "第1讲 财报速读");
		ShopTestSupport.settle();
		// The server's comment total for the lesson's forum, compared after the rejected
		// submission to show nothing was posted.
		int comments = call("jly_getList", "forumID=v304").getJSONObject("pager").getInt("total");
		type(player, R.id.content, "  ");
		player.findViewById(R.id.button_submit).performClick();
		assertEquals("内容不能少于5个字", ShadowToast.getTextOfLatestToast());
		ShopTestSupport.settle();
		assertEquals(comments, call("jly_getList", "forumID=v304").getJSONObject("pager").getInt("total"));

		type(player, R.id.content, "先看现金流量表");
		player.findViewById(R.id.button_submit).performClick();
		ShopTestSupport.await("the comment sent", () -> "留言成功".equals(ShadowToast.getTextOfLatestToast()));
		// Waits also for the input to be emptied after sending, not only for the comment to
		// appear.
		ShopTestSupport.await("the comment listed", () -> ShopTestSupport.visibleText(player).indexOf("先看现金流量表") >= 0
				&& ((TextView) player.findViewById(R.id.content)).getText().length() == 0);
		// Takes the first entry of the forum's dataList as the comment just posted; the two
		// replies below go straight through the server under its id.
		String id = call("jly_getList", "forumID=v304").getJSONArray("dataList").getJSONObject(0).getString("id");
		call("jly_addReply", "memberID=m1&forumID=v304&subjectID=" + id + "&content=%E5%90%8C%E6%84%8F%E8%BF%99%E4%B8%AA%E9%A1%BA%E5%BA%8F");
		call("jly_addReply", "memberID=m1&forumID=v304&subjectID=" + id + "&content=%E5%88%A9%E6%B6%A6%E8%A1%A8%E5%85%B6%E6%AC%A1");

		row(player.getWindow().getDecorView(), "先看现金流量表").findViewById(R.id.button_reply).performClick();
		// The reply form is the latest popup window recorded by the application's shadow; its
		// input and save button are reached through the content view.
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		((TextView) popup.findViewById(R.id.reply_input)).setText("资产负债表最后看");
		popup.findViewById(R.id.LinearLayout_save).performClick();
		ShopTestSupport.await("the reply", shows(player, "资产负债表最后看"));
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());

		View comment = row(player.getWindow().getDecorView(), "先看现金流量表");
		comment.findViewById(R.id.zan_linear).performClick();
		ShopTestSupport.await("the like", () -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// The count is read from the row found before the like, right after its success toast.
		assertEquals("1", ((TextView) comment.findViewById(R.id.approveNum)).getText().toString());
		comment.findViewById(R.id.zan_linear).performClick();
		ShopTestSupport.await("the second like refused", () -> "您已点过".equals(ShadowToast.getTextOfLatestToast()));

		// two replies show under the comment, all three in its reply list
		TextView all = comment.findViewById(R.id.totalReplyNum);
		assertEquals("共3条回复 >", all.getText().toString());
		all.performClick();
		ReplyListActivity replies = next(player, ReplyListActivity.class);
		ShopTestSupport.await("the replies", shows(replies, "利润表其次"));
		String text = ShopTestSupport.visibleText(replies);
		assertTrue(text, text.contains("资产负债表最后看") && text.contains("同意这个顺序"));
	}

	@Test
	public void aPricedAudioLessonNotBoughtStopsAtHalfAndOffersToBuy() throws Exception {
		AudioPlayerActivity player = openPlayer("每日效率晨读", "第1讲 每日效率晨读");
		// Every source lasts 300000 ms, so half is 150 s; advancing the main looper's clock by 160
		// s passes that mark with ten seconds to spare.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(160));
		ShopTestSupport.await("the buy dialog", shows(player, "本产品为付费产品，您已试听50%，如想收听全部，请直接购买"));
		clickInDialog("购买");
		LessonPayActivity pay = awaitNext(player, LessonPayActivity.class);
		assertTrue(ShopTestSupport.visibleText(pay).contains("¥19.9  立即支付"));
	}
}

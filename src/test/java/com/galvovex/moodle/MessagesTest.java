/*
 * Robolectric tests run the home screen's message tab, the chat screen and a toast helper against
 * a stub server that each test instance starts. They check unread marks, red dots on the tab
 * buttons, stored MessageResult rows and what the server received. messageTab signs in, builds
 * HomeActivity through ctrl and opens the message tab. Keeping ctrl lets later steps pause, stop
 * and resume that same activity to make it reload. The helpers rows, row and tap address list rows
 * one past their index, because each list adapter has a header at position 0 and a footer at the
 * end.
 */
package com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.galvovex.moodle.entities.MessageResult;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.lidroid.xutils.db.sqlite.Selector;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * This is the broadcast action the home screen reacts to for new or deleted messages, and its
	 * string is used as it stands.
	 */
	private static final String UPDATE = "com.qq.xgdemo.activity.UPDATE_LISTVIEW";
	private final StubServer server = Harness.server();
	/**
	 * Kept between helper and test so lifecycle steps act on the activity the test is inspecting.
	 */
	private ActivityController<HomeActivity> ctrl;

	@After
	public void stop() {
		Harness.settle();
		server.stop();
	}

	@Test
	public void messageTabSetsTheRedDotsFromTheUnreadCounts() {
		// student2 has no unread private message, but one unread class notification
		HomeActivity home = messageTab("student2");
		rows(home, R.id.pulltorefresh, 0);
		RadioButton news = home.findViewById(R.id.rb_news), notes = home.findViewById(R.id.rb_notification);
		// getCompoundDrawables returns left, top, right and bottom. The notification button's dot
		// is the right drawable (index 2), while the news button's dot is the left one (index 0),
		// which stays empty here.
		assertTrue(Harness.waitFor(() -> notes.getCompoundDrawables()[2] != null));
		assertNull(news.getCompoundDrawables()[0]);
		assertTrue(news.isChecked());
		assertEquals(1, MoodleApplication.classcount);
		assertEquals(0, MoodleApplication.msgcount);
	}

	@Test
	public void conversationsListOnePeerPerRowAndATapMarksItReadAndOpensTheChat() {
		HomeActivity home = messageTab("student1");
		ListView list = rows(home, R.id.pulltorefresh, 2);
		// Row strings read time, subject, text, then "new" while the unread mark is visible.
		assertEquals("2024/06/04 07:00:00|复习|周末一起复习吗？|new", row(list, 0));
		assertEquals("2024/06/04 06:00:00|作业|请按时提交第一次作业。|new", row(list, 1));
		// foundertype 0 selects conversation messages, and both listed messages were stored.
		assertEquals(2, stored("foundertype", 0).size());
		RadioButton news = home.findViewById(R.id.rb_news);
		assertTrue(Harness.waitFor(() -> news.getCompoundDrawables()[0] != null));

		// Tapping the second row opens the chat with its sender, 109. Afterwards only messages
		// from 109 are stored as read (1), while the others stay 0.
		Intent chat = tap(home, list, 1);
		assertEquals(SendMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(109, chat.getIntExtra("userid", -1));
		assertEquals("陈老师", chat.getStringExtra("username"));
		for (MessageResult m : stored("foundertype", 0))
			assertEquals(m.getUseridfrom() == 109 ? 1 : 0, m.getRead());
		// A stop and restart makes the list reload. The tapped row now ends in a bare "|", because
		// its mark exists but is hidden.
		ctrl.pause().stop().restart().resume();
		ListView again = rows(home, R.id.pulltorefresh, 2);
		assertEquals("2024/06/04 06:00:00|作业|请按时提交第一次作业。|", row(again, 1));
		assertTrue(row(again, 0).endsWith("|new"));
		// a read row hides its dot; the subject stays at the left
		View read = again.getAdapter().getView(2, null, again);
		// The view is measured 480 px wide and laid out so that getLeft has a real value. With the
		// dot gone, the subject starts right at the left padding.
		read.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		read.layout(0, 0, 480, read.getMeasuredHeight());
		assertEquals(read.getPaddingLeft(), read.findViewById(R.id.messageName).getLeft());
		// the first load fetched the unread messages, so the server counts none; a new one brings the dot back
		assertTrue(Harness.settle());
		assertNull(news.getCompoundDrawables()[0]);
		server.addMessage(102, 101, 0, "复习", "在图书馆见。");
		// Pausing and resuming asks the server again, and it now counts one unread message.
		ctrl.pause().resume();
		assertTrue(Harness.waitFor(() -> news.getCompoundDrawables()[0] != null));
	}

	@Test
	public void readMarkSurvivesARefreshThatNoLongerListsTheMessageAsUnread() {
		HomeActivity home = messageTab("student1");
		ListView list = rows(home, R.id.pulltorefresh, 2);
		tap(home, list, 0);
		Harness.pull(list);
		assertTrue(ShadowToast.showedToast("正在刷新数据"));
		// The pull has finished once the header's progress bar is no longer visible.
		assertTrue(Harness.waitFor(() -> refreshed(list)));
		assertEquals("2024/06/04 07:00:00|复习|周末一起复习吗？|", row(list, 0));
		assertTrue(row(list, 1).endsWith("|new"));
		// The tap was also sent to the server, which holds the message from 102 as read (1).
		assertEquals(1, server.messages(102, 101).get(0).get("read"));
	}

	@Test
	public void conversationsAreGroupedByPeerNewestFirst() throws Exception {
		HomeActivity home = messageTab("student1");
		ListView list = rows(home, R.id.pulltorefresh, 2);
		// class notifications from the teacher and to 103 are no conversation messages
		MoodleApplication.db.save(message(109, 101, 1900000000L, "班级事务", "周四下午开班会", 3));
		MoodleApplication.db.save(message(101, 103, 1900000000L, "班级事务", "周五交班费", 3));
		// outbox only: 103 got an old and then the newest message, after one to 104
		MoodleApplication.db.save(message(101, 103, 1717000100L, "发给王五的新消息", "早", 0));
		MoodleApplication.db.save(message(101, 104, 1717000200L, "发给赵六的新消息", "在吗", 0));
		MoodleApplication.db.save(message(101, 103, 1717000300L, "发给王五的新消息", "晚", 0));
		server.addMessage(109, 101, 0, "新作业", "第二次作业已布置。");
		// The expected order is by each peer's newest message: the new one from 109, then 102's,
		// then 103's latest ("晚"), then 104's. The two type 3 notifications do not appear.
		// Subtracting 2 removes the header and footer, leaving 4 rows.
		Harness.pull(list);
		assertTrue(Harness.waitFor(() -> row(list, 0).contains("|新作业|第二次作业已布置。|")));
		assertEquals(4, list.getAdapter().getCount() - 2);
		assertTrue(row(list, 1).contains("|复习|"));
		assertTrue(row(list, 2).contains("|发给王五的新消息|晚|"));
		assertTrue(row(list, 3).contains("|发给赵六的新消息|在吗|"));
	}

	@Test
	public void notificationFromThePushOpensTheNotificationListThatDropsRecalledOnes() throws Exception {
		// The flags are set before setup because the screen must open straight on the message tab
		// with the notification list checked. isbackground is cleared once the activity exists.
		MoodleApplication.isNotify = true;
		MoodleApplication.isbackground = true;
		MoodleApplication.notifyType = 1;
		Harness.signIn(server, "student1");
		ctrl = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = ctrl.get();
		MoodleApplication.isbackground = false;
		assertTrue(((RadioButton) home.findViewById(R.id.message_btn)).isChecked());
		// xl_list is the notification list, not the conversation list.
		ListView list = rows(home, R.id.xl_list, 1);
		assertTrue(((RadioButton) home.findViewById(R.id.rb_notification)).isChecked());
		// Notification rows read subject, text, sender name, then time.
		assertEquals("班级事务|周四下午开班会。|陈老师|2024/06/04 11:00", row(list, 0));
		assertTrue(Harness.waitFor(() -> stored("foundertype", 3).size() == 1));

		// back on the screen, a refresh that only recalls the notification still tells the list
		ctrl.pause().stop().restart().resume();
		// A one-element array lets the anonymous observer set a flag that the lambda below can
		// read.
		boolean[] told = new boolean[1];
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				told[0] = true;
			}
		});
		for (Map<String, Object> m : server.messages(109, 101))
			if (m.get("subject").equals("班级事务"))
				server.recallMessage(((Number) m.get("id")).intValue());
		Harness.pull(list);
		assertTrue(Harness.waitFor(() -> told[0]));
		// The stored row keeps the raw text. The list shows the part before "#*" as the subject
		// and the rest as the text.
		server.addMessage(109, 101, 3, "班级事务", "班费#*周五交班费");
		Harness.pull(list);
		assertTrue(Harness.waitFor(() -> row(list, 0).startsWith("班费|周五交班费|陈老师|")));
		// A count of 3 is header, one notification row and footer, so the recalled notification is
		// gone from the list.
		assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 3));
		assertTrue(Harness.waitFor(() -> stored("foundertype", 3).size() == 1
				&& stored("foundertype", 3).get(0).getSmallmessage().equals("班费#*周五交班费")));
	}

	@Test
	public void chatShowsTheHistorySendsAndTheOtherUserGetsIt() throws Exception {
		SendMessageActivity chat = chatWithTeacher();
		ListView history = chat.findViewById(R.id.chatMessage);
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("陈老师", ((TextView) chat.findViewById(R.id.sendName)).getText().toString());
		// The default time zone is fixed only around rendering the row, so the timestamp text does
		// not depend on the machine. finally restores it even if the assertion fails.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertTrue(Harness.texts(history.getAdapter().getView(0, null, history)).contains("2024-06-04 14:00"));
		} finally {
			TimeZone.setDefault(zone);
		}
		TextView box = chat.findViewById(R.id.messageContent);
		box.setText("老师，第二题怎么做？");
		chat.findViewById(R.id.sendMessage).performClick();
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("消息已发送")));
		// The box is cleared only after the send succeeds. The failing cases below keep the text.
		assertEquals("", box.getText().toString());
		ListView now = chat.findViewById(R.id.chatMessage);
		assertEquals(2, now.getAdapter().getCount());
		assertTrue(Harness.texts(now.getAdapter().getView(1, null, now)).contains("老师，第二题怎么做？"));
		List<Map<String, Object>> got = server.messages(101, 109);
		assertEquals("老师，第二题怎么做？", got.get(got.size() - 1).get("text"));
		// Exactly one row from 101 to 109 is stored, the message just sent.
		assertEquals(1, MoodleApplication.db.findAll(Selector.from(MessageResult.class).where("useridfrom", "=", 101)
				.and("useridto", "=", 109)).size());
	}

	@Test
	public void chatKeepsTextThatIsRefusedOrNotSentAndCanSendItAgain() {
		Harness.signIn(server, "student1");
		// a chat with oneself, as the reply on the own profile opens it: the server refuses it
		Intent self = new Intent().putExtra("userid", 101).putExtra("username", "张三");
		SendMessageActivity chat = Robolectric.buildActivity(SendMessageActivity.class, self).setup().get();
		TextView box = chat.findViewById(R.id.messageContent);
		View send = chat.findViewById(R.id.sendMessage);
		box.setText("记得交作业");
		send.performClick();
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("无法发送该消息")));
		assertEquals("记得交作业", box.getText().toString());
		assertTrue(send.isEnabled());
		// With the server stopped, the button is disabled while the send is tried and enabled
		// again once it fails. The text stays in place for another try.
		server.stop();
		send.performClick();
		assertFalse(send.isEnabled());
		assertTrue(Harness.waitFor(send::isEnabled));
		assertEquals("记得交作业", box.getText().toString());
	}

	@Test
	public void toastFromAThreadWithoutLooperShowsAndTheThreadEnds() throws Exception {
		// The toast is shown from a plain thread that has no Looper. Joining with a 5 s limit and
		// finding the thread no longer alive shows the helper does not block it.
		Thread t = new Thread(() -> MyAlertMessage.showToast("已保存", RuntimeEnvironment.getApplication()));
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse(t.isAlive());
		assertTrue(Harness.waitFor(() -> ShadowToast.showedCustomToast("已保存", R.id.message)));
	}

	@Test
	public void emptyChatTextIsNotSent() throws Exception {
		SendMessageActivity chat = chatWithTeacher();
		chat.findViewById(R.id.sendMessage).performClick();
		// An empty box produces this toast, and no message is sent.
		assertEquals("发送消息不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsIconSwapsListAndSettingsAndEachSwitchIsStored() {
		HomeActivity home = messageTab("student1");
		rows(home, R.id.pulltorefresh, 2);
		home.findViewById(R.id.message_set).performClick();
		// The settings icon swaps the views: the switches appear and the pull-to-refresh list
		// leaves the hierarchy.
		assertTrue(Harness.waitFor(() -> home.findViewById(R.id.message_push) != null));
		assertNull(home.findViewById(R.id.pulltorefresh));
		SharedPreferences prefs = home.getSharedPreferences("message", Context.MODE_PRIVATE);
		// ids and keys are paired by index. Each switch starts on, since a missing key reads as
		// true, and one click stores false under its key. A second click on push stores true
		// again.
		int[] ids = { R.id.message_push, R.id.message_remind, R.id.message_grade, R.id.message_system,
				R.id.message_textbook, R.id.message_teacher };
		String[] keys = { "push", "remind", "grade", "system", "textbook", "teacher" };
		for (int i = 0; i < ids.length; i++) {
			home.findViewById(ids[i]).performClick();
			assertFalse(keys[i], prefs.getBoolean(keys[i], true));
		}
		home.findViewById(R.id.message_push).performClick();
		assertTrue(prefs.getBoolean("push", false));
		home.findViewById(R.id.message_set).performClick();
		assertTrue(Harness.waitFor(() -> home.findViewById(R.id.pulltorefresh) != null));
		assertNull(home.findViewById(R.id.message_push));
	}

	@Test
	public void newMessageBroadcastInFrontShowsAToast() {
		HomeActivity home = messageTab("student1");
		home.sendBroadcast(new Intent(UPDATE));
		assertTrue(Harness.waitFor(() -> ShadowToast.showedToast("有新消息了")));
	}

	@Test
	public void broadcastWithDelinfoDeletesThatRowAndBackgroundShowsNothing() throws Exception {
		HomeActivity home = messageTab("student1");
		rows(home, R.id.pulltorefresh, 2);
		// notifyTypeLarge is set to 3 first, so the next checks can show that the broadcast resets
		// it to 0.
		MoodleApplication.notifyTypeLarge = 3;
		// delinfo names one message by sender and creation time. Only that stored row is deleted,
		// leaving the message from 109.
		home.sendBroadcast(new Intent(UPDATE).putExtra("delinfo", "{\"useridfrom\":102,\"timecreated\":1717484400}"));
		assertTrue(Harness.waitFor(() -> stored("foundertype", 0).size() == 1));
		assertEquals(109, stored("foundertype", 0).get(0).getUseridfrom());
		assertEquals(0, MoodleApplication.notifyTypeLarge);
		MoodleApplication.isbackground = true;
		home.sendBroadcast(new Intent(UPDATE));
		// Idling the main looper runs any pending work, so a toast shown in the background would
		// already be counted here.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	private HomeActivity messageTab(String user) {
		Harness.signIn(server, user);
		ctrl = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = ctrl.get();
		home.findViewById(R.id.message_btn).performClick();
		return home;
	}

	private SendMessageActivity chatWithTeacher() throws Exception {
		HomeActivity home = messageTab("student1");
		ListView list = rows(home, R.id.pulltorefresh, 2);
		// A class notification from 109 is stored before the chat with 109 opens.
		MoodleApplication.db.save(message(109, 101, 1717498800L, "班级事务", "周四下午开班会", 3));
		// Row 1 is the message from 109, so the started Intent opens the chat with 109.
		SendMessageActivity chat = (SendMessageActivity) Harness.launch(tap(home, list, 1));
		assertNotNull(chat.findViewById(R.id.chatMessage));
		return chat;
	}

	/** Waits until the list with that id shows at least n rows (besides its header and footer). */
	private static ListView rows(Activity a, int id, int n) {
		ListView[] l = new ListView[1];
		// The list is looked up again on every poll, because the message tab can swap its views,
		// as the settings test shows. Subtracting 2 removes the header and footer.
		assertTrue(Harness.waitFor(() -> (l[0] = a.findViewById(id)) != null && l[0].getAdapter() != null
				&& l[0].getAdapter().getCount() - 2 >= n));
		return l[0];
	}

	/** The texts of row i joined by "|", and "new" last when the unread mark shows. */
	private static String row(ListView list, int i) {
		// i + 1 skips the header at position 0.
		View v = list.getAdapter().getView(i + 1, null, list);
		List<String> t = new ArrayList<>(Harness.texts(v));
		View mark = v.findViewById(R.id.new_message);
		// There are three outcomes: a row with no mark view adds nothing, a visible mark adds
		// "|new", and a hidden mark adds "|".
		return String.join("|", t) + (mark == null ? "" : mark.getVisibility() == View.VISIBLE ? "|new" : "|");
	}

	private static boolean refreshed(ListView list) {
		// Position 0 is the header, which shows the refresh progress.
		return list.getAdapter().getView(0, null, list).findViewById(R.id.xlistview_header_progressbar).getVisibility() != View.VISIBLE;
	}

	private static Intent tap(Activity home, ListView list, int i) {
		// The row view, position and id are all i + 1, which skips the header.
		list.performItemClick(list.getAdapter().getView(i + 1, null, list), i + 1, i + 1);
		return shadowOf(home).getNextStartedActivity();
	}

	private static List<MessageResult> stored(String column, int value) {
		try {
			// Checked exceptions are wrapped so that callers inside waitFor lambdas do not have to
			// declare them.
			List<MessageResult> l = MoodleApplication.db.findAll(Selector.from(MessageResult.class).where(column, "=", value));
			return l == null ? new ArrayList<MessageResult>() : l;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The row id is left unset, so each saved message is stored as a new row.
	 */
	private static MessageResult message(int from, int to, long time, String subject, String text, int type) {
		MessageResult m = new MessageResult();
		m.setUseridfrom(from);
		m.setUseridto(to);
		m.setTimecreated(time);
		m.setSubject(subject);
		m.setSmallmessage(text);
		m.setFounderType(type);
		return m;
	}
}

/*
 * Drives the forum screens against the stub server: the topic list, a discussion with its replies,
 * the reply form and the new-topic form. Each test signs a user in through Harness and starts a
 * screen with the extras its caller would pass. The tests then wait for texts to show, check what
 * reached the server and the stored rows, and hand results from child screens back with
 * receiveResult so the parent reloads. The server is created per test instance, and after each
 * test pending requests are settled before it stops.
 */
package com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.galvovex.moodle.entities.ReplyDescription;
import com.galvovex.moodle.entities.ReplyPosts;
import com.galvovex.moodle.entities.TalkList;
import com.lidroid.xutils.db.sqlite.Selector;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a new server and reset static
	 * app state.
	 */
	private final StubServer server = Harness.server();

	@After
	public void stop() {
		// Lets running requests and their main-thread handling finish first, so no answer of this
		// test is handled after its server has gone.
		Harness.settle();
		server.stop();
	}

	/** The forum module of course 11 as CourseAllFragment starts it (id = instance, name, summary, numreplies). */
	private Activity topics(String user, int forum) {
		// Signs in first; the one-argument overload below reuses the current sign-in and is used
		// to reopen the list.
		Harness.signIn(server, user);
		return topics(forum);
	}

	private Activity topics(int forum) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), TalkActivity.class);
		// The cast picks the String overload of putExtra for the null summary; the reply count
		// travels as the string "2".
		it.putExtra("id", forum).putExtra("title", "课程讨论区").putExtra("summary", (String) null).putExtra("numreplies", "2");
		return Robolectric.buildActivity(TalkActivity.class, it).setup().get();
	}

	private static List<String> texts(Activity a) {
		List<String> t = Harness.texts(a.getWindow().getDecorView());
		// Texts that start with a space are kept as they are, so a reply count such as " 2" stays
		// apart from trimmed titles and names.
		t.replaceAll(x -> x.startsWith(" ") ? x : x.trim());
		return t;
	}

	private static boolean shows(Activity a, String... wanted) {
		// Gives false, not an exception, if the texts have not all shown after waitFor's 100
		// rounds of 100ms looper time.
		return Harness.waitFor(() -> texts(a).containsAll(Arrays.asList(wanted)));
	}

	private static String toast() {
		// Null when no toast has shown since the last ShadowToast.reset.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks the topic row with that name, as the user would; returns the started discussion intent. */
	private static IntentForResult open(Activity talk, String name) {
		ListView list = talk.findViewById(R.id.talk_listview);
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			// The instanceof check skips the pull header and footer rows, whose items are not
			// TalkList; the position is also passed as the row id.
			if (o instanceof TalkList && name.equals(((TalkList) o).getName())) {
				list.performItemClick(null, i, i);
			}
		}
		return shadowOf(talk).getNextStartedActivityForResult();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static Activity launch(IntentForResult started) {
		return Harness.launch(started.intent);
	}

	private List<Map<String, Object>> posts(int discussion) {
		// Looks only in forum 51, so a discussion id from another forum yields null.
		for (Map<String, Object> d : server.discussions(51)) {
			if (((Number) d.get("id")).intValue() == discussion) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> ps = (List<Map<String, Object>>) d.get("posts");
				return ps;
			}
		}
		return null;
	}

	private static String time(String pattern, long seconds) {
		// Formats in the JVM's default time zone, the same zone the expected screen label is
		// checked against.
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000L));
	}

	@Test
	public void topicsAreLoadedStoredAndRefreshedByPulling() throws Exception {
		Activity talk = topics("student1", 51);
		// Reply counts show with a leading space; the one reply of discussion 2 is " 1".
		assertTrue(shows(talk, "欢迎来到讨论区", "陈老师", " 2", time("MM-dd HH:mm", 1717207200), "第一章第3题怎么做？", "张三", " 1"));
		assertTrue(texts(talk).containsAll(Arrays.asList("课程讨论", "无内容", "话题 2")));
		// Both topics are stored under their forum id.
		assertEquals(2, MoodleApplication.db.findAll(Selector.from(TalkList.class).where("forum", "=", 51)).size());

		// The server now has a second reply, but the reopened list first shows " 1"; only the pull
		// refresh fetches the new count.
		server.addPost(2, "student2", "<p>我也不会。</p>");
		talk.finish();
		Activity again = topics(51);
		assertTrue(shows(again, "第一章第3题怎么做？", " 1"));
		// Harness.pull moves 450px down in all, which opens the header by 250px, past the 60dp
		// threshold at densities up to about 4.
		Harness.pull(again.findViewById(R.id.talk_listview));
		assertEquals("正在刷新数据", toast());
		assertTrue(Harness.waitFor(() -> !texts(again).contains(" 1")));
		// After the refresh both topics read " 2".
		assertEquals(2, texts(again).stream().filter(" 2"::equals).count());
	}

	@Test
	public void newTopicIsPostedAndTheTopicListReloads() {
		Activity talk = topics("student1", 51);
		assertTrue(shows(talk, "欢迎来到讨论区"));
		talk.findViewById(R.id.add_topic).performClick();
		IntentForResult started = shadowOf(talk).getNextStartedActivityForResult();
		// The topic list starts the form for a result with this request code.
		assertEquals(12587, started.requestCode);
		Activity add = launch(started);
		assertTrue(add instanceof AddTitleActivity);
		assertTrue(texts(add).contains("课程讨论区"));
		type(add, R.id.add_subject, "期中考试范围");
		type(add, R.id.add_title, "请问期中考哪几章？");
		add.findViewById(R.id.add_commit).performClick();
		assertTrue(Harness.waitFor(add::isFinishing));
		// The form finishes with this result code, which the topic list is handed back below.
		assertEquals(24586, shadowOf(add).getResultCode());
		// The new discussion comes after the two existing ones, at index 2.
		Map<String, Object> made = server.discussions(51).get(2);
		assertEquals("期中考试范围", made.get("name"));
		assertEquals("请问期中考哪几章？", made.get("message"));
		assertEquals(101, ((Number) made.get("userid")).intValue());

		// Delivering the form's result is what makes the topic list reload and show the new topic.
		shadowOf(talk).receiveResult(started.intent, 24586, shadowOf(add).getResultIntent());
		assertTrue(shows(talk, "期中考试范围", "欢迎来到讨论区", "第一章第3题怎么做？"));
	}

	@Test
	public void discussionShowsOpeningPostAndRepliesAndRefreshes() throws Exception {
		Activity talk = topics("student1", 51);
		assertTrue(shows(talk, "欢迎来到讨论区"));
		IntentForResult started = open(talk, "欢迎来到讨论区");
		assertEquals(5468, started.requestCode);
		// The discussion screen gets the topic's discussion id.
		assertEquals(1, started.intent.getIntExtra("id", 0));
		Activity rm = launch(started);
		assertTrue(rm instanceof ReplyMessageActivity);
		assertTrue(shows(rm, "讨论详情", "陈老师", "大家有问题可以在这里提问。", "欢迎来到讨论区", time("yyyy-MM-dd HH:mm", 1717200000), "老师好！", "收到。"));
		List<String> t = texts(rm);
		// Replies are listed newest first.
		assertTrue("newest reply first", t.indexOf("收到。") < t.indexOf("老师好！"));
		ListView replies = rm.findViewById(R.id.reply_message);
		// The server holds three posts for discussion 1, and this list has two children, so the
		// opening post is shown outside this list.
		assertEquals(2, replies.getChildCount());
		assertEquals(2, MoodleApplication.db.findAll(Selector.from(ReplyPosts.class).where("discussion", "=", 1)).size());
		assertNotNull(MoodleApplication.db.findFirst(Selector.from(ReplyDescription.class).where("discussion", "=", 1)));

		server.addPost(1, "teacher1", "<p>期中考试下周进行。</p>");
		// The refresh button fetches again and should show the post added on the server.
		rm.findViewById(R.id.refresh).performClick();
		assertEquals("正在刷新数据", toast());
		assertTrue(shows(rm, "期中考试下周进行。", "老师好！", "收到。"));
		assertEquals(3, replies.getChildCount());
		assertTrue(texts(rm).indexOf("期中考试下周进行。") < texts(rm).indexOf("收到。"));
	}

	@Test
	public void replyIsPostedAndDiscussionAndTopicsReload() {
		Activity talk = topics("student1", 51);
		assertTrue(shows(talk, "欢迎来到讨论区"));
		IntentForResult toDiscussion = open(talk, "欢迎来到讨论区");
		Activity rm = launch(toDiscussion);
		assertTrue(shows(rm, "收到。"));
		rm.findViewById(R.id.reply_reply).performClick();
		IntentForResult toReply = shadowOf(rm).getNextStartedActivityForResult();
		assertEquals(12534, toReply.requestCode);
		Activity reply = launch(toReply);
		assertTrue(reply instanceof ReplyActivity);
		assertTrue(texts(reply).containsAll(Arrays.asList("欢迎来到讨论区", "课程讨论区", "大家有问题可以在这里提问。")));

		reply.findViewById(R.id.reply_replymessage).performClick();
		// An empty message is refused on the device with a toast, and the server still holds three
		// posts.
		assertEquals("\u586b\u5199\u6d88\u606f", toast());
		assertEquals(3, posts(1).size());

		type(reply, R.id.reply_message, "谢谢老师");
		reply.findViewById(R.id.reply_replymessage).performClick();
		assertTrue(Harness.waitFor(reply::isFinishing));
		assertEquals(6871, shadowOf(reply).getResultCode());
		Map<String, Object> p = posts(1).get(3);
		assertEquals("谢谢老师", p.get("message"));
		// The reply is posted under the opening post and takes over its subject.
		assertEquals(posts(1).get(0).get("id"), p.get("parent"));
		assertEquals("欢迎来到讨论区", p.get("subject"));

		shadowOf(rm).receiveResult(toReply.intent, 6871, shadowOf(reply).getResultIntent());
		assertTrue(shows(rm, "谢谢老师", "收到。"));
		// After reloading, the discussion screen sets its own result for the topic list, which
		// then reloads its counts and shows " 3".
		assertEquals(8479, shadowOf(rm).getResultCode());
		shadowOf(talk).receiveResult(toDiscussion.intent, 8479, shadowOf(rm).getResultIntent());
		assertTrue(shows(talk, " 3"));
	}

	@Test
	public void emptyForumAndForumWithoutAccessShowTheirMessages() {
		server.deleteDiscussion(1);
		server.deleteDiscussion(2);
		Activity talk = topics("student1", 51);
		// With both discussions deleted, the list shows no rows and a toast asks the user to add a
		// topic.
		assertTrue(Harness.waitFor(() -> "暂无话题，请点击右上角添加话题".equals(toast())));
		// Only the two fixed rows of the pull-to-refresh list remain.
		assertEquals("pull header and footer only", 2, ((ListView) talk.findViewById(R.id.talk_listview)).getCount());

		// student3 signs in and asks for forum 52; the server refuses with its message and the
		// topic never shows.
		Activity other = topics("student3", 52);
		assertTrue(Harness.waitFor(() -> "课程或活动无法访问。".equals(toast())));
		assertFalse(texts(other).contains("Introduce yourself"));
	}

	@Test
	public void newTopicNeedsTitleAndTextAndShowsTheServersRefusal() {
		Harness.signIn(server, "student1");
		Intent it = new Intent(RuntimeEnvironment.getApplication(), AddTitleActivity.class).putExtra("forumid", 51).putExtra("forumname", "课程讨论区");
		Activity add = Harness.launch(it);
		// Any empty field is refused on the device with the same toast; the reset makes each round
		// assert its own toast, not one left from an earlier round.
		String[][] cases = { { "", "" }, { "标题", "" }, { "", "正文" } };
		for (String[] c : cases) {
			ShadowToast.reset();
			type(add, R.id.add_subject, c[0]);
			type(add, R.id.add_title, c[1]);
			add.findViewById(R.id.add_commit).performClick();
			assertEquals("请填写标题或正文", toast());
		}
		// A title of spaces passes the check on the device but is refused by the server; the form
		// stays open and no discussion is added.
		type(add, R.id.add_subject, "  ");
		type(add, R.id.add_title, "正文");
		add.findViewById(R.id.add_commit).performClick();
		assertTrue(Harness.waitFor(() -> "标题和内容不能为空".equals(toast())));
		assertFalse(add.isFinishing());
		assertEquals(2, server.discussions(51).size());
	}

	@Test
	public void refusedDiscussionAndReplyAndANetworkFailure() {
		Harness.signIn(server, "student3");
		// student3 opens discussion 3, which it may not read: the content never shows, and the
		// reply button starts nothing.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ReplyMessageActivity.class).putExtra("id", 3).putExtra("title", "英语角").putExtra("userid", 102);
		Activity rm = Harness.launch(it);
		assertFalse(Harness.waitFor(() -> texts(rm).contains("Introduce yourself")));
		rm.findViewById(R.id.reply_reply).performClick();
		assertEquals(null, shadowOf(rm).getNextStartedActivity());

		Harness.signIn(server, "student1");
		Intent r = new Intent(RuntimeEnvironment.getApplication(), ReplyActivity.class).putExtra("subject", "欢迎来到讨论区").putExtra("message", "大家有问题可以在这里提问。")
				.putExtra("titleName", "课程讨论区").putExtra("discussion", 1).putExtra("parent", 1);
		Activity reply = Harness.launch(r);
		// A reply of spaces reaches the server and is refused; the send button is clickable again
		// and no post is added.
		type(reply, R.id.reply_message, "   ");
		View send = reply.findViewById(R.id.reply_replymessage);
		send.performClick();
		assertTrue(Harness.waitFor(() -> "回复内容不能为空".equals(toast())));
		assertFalse(reply.isFinishing());
		assertTrue(send.isClickable());
		assertEquals(3, posts(1).size());
		// a discussion removed meanwhile is refused with a message but no result
		server.deleteDiscussion(1);
		type(reply, R.id.reply_message, "谢谢老师");
		send.performClick();
		assertTrue(Harness.waitFor(() -> "课程或活动无法访问。".equals(toast())));
		assertTrue(send.isClickable());

		// With the server stopped, opening a discussion fails, shows a toast and closes the
		// screen. Sending a reply shows a toast and re-enables the button without closing the
		// form.
		server.stop();
		// putExtra changes the earlier intent in place, so the same screen is opened for
		// discussion 1.
		Activity failed = Harness.launch(it.putExtra("id", 1));
		assertTrue(Harness.waitFor(failed::isFinishing));
		assertNotNull(toast());
		// Cleared so that the wait below only counts a toast caused by this send.
		ShadowToast.reset();
		send.performClick();
		assertTrue(Harness.waitFor(() -> toast() != null && send.isClickable()));
		assertFalse(reply.isFinishing());
	}
}

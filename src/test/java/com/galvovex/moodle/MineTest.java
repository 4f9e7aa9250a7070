/*
 * Exercises the "Mine" tab of the home screen and the screens it opens, running the app under
 * Robolectric against a per-test stub server. Most tests first sign in through Harness and store
 * the user's own row, as a password sign-in does. They then drive views by id and wait on
 * background loads through until/Harness.waitFor. Many checks read both the screen texts and the
 * local database (MoodleApplication.db) or shared preferences, because several screens show stored
 * rows first and fetch from the server only when nothing is stored or on a pull.
 * MoodleApplication.token is static, so tests that swap in an expired token restore it before any
 * call that must succeed.
 */
package com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galvovex.moodle.activity.DownloadManageActivity;
import com.galvovex.moodle.activity.FeedActivity;
import com.galvovex.moodle.activity.UserClass;
import com.galvovex.moodle.activity.UserMessage;
import com.galvovex.moodle.beans.StudentBean;
import com.galvovex.moodle.beans.UserResult;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.StudentInfo;
import com.galvovex.moodle.entities.User;
import com.galvovex.moodle.utils.BeanAdapter;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.GsonUtils;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MineTest {
	/**
	 * A fresh stub server comes from Harness for each test instance; every test signs in against
	 * it, and stop() shuts it down afterwards.
	 */
	private final StubServer server = Harness.server();

	@After
	public void stop() {
		// Pending background work is settled before the server stops, so late requests from this
		// test still reach a running server.
		Harness.settle();
		server.stop();
	}

	/** Signs in as a password sign-in does (it also stores the user's own row), opens home and checks its Mine tab. */
	private Activity mine(String user) throws Exception {
		// Harness.signIn alone does not store the signed-in user's row, so storeUser adds it; the
		// header and profile read that row.
		Harness.signIn(server, user);
		storeUser(MoodleApplication.userId);
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((RadioButton) home.findViewById(R.id.my_btn)).setChecked(true);
		Harness.waitFor(() -> home.findViewById(R.id.fullname) != null);
		return home;
	}

	/** Stores a user row from core_user_get_users_by_id, as the sign-in (own row) and the members screen do. */
	private static void storeUser(String id) throws Exception {
		// The request is a form POST to the site web-service address; setDoOutput must be set
		// before getOutputStream, or the connection refuses to write a body.
		HttpURLConnection c = (HttpURLConnection) new URL(Constant.SITE_INFO_URL).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// userids%5B0%5D is the URL-encoded form of userids[0]. The function name comes from
			// WsfunctionUrlHelper, which changes with the chosen site's version (see SignInTest),
			// so this call follows whichever site is current.
			out.write(("wsfunction=" + WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID() + "&userids%5B0%5D=" + id
					+ "&moodlewsrestformat=json&wstoken=" + MoodleApplication.token).getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The JSON answer is an array, parsed into UserResult[] and mapped to User rows;
			// saveOrUpdateAll lets a second call for the same id update the row rather than add
			// one.
			MoodleApplication.db.saveOrUpdateAll(BeanAdapter.getUserList(GsonUtils.jsonTobean(json, UserResult[].class)));
		}
	}

	private static Activity open(Activity from, int row) {
		// Clicking the row starts an activity; Harness.next returns that started activity so the
		// test can drive it.
		from.findViewById(row).performClick();
		return Harness.next(from);
	}

	private static List<String> texts(Activity a) {
		return Harness.texts(a.getWindow().getDecorView());
	}

	/**
	 * Any exception from the condition counts as "not yet". For example, me() returns null before
	 * the row is stored, and the resulting NullPointerException just keeps the wait going.
	 */
	private static boolean until(Callable<Boolean> c) {
		return Harness.waitFor(() -> {
			try {
				return c.call();
			} catch (Exception e) {
				return false;
			}
		});
	}

	private static User me() throws Exception {
		// Looks up the signed-in user's stored row by its user_id column; the result is null when
		// no such row exists yet.
		return MoodleApplication.db.findFirst(Selector.from(User.class).where("user_id", "=", MoodleApplication.userId));
	}

	@Test
	public void headerShowsTheStoredUserAndACroppedPictureBecomesTheUploadedAvatar() throws Exception {
		Activity home = mine("student1");
		assertEquals("张三的空间", ((TextView) home.findViewById(R.id.fullname)).getText().toString());
		ImageView avatar = home.findViewById(R.id.menu_user_img);
		// The avatar starts as the placeholder resource; it counts as loaded once its drawable was
		// no longer created from R.drawable.person.
		assertTrue(until(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.person));
		avatar.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("拍照", ((TextView) dialog.findViewById(R.id.txt_item2)).getText().toString());
		dialog.findViewById(R.id.txt_item1).performClick();
		// Choosing the first dialog item must start a gallery pick for a result; its result is
		// then fed back with a content URI.
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// A picked image is followed by a crop request on the same URI, and the crop result
		// carries the bitmap in the "data" extra.
		Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("content://media/external/images/media/7", crop.getDataString());
		Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The cropped bitmap is shown at once, before any upload finishes.
		assertEquals(photo, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
		// After the upload the stored row's small image URL points at the f2 icon; the server stub
		// must hold a non-empty avatar for user 101. The full-size URL and full name in the row
		// stay as they were.
		assertTrue(until(() -> me().getSmallImageUrl().endsWith("/user/icon/f2?rev=1")));
		assertTrue(server.avatarOf(101).length > 0);
		assertEquals("http://203.0.113.5:8962/userfile.php/101/user/icon/f1?rev=1", me().imageUrl);
		assertEquals("张三", me().fullname);
	}

	@Test
	public void myProfileShowsTheStoredUserWithoutAMessageButton() throws Exception {
		Activity profile = open(mine("student1"), R.id.user_message);
		assertTrue(profile instanceof UserMessage);
		assertTrue(texts(profile).containsAll(List.of("张三", "示例学校Moodle平台", "数学系", "示例学校", "student1@school.example", "13800000001")));
		// On one's own profile the reply (message) button is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.user_reply).getVisibility());
	}

	@Test
	public void myClassListsTheStudentsAndAStudentsProfileOpensTheChat() throws Exception {
		Activity cls = open(mine("student1"), R.id.user_class);
		assertTrue(until(() -> texts(cls).containsAll(List.of("张三", "李四", "王五"))));
		// The text that follows a student's name is the relative last-access label, checked only
		// by its final character.
		assertTrue(texts(cls).get(texts(cls).indexOf("李四") + 1).endsWith("前"));
		// Exactly one StudentBean row per listed student is stored once the class list loads.
		assertEquals(3, MoodleApplication.db.findAll(Selector.from(StudentBean.class)).size());
		ListView lv = cls.findViewById(R.id.listView_class_detail);
		// List position 2 is the row of the student with id 102, as the profile and chat extras
		// checked below show.
		lv.performItemClick(null, 2, 0);
		Activity student = Harness.next(cls);
		assertTrue(until(() -> texts(student).containsAll(List.of("李四", "student2@school.example", "13800000002"))));
		// Opening a student's profile also stores a StudentInfo row for that student.
		StudentInfo stored = MoodleApplication.db.findFirst(Selector.from(StudentInfo.class).where("studentid", "=", 102));
		assertEquals("李四", stored.getFullname());
		// The reply button on another student's profile opens SendMessageActivity, with that
		// student's id and name as extras.
		Intent chat = open(student, R.id.user_reply).getIntent();
		assertEquals(SendMessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(102, chat.getIntExtra("userid", -1));
		assertEquals("李四", chat.getStringExtra("username"));
	}

	@Test
	public void studyRecordsShowOneTabACourseAndItsReportOnRefresh() throws Exception {
		Activity home = mine("student1");
		// The record screen lists stored courses, so the test waits until both of the signed-in
		// user's courses are in the database before opening it.
		assertTrue(until(() -> MoodleApplication.db.findAll(Selector.from(Course.class)).size() == 2));
		Activity rec = open(home, R.id.user_record);
		assertTrue(texts(rec).containsAll(List.of("高等数学", "大学英语")));
		// One record file per course is written under recordDIR, named "<userId>_<courseId>": here
		// 101_11 and 101_12.
		assertTrue(until(() -> new File(MoodleApplication.recordDIR, "101_11").exists() && new File(MoodleApplication.recordDIR, "101_12").exists()));
		rec.findViewById(R.id.recard_refresh).performClick();
		assertTrue(until(() -> texts(rec).containsAll(List.of("第一章 函数与极限", "第二章 导数与微分"))));
		ViewGroup pager = rec.findViewById(R.id.id_vp);
		// Each pager page holds an ExpandableListView; its first group is expanded so the child
		// rows with read counts become views.
		for (int i = 0; i < pager.getChildCount(); i++) {
			((ExpandableListView) pager.getChildAt(i).findViewById(R.id.ExpandableListView01)).expandGroup(0);
		}
		// Idling the main looper lets the expanded lists lay out their children before texts are
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<String> t = texts(rec);
		// The label right after each page title is its read count: a read page shows its count, an
		// unread one shows the unread label.
		assertEquals("阅读3次", t.get(t.indexOf("课程介绍") + 1));
		assertEquals("未阅读", t.get(t.indexOf("参考资料网站") + 1));

		// a refresh after the course list changed shows the pages of the courses now stored
		MoodleApplication.db.delete(Course.class, WhereBuilder.b("course_id", "=", 11));
		rec.findViewById(R.id.recard_refresh).performClick();
		assertTrue(until(() -> texts(rec).contains("Unit 1 Campus Life") && !texts(rec).contains("第一章 函数与极限")));
	}

	/** Presses "previous month" until the calendar shows June 2024, the month of the seeded events. */
	private static Activity calendarAtJune2024(Activity home) {
		Activity cal = open(home, R.id.user_calendar);
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", month(cal));
		// Calendar.MONTH counts from 0, so June is 5. The number of presses is the months between
		// now and June 2024: a current month index of 2 one year later gives 12 + 2 - 5 = 9.
		for (int i = (now.get(Calendar.YEAR) - 2024) * 12 + now.get(Calendar.MONTH) - 5; i > 0; i--) {
			cal.findViewById(R.id.btnPreMonth).performClick();
		}
		assertEquals("2024年6月", month(cal));
		return cal;
	}

	private static String month(Activity cal) {
		return ((TextView) cal.findViewById(R.id.tvCurrentMonth)).getText().toString();
	}

	private static int rows(Activity cal) {
		// Rows are counted from the events list adapter, so 0 means the shown month has no listed
		// events.
		return ((ListView) cal.findViewById(R.id.calendar_id)).getAdapter().getCount();
	}

	@Test
	public void calendarShowsTheEventsOfTheMonth() throws Exception {
		Activity cal = calendarAtJune2024(mine("student1"));
		// Events load after the month is shown, so the three seeded events are waited for rather
		// than read at once.
		assertTrue(until(() -> rows(cal) == 3));
		String all = String.join("|", texts(cal));
		assertTrue(all.contains("第一章测验截止") && all.contains("期中考试周") && all.contains("小组讨论"));
	}

	@Test
	public void monthPagingShowsOnlyThePagedMonthsEvents() throws Exception {
		Activity cal = calendarAtJune2024(mine("student1"));
		cal.findViewById(R.id.btnNextMonth).performClick();
		assertEquals("2024年7月", month(cal));
		cal.findViewById(R.id.btnPreMonth).performClick();
		cal.findViewById(R.id.btnPreMonth).performClick();
		assertEquals("2024年5月", month(cal));
		// The wait's condition never holds; it is used only for its delay, so any late answer for
		// an earlier month would have landed before rows are counted.
		Harness.waitFor(() -> false);
		// Paging to a month without events must leave the list empty, not keep the rows of a month
		// shown before.
		assertEquals(0, rows(cal));
		cal.findViewById(R.id.btnNextMonth).performClick();
		assertTrue(until(() -> rows(cal) == 3));
	}

	@Test
	public void settingsRowsOpenFeedbackStorageAndTheUpdateOfferAndGoBack() throws Exception {
		Activity set = open(mine("student1"), R.id.mine_setting);
		assertTrue(open(set, R.id.setting_feed_back) instanceof FeedActivity);
		assertTrue(open(set, R.id.download_manage) instanceof DownloadManageActivity);
		set.findViewById(R.id.setting_update).performClick();
		// The update row fetches version information first, so the offer dialog appears only after
		// a wait.
		assertTrue(until(() -> Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("是否升级到最新版本？")));
		// External storage is marked mounted so that confirming the offer goes on to a download
		// attempt; the stub server makes it fail with a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertTrue(until(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast())));
		// A failed download starts no other activity.
		assertTrue(shadowOf(set).getNextStartedActivity() == null);
		set.findViewById(R.id.setting_return).performClick();
		assertTrue(set.isFinishing());
	}

	@Test
	public void classMembersListTheCohortFromTheServerOpenAProfileAndKeepTheirIds() throws Exception {
		Harness.signIn(server, "student1");
		// Stores the row for user 109 in addition to the signed-in user's own row.
		storeUser("109");
		// an error answer (expired token) shows nothing and leaves the list to be fetched again
		String token = MoodleApplication.token;
		MoodleApplication.token = "expired";
		Robolectric.buildActivity(UserClass.class).setup();
		Harness.settle();
		// The token is restored before the second screen is built, so only the first screen met
		// the error answer.
		MoodleApplication.token = token;
		Activity members = Robolectric.buildActivity(UserClass.class).setup().get();
		assertTrue(until(() -> texts(members).containsAll(List.of("张三", "李四", "王五"))));
		// The teacher's name must not be among the listed members.
		assertFalse(texts(members).contains("陈老师"));
		((ListView) members.findViewById(R.id.user_class_listview)).performItemClick(null, 1, 0);
		Intent profile = shadowOf(members).getNextStartedActivity();
		assertEquals(UserMessage.class.getName(), profile.getComponent().getClassName());
		assertEquals(102, profile.getIntExtra("id", 0));
		Context app = RuntimeEnvironment.getApplication();
		// Member ids are kept comma-joined in the "id" preferences under str_id, in list order.
		assertEquals("101,102,103", app.getSharedPreferences("id", Context.MODE_PRIVATE).getString("str_id", ""));
		Activity again = Robolectric.buildActivity(UserClass.class).setup().get();
		// Checked without waiting: a later screen shows the members as soon as it is set up.
		assertTrue(texts(again).containsAll(List.of("张三", "李四", "王五")));
	}

	@Test
	public void studentsAndAStudentsProfileComeFromTheStoreOnceFetchedAndPullingRefreshesThem() throws Exception {
		Activity home = mine("student1");
		Activity cls = open(home, R.id.user_class);
		assertTrue(until(() -> texts(cls).contains("李四")));
		// Renaming the stored row directly shows whether the next screen reads the store or the
		// server; the old name must appear.
		MoodleApplication.db.execNonQuery("update student_bean set name='旧名' where studentid='102'");
		Activity again = open(home, R.id.user_class);
		assertTrue(texts(again).contains("旧名"));
		// Pulling the list refetches from the server, replacing both the shown name and the stored
		// row.
		Harness.pull(again.findViewById(R.id.listView_class_detail));
		assertTrue(until(() -> texts(again).contains("李四")));
		assertEquals("李四", MoodleApplication.db.<StudentBean>findFirst(Selector.from(StudentBean.class).where("studentid", "=", "102")).getName());

		Intent profile = new Intent(again, UserMessage.class).putExtra("id", 102).putExtra("type", 2);
		assertTrue(until(() -> texts(Harness.launch(profile)).contains("student2@school.example")));
		// Editing the stored profile and relaunching checks that a stored StudentInfo row is shown
		// as it stands, without a new fetch.
		MoodleApplication.db.execNonQuery("update student_info set email='kept@school.example' where studentid=102");
		assertTrue(texts(Harness.launch(profile)).contains("kept@school.example"));
	}

	@Test
	public void aStudentsProfileAnsweredWithAnErrorSaysSoAndClosesItsProgress() throws Exception {
		Harness.signIn(server, "student1");
		MoodleApplication.token = "expired";
		Harness.launch(new Intent(RuntimeEnvironment.getApplication(), UserMessage.class).putExtra("id", 102).putExtra("type", 2));
		Harness.settle();
		// The progress dialog opened for the load must be dismissed even when the answer is an
		// error.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("获取学生信息失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStorageChoiceIsStoredAndUsedForLaterDownloads() throws Exception {
		Harness.signIn(server, "student1");
		File card = Files.createTempDirectory("card").toFile();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The phone choice is the external storage root plus "/moodle".
		String phone = Environment.getExternalStorageDirectory().getAbsolutePath() + "/moodle";
		Map<String, String> env = environment();
		// SECONDARY_STORAGE is read as the removable card's path, so a temporary directory stands
		// in for the card.
		env.put("SECONDARY_STORAGE", card.getAbsolutePath());
		try {
			Activity choice = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), DownloadManageActivity.class));
			choice.findViewById(R.id.phone_img).performClick();
			choice.finish();
			// The stored choice is read only after the screen finishes.
			assertEquals(phone, stored());
			choice = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), DownloadManageActivity.class));
			// Reopening the screen marks the stored choice with the down_true image.
			assertEquals(R.drawable.down_true, shadowOf(((ImageView) choice.findViewById(R.id.phone_img)).getDrawable()).getCreatedFromResId());
			choice.findViewById(R.id.sd_img).performClick();
			assertEquals(card.getAbsolutePath() + "/moodle", stored());
			// The chosen directory is created first so that the path the application reads at
			// start-up exists.
			new File(stored()).mkdirs();
			// Running the application's onCreate again recomputes fileDIR from the stored choice,
			// giving "<card>/moodle/file".
			RuntimeEnvironment.getApplication().onCreate();
			assertEquals(card.getAbsolutePath() + "/moodle/file", MoodleApplication.fileDIR);
		} finally {
			// The variable is removed in finally, so a failed assert cannot leave a card visible
			// to later tests in the same JVM.
			env.remove("SECONDARY_STORAGE");
		}
	}

	private static String stored() {
		// Reads the download location stored under key "moodle" in the "moodle" preferences, or ""
		// when none is stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("moodle", Context.MODE_PRIVATE).getString("moodle", "");
	}

	/** The process environment, writable, to stand a removable card in (SdcardUtils reads SECONDARY_STORAGE). */
	@SuppressWarnings("unchecked")
	private static Map<String, String> environment() throws Exception {
		// Unsafe is reached through its private theUnsafe field by reflection.
		Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
		Map<String, String> env = System.getenv();
		// System.getenv returns an unmodifiable map that wraps a field named m; reading m by its
		// field offset gives the backing map, whose changes then show through getenv in this JVM.
		return (Map<String, String>) unsafe.getObject(env, unsafe.objectFieldOffset(env.getClass().getDeclaredField("m")));
	}
}

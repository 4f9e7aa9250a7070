/*
 * Drives the home screen, the course list, the course home with its tabs, opening and downloading
 * modules, and the update offer, all against the stub server. A test signs a user in, builds
 * HomeActivity and waits through courseList until course rows appear. It reaches a course home
 * either by clicking a row and launching the activity it started, or by launching CourseActivity
 * directly. The course tabs are read through their ExpandableListView adapters, and modules are
 * opened by clicking their flat positions, with the started intent read back. After each test,
 * requests are settled, the shared progress dialog is dismissed and the server stops.
 */
package com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.galvovex.moodle.adapter.MaterialAdapter;
import com.galvovex.moodle.entities.Content;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.Material;
import com.galvovex.moodle.fragment.CourseListFragment;
import com.galvovex.moodle.fragment.DbFragment;
import com.galvovex.moodle.fragment.LocalFragment;
import com.galvovex.moodle.fragment.MessageFragment;
import com.galvovex.moodle.fragment.MineFragment;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.google.gson.Gson;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import stubserver.StubServer;

/** Issue 7: home tabs, course list, course home, opening and downloading course content, app update. */
@RunWith(RobolectricTestRunner.class)
public class HomeCourseTest {
	/**
	 * Matches the site address Harness.signIn sets for users not named v1..., so module and
	 * sign-in URLs are expected to start with it.
	 */
	private static final String SITE = "http://203.0.113.5:8962/";
	private final StubServer server = Harness.server();

	@After
	public void stop() {
		Harness.settle();
		// Closes a progress dialog this test may have left showing, before the server stops.
		MyAlertMessage.dismissProgress();
		server.stop();
	}

	@Test
	public void homeTabsShowTheirScreensAndBackAsksBeforeLeaving() {
		FragmentActivity home = home("student1");
		Fragment courses = home.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		assertTrue(courses instanceof CourseListFragment);
		Fragment last = courses;
		int[] tabs = { R.id.found_btn, R.id.message_btn, R.id.my_btn };
		Class<?>[] kinds = { DbFragment.class, MessageFragment.class, MineFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			// A condition that always holds runs exactly one 100ms looper step, enough for the
			// fragment switch to commit.
			Harness.waitFor(() -> true);
			Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
			assertEquals(kinds[i], shown.getClass());
			// Switching tabs hides the previous fragment rather than removing it.
			assertTrue(shown.isVisible() && last.isHidden());
			last = shown;
		}
		home.findViewById(R.id.local_btn).performClick();
		// This button starts an activity instead of swapping fragments, and the checked tab stays
		// on the last one chosen.
		assertEquals(LocalFragment.class.getName(), Harness.started(home).getComponent().getClassName());
		assertEquals(R.id.my_btn, ((RadioGroup) home.findViewById(R.id.button_view_include)).getCheckedRadioButtonId());
		home.findViewById(R.id.course_btn).performClick();
		Harness.waitFor(() -> true);
		assertTrue(courses.isVisible() && last.isHidden());

		home.onBackPressed();
		// Back does not finish at once; it first shows a confirm dialog, and only its positive
		// button finishes.
		Dialog exit = dialog("确定退出应用吗？");
		assertFalse(home.isFinishing());
		exit.findViewById(R.id.btn_pos).performClick();
		assertTrue(home.isFinishing());
	}

	@Test
	public void courseListShowsTheUsersCoursesAndItsRowsOpenCourseMembersAndGrades() throws Exception {
		FragmentActivity home = home("student1");
		ListView list = courseList(home);
		// row(list, 0) reads adapter position 1, skipping the header row.
		assertEquals(Arrays.asList("高等数学", "教师:陈老师", "已有4人在学习", "成绩"), Harness.texts(row(list, 0)));
		assertEquals(Arrays.asList("大学英语", "教师:陈老师", "已有3人在学习", "成绩"), Harness.texts(row(list, 1)));
		// The image URL is filled in by a later request, so it is awaited.
		assertTrue(Harness.waitFor(() -> "http://courses.example/course/img/11.png".equals(course(11).getImageurl())));
		assertEquals(2, MoodleApplication.db.findAll(Selector.from(Course.class)).size());

		row(list, 0).findViewById(R.id.course_member).performClick();
		Intent members = shadowOf(home).getNextStartedActivity();
		assertEquals(MemberActivity.class.getName(), members.getComponent().getClassName());
		assertEquals(11, members.getIntExtra("courseId", 0));
		row(list, 0).findViewById(R.id.course_grade).performClick();
		Intent grade = shadowOf(home).getNextStartedActivity();
		assertEquals(GradeActivity.class.getName(), grade.getComponent().getClassName());
		assertEquals(11, grade.getIntExtra("courseId", 0));
		// The course's grade is passed on as a formatted string.
		assertEquals("87.50", grade.getStringExtra("grade"));

		// Position 2 is the second course (position 0 is the header), course 12.
		list.performItemClick(null, 2, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(CourseActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(12, open.getIntExtra("courseId", 0));
		assertEquals("大学英语", open.getStringExtra("courseName"));
		assertEquals("3", open.getStringExtra("number"));
		assertEquals("陈老师", open.getStringExtra("teacher"));
	}

	@Test
	public void pullToRefreshUpgradesTheStoredCourseRowsWithoutDuplicates() throws Exception {
		FragmentActivity home = home("student1");
		ListView list = courseList(home);
		Course stale = course(11);
		int localId = stale.getId();
		// Corrupts the stored row and adds a course the user does not have, to check that the
		// refresh repairs the first and drops the second.
		stale.setFullName("旧课程名");
		stale.setTeachers("");
		MoodleApplication.db.saveOrUpdate(stale);
		Course dropped = new Course();
		dropped.setCourseId(99);
		MoodleApplication.db.save(dropped);
		long t = SystemClock.uptimeMillis();
		// All three events share time t; the single move of 590px opens the header by 590 / 1.8 =
		// 327px, well past the refresh threshold.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		}
		assertTrue(Harness.waitFor(() -> "高等数学".equals(course(11).getFullName())));
		assertEquals(Arrays.asList("高等数学", "教师:陈老师", "已有4人在学习", "成绩"), Harness.texts(row(list, 0)));
		// The course row is updated in place, keeping its local id, and the extra course 99 row is
		// gone, leaving two rows.
		assertEquals(localId, course(11).getId().intValue());
		assertEquals(2, MoodleApplication.db.findAll(Selector.from(Course.class)).size());
	}

	@Test
	public void courseHomeFetchesTheContentsTheFirstTabListsEveryModuleAndTheOthersOnlyTheirKind() throws Exception {
		FragmentActivity course = courseHome();
		List<String> header = Harness.texts(course.findViewById(R.id.relative_top_title));
		assertTrue(header.containsAll(Arrays.asList("高等数学", "教师：陈老师", "4人", "87.50分")));
		List<String> all = Arrays.asList("课程介绍", "第一章讲义", "参考资料网站", "课程讨论区", "第一讲视频", "第一章测验", "第一次作业",
				"第二章讲义", "学习建议");
		// Tab 0 lists all nine modules; tabs 1 to 3 each list only their own kind.
		assertEquals(all, modules(course, 0));
		assertEquals(Arrays.asList("第一章讲义", "第一讲视频", "第二章讲义"), modules(course, 1));
		assertEquals(Arrays.asList("第一章测验"), modules(course, 2));
		assertEquals(Arrays.asList("课程讨论区"), modules(course, 3));
		ViewPager pager = course.findViewById(R.id.id_viewpager);
		// modules() clicks the tab buttons, so the pager ends on the last tab read.
		assertEquals(3, pager.getCurrentItem());

		course.findViewById(R.id.course_res).performClick();
		// The resources button moves the pager to page 1.
		assertEquals(1, pager.getCurrentItem());
		long files = MoodleApplication.db.count(Selector.from(Content.class));
		course.findViewById(R.id.course_refresh).performClick();
		assertTrue(Harness.waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(Arrays.asList("第一章讲义", "第一讲视频", "第二章讲义"), modules(course, 1));
		// A refresh rewrites the file rows without adding duplicates.
		assertEquals(files, MoodleApplication.db.count(Selector.from(Content.class)));
		assertEquals(all, modules(course, 0));
	}

	@Test
	public void courseHomeWithoutItsCourseRowStillStoresItsContentsAndOpensMembersAndGrade() throws Exception {
		// signIn clears the tables, and no course list was loaded, so CourseActivity starts with
		// only a course id and no stored course row.
		Harness.signIn(server, "student1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class).putExtra("courseId", 11);
		FragmentActivity first = (FragmentActivity) Harness.launch(intent);
		assertTrue(Harness.waitFor(() -> ((ViewPager) first.findViewById(R.id.id_viewpager)).getAdapter() != null));
		assertEquals(Arrays.asList("第一章讲义", "第一讲视频", "第二章讲义"), modules(first, 1));
		// opened again, the stored contents show at once, still without a course row
		FragmentActivity course = (FragmentActivity) Harness.launch(intent);
		course.findViewById(R.id.textView_people_number).performClick();
		Intent members = shadowOf(course).getNextStartedActivity();
		assertEquals(MemberActivity.class.getName(), members.getComponent().getClassName());
		assertEquals(11, members.getIntExtra("courseId", 0));
		course.findViewById(R.id.tv_grade).performClick();
		// With no course row, the grade passed on is "0".
		assertEquals("0", shadowOf(course).getNextStartedActivity().getStringExtra("grade"));
		course.findViewById(R.id.course_refresh).performClick();
		assertTrue(Harness.waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aRecreatedCourseHomeShowsItsTabsAgain() {
		FragmentActivity home = home("student1");
		courseList(home).performItemClick(null, 1, 0);
		// Builds the course screen from the intent the home screen started, through a controller
		// so it can be recreated.
		ActivityController<CourseActivity> controller = Robolectric.buildActivity(CourseActivity.class, Harness.started(home)).setup();
		assertTrue(Harness.waitFor(() -> ((ViewPager) controller.get().findViewById(R.id.id_viewpager)).getAdapter() != null));
		// Selects tab 1 before recreation; the list itself is not checked here.
		modules(controller.get(), 1);
		// Recreation, as after a configuration change, must rebuild the tabs with the same
		// contents.
		controller.recreate();
		assertEquals(Arrays.asList("第一章讲义", "第一讲视频", "第二章讲义"), modules(controller.get(), 1));
		assertEquals(9, modules(controller.get(), 0).size());
		controller.get().findViewById(R.id.course_refresh).performClick();
		assertTrue(Harness.waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void modulesOpenInTheBrowserAfterTheSiteSignIn() throws Exception {
		FragmentActivity course = courseHome();
		// The browser screen first loads the site sign-in page; finishing that page makes it load
		// the module URL.
		ActivityController<HtmlActivity> html = Robolectric.buildActivity(HtmlActivity.class, open(course, 0, "课程介绍")).setup();
		WebView web = html.get().findViewById(R.id.html);
		assertEquals(SITE + "local/founder/login/token.php", HtmlActivity.login);
		shadowOf(web).getWebViewClient().onPageFinished(web, HtmlActivity.login);
		assertEquals(SITE + "mod/page/view.php?id=1111", shadowOf(web).getLastLoadedUrl());

		html.get().findViewById(R.id.return_icon).performClick();
		// Once signed in, a new intent for another module loads its URL directly.
		html.newIntent(open(course, 2, "第一章测验"));
		assertEquals(SITE + "mod/quiz/view.php?id=1121", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aResourceFileDownloadsOnceAndOpensInItsViewer() throws Exception {
		FragmentActivity course = courseHome();
		Intent view = open(course, 1, "第一章讲义");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A resource opens in an external viewer chosen by its file type.
		assertEquals("application/pdf", view.getType());
		File file = new File(view.getData().getPath());
		assertEquals(new File(MoodleApplication.fileDIR), file.getParentFile());
		Content row = MoodleApplication.db.findFirst(Selector.from(Content.class).where("filepath", "=", file.getAbsolutePath()));
		// The stored file row records the download as complete, with its real size.
		assertEquals(100, row.getProgress().intValue());
		assertEquals(file.length(), row.getFileSize().longValue());
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("chapter1.pdf"));

		// Overwriting the file checks that reopening uses the existing file and does not download
		// it again.
		Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		assertEquals(view.getData(), open(course, 1, "第一章讲义").getData());
		assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		assertTrue(file.delete());
		// A file deleted from disk opens nothing and shows a toast instead.
		assertNull(open(course, 1, "第一章讲义"));
		assertEquals("该文件已不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverErrorRepliesLeaveNoBlockingDialog() {
		FragmentActivity course = courseHome();
		// A token the server does not accept makes its replies errors; the download fails with a
		// toast and leaves no dialog showing.
		MoodleApplication.token = "expired";
		assertNull(open(course, 1, "第二章讲义"));
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ListView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.course_list);
		assertTrue(Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		// Only the two fixed rows remain, the count courseList treats as not yet loaded.
		assertEquals(2, list.getAdapter().getCount());

		FragmentActivity other = (FragmentActivity) Harness.launch(new Intent(RuntimeEnvironment.getApplication(), CourseActivity.class)
				.putExtra("courseId", 12).putExtra("courseName", "大学英语"));
		assertTrue(Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		// Course 12 fails to load, so its pager never gets an adapter.
		assertNull(((ViewPager) other.findViewById(R.id.id_viewpager)).getAdapter());
	}

	@Test
	public void aResourceWithoutItsFileRowLeavesNoBlockingDialog() throws Exception {
		FragmentActivity course = courseHome();
		// Removing the file row for chapter2.docx leaves the module with nothing to download.
		MoodleApplication.db.delete(Content.class, WhereBuilder.b("filename", "=", "chapter2.docx"));
		assertNull(open(course, 1, "第二章讲义"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void discoverPageLinksToPagesStayInTheWebViewAndFileLinksOnlyDownload() throws Exception {
		// External storage must report mounted for downloads to start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FragmentActivity home = home("student1");
		home.findViewById(R.id.found_btn).performClick();
		assertTrue(Harness.waitFor(() -> home.findViewById(R.id.webview) != null));
		WebView web = home.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		// The page itself and an image URL stay in the web view and start nothing.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page));
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://courses.example/course/img/11.png"));
		assertNull(Harness.started(home));
		// A link to a file is taken out of the web view and handed to a viewer with its text type,
		// while the page stays loaded.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.openlearn.example/faxian/files/words.txt"));
		assertEquals("text/plain", Harness.started(home).getType());
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theVersionOneSiteListsItsCoursesUnderThePlainServiceNames() throws Exception {
		ListView list = courseList(home("v1student1"));
		// Two course rows plus the two fixed list rows.
		assertEquals(2 + 2, list.getAdapter().getCount());
		assertEquals(2, MoodleApplication.db.findAll(Selector.from(Course.class)).size());
		// The v1 site's course is stored under its own course id.
		assertNotNull(MoodleApplication.db.findFirst(Selector.from(Course.class).where("course_id", "=", 21)));
	}

	@Test
	public void aNewerVersionOffersTheUpdateButAnApkNotSignedLikeTheAppIsRefused() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Harness.signIn(server, "student1");
		// Asks for the update check that Harness otherwise leaves off; the home screen clears the
		// flag once it has made the check.
		MoodleApplication.flag = true;
		FragmentActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertFalse(MoodleApplication.flag);
		dialog("确定升级?").findViewById(R.id.btn_pos).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(Harness.waitFor(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast())));
		// The progress bar reaches its maximum, so the whole file arrived before it was refused.
		assertTrue(progress.getProgress() > 0 && progress.getProgress() == progress.getMax());
		// The refused APK is removed and no installer screen is started.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "updata.apk").exists());
		assertFalse(progress.isShowing());
		assertTrue(shadowOf(home).getNextStartedActivity() == null);
	}

	@Test
	public void aFailedUpdateDownloadFromTheCourseListClosesItsProgress() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Harness.signIn(server, "student1");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		courseList(home.get());
		MoodleApplication.flag = true;
		// Setting the flag after the first resume and then pausing and resuming makes the offer
		// come from the course list.
		home.pause().resume();
		Dialog offer = dialog("是否升级到最新版本？");
		// Set after the offer shows and before the click, so the download uses this address.
		CourseListFragment.fileName = "http://updates.example/course/none/moodle-2.0.apk";
		offer.findViewById(R.id.btn_pos).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(Harness.waitFor(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(progress.isShowing());
	}

	@Test
	public void materialRowsShowTheirOwnNameWhenRecycled() {
		List<Material> list = Arrays.asList(new Gson().fromJson("[{resourceName:'讲义'},{resourceName:'习题'}]", Material[].class));
		MaterialAdapter adapter = new MaterialAdapter(RuntimeEnvironment.getApplication(), list);
		// Row 0's view is passed back in as the recycled view for row 1, which must then show only
		// its own name.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals(Arrays.asList("习题"), Harness.texts(row));
	}

	@Test
	public void onlyAStrictlyHigherNumericVersionCountsAsNew() {
		assertTrue(HomeActivity.isNew("1.0", "2.0"));
		// Versions compare as numbers, so 1.01 is newer than 1.0.
		assertTrue(HomeActivity.isNew("1.0", "1.01"));
		assertFalse(HomeActivity.isNew("2.0", "2.0"));
		assertFalse(HomeActivity.isNew("2.1", "2.0"));
		// A version with two dots does not count as new, though part by part it would be higher.
		assertFalse(HomeActivity.isNew("1.0", "2.0.1"));
		assertFalse(HomeActivity.isNew("1.0", null));
	}

	// ---- helpers

	private FragmentActivity home(String user) {
		Harness.signIn(server, user);
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private static ListView courseList(FragmentActivity home) {
		ListView list = home.findViewById(R.id.course_list);
		// More than two items means course rows have arrived beyond the two fixed rows.
		assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() > 2));
		return list;
	}

	private static View row(ListView list, int i) {
		// The position is offset by one to skip the header; a null convert view makes the adapter
		// build a fresh row.
		return list.getAdapter().getView(i + 1, null, list);
	}

	private static Course course(int id) {
		try {
			// Looks up by the server's course id, not by the local row id.
			return MoodleApplication.db.findFirst(Selector.from(Course.class).where("course_id", "=", id));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the first course of student1 (高等数学) from the course list and waits for its tabs. */
	private FragmentActivity courseHome() {
		FragmentActivity home = home("student1");
		courseList(home).performItemClick(null, 1, 0);
		FragmentActivity course = (FragmentActivity) Harness.next(home);
		assertTrue(Harness.waitFor(() -> ((ViewPager) course.findViewById(R.id.id_viewpager)).getAdapter() != null));
		return course;
	}

	private static ExpandableListView tab(FragmentActivity course, int tab) {
		// Tab indexes 0 to 3 map in this order to the all, resources, tests and forum buttons.
		course.findViewById(new int[] { R.id.course_all, R.id.course_res, R.id.course_test, R.id.course_forum }[tab]).performClick();
		Harness.waitFor(() -> true);
		// This is the tag FragmentPagerAdapter gives the fragment at each page index of this
		// pager.
		Fragment f = course.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.id_viewpager + ":" + tab);
		return (ExpandableListView) f.getView().findViewById(R.id.course_item_list);
	}

	/** The module names the tab lists, section by section. */
	private static List<String> modules(FragmentActivity course, int tab) {
		ExpandableListView list = tab(course, tab);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		List<String> out = new ArrayList<>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				// Child views are built fresh from the adapter, so collapsed groups are read too.
				out.add(((TextView) a.getChildView(g, c, false, null, list).findViewById(R.id.course_item_name)).getText().toString());
			}
		}
		return out;
	}

	/** Taps the module in the tab and returns the activity intent it starts (null when none). */
	private static Intent open(FragmentActivity course, int tab, String name) {
		ExpandableListView list = tab(course, tab);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (name.equals(((TextView) a.getChildView(g, c, false, null, list).findViewById(R.id.course_item_name)).getText().toString())) {
					// A child of a collapsed group has no flat list position, so its group is
					// expanded before the click.
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					return Harness.started(course);
				}
			}
		}
		// A module missing from the tab fails the test.
		throw new AssertionError(name);
	}

	private static Dialog dialog(String text) {
		Dialog[] found = new Dialog[1];
		// Checks every shown dialog and keeps the last one still showing that contains the text.
		assertTrue(Harness.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && Harness.texts(d.getWindow().getDecorView()).contains(text)) {
					found[0] = d;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}
}

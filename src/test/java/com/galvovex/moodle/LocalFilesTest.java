/*
 * Robolectric tests for files kept on the device: discover-page downloads, the local course list
 * with its file counts, a course's file list and its viewer, selecting and removing files,
 * fetching resources when a course has no files, and size text. Before each test a student signs
 * in against a stub server, the home activity opens, and the test waits until the course list has
 * stored two courses. contents() and download() write rows into the shared database the way the
 * app's own flow does, so the activities under test read prepared state. The server is stopped
 * after each test.
 */
package com.galvovex.moodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.galvovex.moodle.activity.LocalCourse;
import com.galvovex.moodle.adapter.LocalAdapter;
import com.galvovex.moodle.entities.Chapter;
import com.galvovex.moodle.entities.Content;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.CourseItem;
import com.galvovex.moodle.entities.Module;
import com.galvovex.moodle.entities.OfflineFile;
import com.galvovex.moodle.fragment.LocalFragment;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.db.sqlite.Selector;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own server.
	 */
	private final StubServer server = Harness.server();
	private HomeActivity home;

	@Before
	public void signIn() {
		// the device's SD card is mounted; the first sign-in clears and creates the tables, the home's course list stores the courses
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Harness.signIn(server, "student1");
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// courses() returns an empty list instead of throwing, so the wait can poll before the
		// table holds anything.
		assertTrue(Harness.waitFor(() -> courses().size() == 2));
	}

	@After
	public void stop() {
		Harness.settle();
		server.stop();
	}

	@Test
	public void discoverLinkDownloadsItsFileOnceAndOpensItsViewer() throws Exception {
		home.findViewById(R.id.found_btn).performClick();
		Harness.waitFor(() -> home.findViewById(R.id.webview) != null);
		WebView web = home.findViewById(R.id.webview);
		// Fetches the page the web view last loaded and takes its first link ending in .pdf.
		String page = read(shadowOf(web).getLastLoadedUrl());
		Matcher m = Pattern.compile("href=\"([^\"]+\\.pdf)\"").matcher(page);
		assertTrue(m.find());
		// Calls the web view client directly, as a tap on that link would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
		Intent view = Harness.started(home);
		// The download is stored in the app's file directory under the name from the link.
		File file = new File(MoodleApplication.fileDIR, "guide.pdf");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(file.getAbsolutePath(), view.getData().getPath());
		// The stored bytes must equal what the server serves at that link.
		assertEquals(read(m.group(1)), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertTrue(Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		// a second tap opens the stored file without fetching it again
		Files.write(file.toPath(), "kept".getBytes());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
		assertEquals(file.getAbsolutePath(), Harness.started(home).getData().getPath());
		assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void failedDiscoverDownloadSaysSoAndOpensNothing() {
		home.findViewById(R.id.found_btn).performClick();
		Harness.waitFor(() -> home.findViewById(R.id.webview) != null);
		WebView web = home.findViewById(R.id.webview);
		// A link whose download fails: the test expects the failure toast, a closed progress
		// dialog, no viewer and no file left behind.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.openlearn.example/faxian/files/gone.pdf");
		assertTrue(Harness.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertFalse(new File(MoodleApplication.fileDIR, "gone.pdf").exists());
	}

	@Test
	public void localCoursesCountDownloadedFilesRefreshAndOpenACourse() throws Exception {
		List<Content> math = contents(11);
		// Only the first of course 11's files is downloaded, so course 11 must count 1 file and
		// course 12 must count 0.
		download(math.get(0));
		home.findViewById(R.id.local_btn).performClick();
		assertEquals(LocalFragment.class.getName(), Harness.started(home).getComponent().getClassName());
		home.findViewById(R.id.my_btn).performClick();
		assertTrue(Harness.waitFor(() -> home.findViewById(R.id.local_papers) != null));
		// The local list is also reachable from the "my" page.
		home.findViewById(R.id.local_papers).performClick();
		Activity local = Harness.launch(Harness.started(home));
		ListView lv = local.findViewById(R.id.local_lv);
		// More than two children are needed because the courses sit in rows 1 and 2.
		assertTrue(Harness.waitFor(() -> lv.getChildCount() > 2));
		assertEquals(List.of("高等数学", "包含文件:1个"), Harness.texts(lv.getChildAt(1)));
		assertEquals(List.of("大学英语", "包含文件:0个"), Harness.texts(lv.getChildAt(2)));
		download(math.get(1));
		// A pull refresh must pick up the second download and change the count to 2.
		Harness.pull(lv);
		assertEquals("正在刷新数据", ShadowToast.getTextOfLatestToast());
		assertTrue(Harness.waitFor(() -> Harness.texts(lv.getChildAt(1)).contains("包含文件:2个")));
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		IntentForResult open = shadowOf(local).getNextStartedActivityForResult();
		// The course row starts the course's file list for a result with request code 11, passing
		// the course name and id as strings.
		assertEquals(11, open.requestCode);
		assertEquals(LocalCourse.class.getName(), open.intent.getComponent().getClassName());
		assertEquals("高等数学", open.intent.getStringExtra("course_name"));
		assertEquals("11", open.intent.getStringExtra("course_id"));
	}

	@Test
	public void courseFilesShowNameSizeAndIconAndATapOpensTheViewerAndLogsTheView() throws Exception {
		List<Content> math = contents(11);
		download(math.get(0));
		download(math.get(1));
		Activity files = Harness.launch(filesOf("高等数学", 11));
		ListView lv = files.findViewById(R.id.local_course_lv);
		assertTrue(Harness.waitFor(() -> lv.getChildCount() == 2));
		assertEquals("高等数学", ((TextView) files.findViewById(R.id.local_course_name)).getText().toString());
		// The size is the file's length divided by 1024 with integer division, e.g. 5000 bytes
		// shows "4KB".
		assertEquals(List.of("chapter1.pdf", new File(math.get(0).getFilePath()).length() / 1024 + "KB"), Harness.texts(lv.getChildAt(0)));
		assertEquals("lecture1.mp4", Harness.texts(lv.getChildAt(1)).get(0));
		assertEquals(R.drawable.pdf, icon(lv.getChildAt(0)));
		assertEquals(R.drawable.video, icon(lv.getChildAt(1)));
		// The view count for these ids must rise only after the viewer returns a result, not on
		// the tap.
		int views = server.viewCount(101, 1112);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		IntentForResult viewer = shadowOf(files).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, viewer.intent.getAction());
		assertEquals("application/pdf", viewer.intent.getType());
		assertEquals(math.get(0).getFilePath(), viewer.intent.getData().getPath());
		shadowOf(files).receiveResult(viewer.intent, Activity.RESULT_CANCELED, null);
		assertTrue(Harness.waitFor(() -> server.viewCount(101, 1112) == views + 1));
	}

	@Test
	public void selectedFilesLeaveTheListAndTheCountDropsOnReturn() throws Exception {
		List<Content> math = contents(11);
		download(math.get(0));
		download(math.get(1));
		home.findViewById(R.id.local_btn).performClick();
		Activity local = Harness.launch(Harness.started(home));
		ListView courses = local.findViewById(R.id.local_lv);
		assertTrue(Harness.waitFor(() -> courses.getChildCount() > 1 && Harness.texts(courses.getChildAt(1)).contains("包含文件:2个")));
		courses.performItemClick(courses.getChildAt(1), 1, 0);
		IntentForResult open = shadowOf(local).getNextStartedActivityForResult();
		Activity files = Harness.launch(open.intent);
		ListView lv = files.findViewById(R.id.local_course_lv);
		ImageView edit = files.findViewById(R.id.local_course_img);
		assertTrue(Harness.waitFor(() -> lv.getChildCount() == 2));
		edit.performClick();
		assertTrue(Harness.waitFor(() -> check(lv, 0).getVisibility() == View.VISIBLE));
		assertEquals(R.drawable.delete, shadowOf(edit.getDrawable()).getCreatedFromResId());
		// Row 0 is checked and row 1 is checked and unchecked, so only row 0's file is selected
		// when the second edit tap removes it.
		check(lv, 0).performClick();
		check(lv, 1).performClick();
		check(lv, 1).performClick();
		edit.performClick();
		assertTrue(Harness.waitFor(() -> lv.getChildCount() == 1));
		assertEquals(R.drawable.editor, shadowOf(edit.getDrawable()).getCreatedFromResId());
		assertEquals("lecture1.mp4", Harness.texts(lv.getChildAt(0)).get(0));
		// The removed file's row is marked with is_delete = 1 while its file stays on disk.
		assertEquals(1, stored(11, 1).size());
		assertEquals("chapter1.pdf", stored(11, 1).get(0).getFileName());
		assertTrue(new File(math.get(0).getFilePath()).exists());
		files.findViewById(R.id.local_course_return).performClick();
		assertTrue(files.isFinishing());
		// Returning sets result code 22, and feeding that result to the local list lowers the
		// count to 1.
		assertEquals(22, shadowOf(files).getResultCode());
		shadowOf(local).receiveResult(open.intent, 22, null);
		assertTrue(Harness.waitFor(() -> Harness.texts(courses.getChildAt(1)).contains("包含文件:1个")));
	}

	@Test
	public void withNoLocalFilesTheCourseResourcesAreFetchedAndStored() throws Exception {
		Activity files = Harness.launch(filesOf("大学英语", 12));
		// Course 12 has no local files, so the edit icon is hidden while its resources are
		// fetched.
		assertEquals(View.INVISIBLE, files.findViewById(R.id.local_course_img).getVisibility());
		assertTrue(Harness.waitFor(() -> offline(12).size() == 1));
		OfflineFile f = offline(12).get(0);
		assertEquals(1212, f.fileId);
		assertEquals("Unit 1 课件", f.fileName);
		// The fetch stores one offline file and two chapters, yet the list shows no rows.
		assertEquals(2, MoodleApplication.db.findAll(Selector.from(Chapter.class).where("course_id", "=", 12)).size());
		assertEquals(0, ((ListView) files.findViewById(R.id.local_course_lv)).getChildCount());
	}

	/** All files of course 11 downloaded, its file list open in selection mode on a screen that shows only some rows. */
	private Activity mathFilesSelectingOnAShortScreen() throws Exception {
		for (Content f : contents(11))
			download(f);
		// The +h150dp qualifier limits the screen height, so only some rows show and scrolling
		// reuses row views.
		RuntimeEnvironment.setQualifiers("+h150dp");
		Activity files = Harness.launch(filesOf("高等数学", 11));
		ListView lv = files.findViewById(R.id.local_course_lv);
		assertTrue(Harness.waitFor(() -> lv.getChildCount() > 0));
		files.findViewById(R.id.local_course_img).performClick();
		return files;
	}

	@Test
	public void aCheckboxOnARecycledRowSelectsTheFileItShows() throws Exception {
		Activity files = mathFilesSelectingOnAShortScreen();
		ListView lv = files.findViewById(R.id.local_course_lv);
		// Scrolls until the third file is the last visible row; its checkbox sits on a reused view
		// and must still select the file that row shows.
		lv.setSelection(2);
		assertTrue(Harness.waitFor(() -> lv.getLastVisiblePosition() == 2));
		View last = lv.getChildAt(lv.getChildCount() - 1);
		assertEquals("chapter2.docx", Harness.texts(last).get(0));
		last.findViewById(R.id.local_check).performClick();
		files.findViewById(R.id.local_course_img).performClick();
		assertEquals("chapter2.docx", stored(11, 1).get(0).getFileName());
		assertEquals(1, stored(11, 1).size());
	}

	@Test
	public void uncheckingAFileKeepsItAndItsProgressAfterItsRowWasRecycled() throws Exception {
		Activity files = mathFilesSelectingOnAShortScreen();
		ListView lv = files.findViewById(R.id.local_course_lv);
		assertTrue(Harness.waitFor(() -> check(lv, 0).getVisibility() == View.VISIBLE));
		check(lv, 0).performClick();
		check(lv, 0).performClick();
		// Checking and then unchecking leaves the progress at 100.
		assertEquals(100, (int) ((Content) lv.getAdapter().getItem(0)).getProgress());
		check(lv, 0).performClick();
		// Scrolling to rows 1, 2 and back to 0 rebinds the first row's view before it is
		// unchecked; after the edit tap all three files must remain and none must be marked
		// deleted.
		for (int row : new int[] {1, 2, 0}) {
			lv.setSelection(row);
			assertTrue(Harness.waitFor(() -> lv.getFirstVisiblePosition() == row));
		}
		check(lv, 0).performClick();
		files.findViewById(R.id.local_course_img).performClick();
		assertTrue(Harness.waitFor(() -> lv.getAdapter().getCount() == 3));
		assertEquals(0, stored(11, 1).size());
	}

	@Test
	public void aFileOverTwoGigabytesShowsItsSize() throws Exception {
		Content f = contents(11).get(0);
		download(f);
		// 3L << 30 is 3,221,225,472 bytes, which is beyond int range; it shows as 3 × 1024 =
		// "3072.00MB".
		f.setFileSize(3L << 30);
		MoodleApplication.db.saveOrUpdate(f);
		Activity files = Harness.launch(filesOf("高等数学", 11));
		ListView lv = files.findViewById(R.id.local_course_lv);
		assertTrue(Harness.waitFor(() -> lv.getChildCount() == 1));
		assertEquals(List.of("chapter1.pdf", "3072.00MB"), Harness.texts(lv.getChildAt(0)));
	}

	@Test
	public void courseRowsShowWithAnAdapterGivenOnlyTheCourses() {
		ListView lv = new ListView(home);
		// An adapter built from the courses alone shows only the course name in its row.
		View row = new LocalAdapter(courses()).getView(0, null, lv);
		assertEquals(List.of("高等数学"), Harness.texts(row));
	}

	private static Intent filesOf(String name, int courseId) {
		return new Intent(RuntimeEnvironment.getApplication(), LocalCourse.class).putExtra("course_name", name).putExtra("course_id", courseId + "");
	}

	private static CheckBox check(ListView lv, int row) {
		return lv.getChildAt(row).findViewById(R.id.local_check);
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.local_course_img)).getBackground()).getCreatedFromResId();
	}

	private static List<Content> stored(int courseId, int deleted) throws Exception {
		// is_delete = 1 selects rows marked as removed; 0 selects kept rows.
		return MoodleApplication.db.findAll(Selector.from(Content.class).where("course_id", "=", courseId).and("is_delete", "=", deleted));
	}

	private static List<OfflineFile> offline(int courseId) {
		try {
			List<OfflineFile> l = MoodleApplication.db.findAll(Selector.from(OfflineFile.class).where("course_id", "=", courseId));
			// A null result or an exception both become an empty list, so waits can poll before
			// the table exists.
			return l == null ? List.of() : l;
		} catch (Exception e) {
			return List.of();
		}
	}

	// ---- set-up as the real flow leaves it

	private List<Course> courses() {
		try {
			List<Course> l = MoodleApplication.db.findAll(Course.class);
			return l == null ? List.of() : l;
		} catch (Exception e) {
			return List.of();
		}
	}

	/** Stores a course's modules and files as the course page does after reading core_course_get_contents. */
	private List<Content> contents(int courseId) throws Exception {
		Course course = MoodleApplication.db.findFirst(Selector.from(Course.class).where("course_id", "=", courseId));
		// Posts the web service form to SITE_INFO_URL with the signed-in token and parses the JSON
		// reply into course items.
		String reply = post("courseid=" + courseId + "&moodlewsrestformat=json&wstoken=" + MoodleApplication.token + "&wsfunction="
				+ WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
		for (CourseItem c : new Gson().fromJson(reply, CourseItem[].class))
			for (Module m : c.getModules()) {
				// The module's id is copied into its moduleId field before the module is saved.
				m.setModuleId(m.getId());
				MoodleApplication.db.save(m);
				if (m.getContents() != null)
					for (Content f : m.getContents()) {
						f.setModule(m);
						// Each file starts as not downloaded: progress -1, not deleted, no path,
						// and linked to its module and course.
						f.setProgress(-1);
						f.setIsDelete(0);
						f.setFilePath(null);
						f.setCourse(course);
						MoodleApplication.db.save(f);
					}
			}
		return MoodleApplication.db.findAll(Selector.from(Content.class).where("course_id", "=", courseId));
	}

	/** Leaves the row as a finished download leaves it. */
	private void download(Content f) throws Exception {
		// A random name keeps the extension from the last dot, so the file type survives.
		File file = new File(MoodleApplication.fileDIR, UUID.randomUUID() + f.getFileName().substring(f.getFileName().lastIndexOf('.')));
		// The token is appended with '&', as the file URLs already carry a query.
		Files.write(file.toPath(), new URL(f.getFileUrl() + "&token=" + MoodleApplication.token).openStream().readAllBytes());
		f.setFilePath(file.getAbsolutePath());
		// The size comes from the bytes on disk, and progress 100 marks the download as finished.
		f.setFileSize(file.length());
		f.setProgress(100);
		MoodleApplication.db.saveOrUpdate(f);
	}

	private static String read(String url) throws Exception {
		try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter makes the whole stream a single token; an empty stream would throw
			// NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}

	private static String post(String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(Constant.SITE_INFO_URL).openConnection();
		// Enabling output makes the connection send the form as a POST body.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

}

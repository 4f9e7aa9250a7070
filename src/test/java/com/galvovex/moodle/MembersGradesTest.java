/*
 * Robolectric tests run the course members list, course grade, my-grades and course materials
 * screens against a stub server that each test instance starts. They check what the lists show and
 * which rows end up in the local database. Each test signs in through Harness and opens a screen,
 * either from the home course list or with an Intent built by members, grade or materials, then
 * waits for the asynchronous loads before asserting. storeCourse fetches the signed-in user's
 * courses over HTTP and saves one, so later screens find it stored. Several tests stop the server
 * partway through to show that a second launch reads only from the database.
 */
package com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.galvovex.moodle.activity.UserGrade;
import com.galvovex.moodle.activity.UserMessage;
import com.galvovex.moodle.dao.impl.CourseMemberMappingDaoImpl;
import com.galvovex.moodle.dao.impl.GradeItemDaoImpl;
import com.galvovex.moodle.entities.AllGrade;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.CourseUserMapping;
import com.galvovex.moodle.entities.Grade;
import com.galvovex.moodle.entities.GradeItem;
import com.galvovex.moodle.entities.Material;
import com.galvovex.moodle.entities.User;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.CircleViewProcessBar;
import com.galvovex.moodle.view.RoundProgressBar;
import com.google.gson.Gson;
import com.lidroid.xutils.db.sqlite.Selector;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MembersGradesTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own server and no
	 * server state is shared between tests.
	 */
	private final StubServer server = Harness.server();

	@After
	public void stop() {
		// Settle runs before the server stops, so any work the test left pending is handled while
		// the server is still reachable.
		Harness.settle();
		server.stop();
	}

	@Test
	public void membersFromTheCourseListShowFirstPageLoadMoreUpToTheCountAndStoreMappings() throws Exception {
		Harness.signIn(server, "teacher1");
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView courses = home.findViewById(R.id.course_list);
		assertTrue(Harness.waitFor(() -> Harness.texts(courses).contains("大班实验课")));
		View row = null;
		// Rows are built directly from the adapter, starting at position 1, until one holds the
		// course name. The loop has no upper bound, so it depends on the waitFor above having
		// already seen that name in the list.
		for (int i = 1; row == null || !Harness.texts(row).contains("大班实验课"); i++) {
			row = courses.getAdapter().getView(i, null, courses);
		}
		row.findViewById(R.id.course_member).performClick();
		Activity a = Harness.next(home);
		ListView list = a.findViewById(R.id.member_act_listview);
		// A first page of 30 members gives exactly 30 stored CourseUserMapping rows for course 13,
		// and the first stored mapping is the teacher's.
		assertTrue(Harness.waitFor(() -> rows(list) == 30));
		assertEquals(30, mappings(13).size());
		assertEquals("陈老师", mappings(13).get(0).user.fullname);
		assertTrue(Harness.waitFor(() -> Harness.texts(list).contains("陈老师") && Harness.texts(list).contains("学员一")));
		View footer = footer(list);
		footer.performClick();
		// The progress bar turns visible right after the click, which shows that a load-more
		// request has started. When it is answered, the list grows by exactly one, from 30 to 31.
		assertEquals(View.VISIBLE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		assertTrue(Harness.waitFor(() -> rows(list) == 31));
		assertEquals(31, mappings(13).size());
		// getItem takes the adapter position, and the header sits at position 0, so position 31 is
		// the 31st member.
		assertEquals("学员三十", ((User) list.getAdapter().getItem(31)).fullname);

		// Position 2 is the second member. The profile Intent carries that member's id 301 and a
		// type of 2.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserMessage.class.getName(), profile.getComponent().getClassName());
		assertEquals(301, profile.getIntExtra("id", 0));
		assertEquals(2, profile.getIntExtra("type", 0));

		a.findViewById(R.id.member_title_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void loadMoreStopsAtTheMemberCountAndRefreshReloadsTheFirstPageKeepingOtherCourses() throws Exception {
		Harness.signIn(server, "teacher1");
		ListView other = members(storeCourse(11)).findViewById(R.id.member_act_listview);
		assertTrue(Harness.waitFor(() -> rows(other) == 4));
		Course course = storeCourse(13);
		// A member count of 30 equals the size of the first page, so after the first load there is
		// nothing more to fetch.
		course.setNum("30");
		Activity a = members(course);
		ListView list = a.findViewById(R.id.member_act_listview);
		assertTrue(Harness.waitFor(() -> rows(list) == 30));
		View footer = footer(list);
		footer.performClick();
		// no request: the footer stops loading at once
		assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		assertEquals(30, mappings(13).size());

		// The pull clears the list to 0 rows at once, before the first page arrives again.
		Harness.pull(list);
		assertEquals(0, rows(list));
		assertTrue(Harness.waitFor(() -> rows(list) == 30));
		assertEquals(30, mappings(13).size());
		// Refreshing course 13 leaves course 11's 4 mappings in place. There are 33 users rather
		// than 30 + 4 = 34, because a member of both courses is stored once.
		assertEquals(4, mappings(11).size());
		assertEquals(33, MoodleApplication.db.findAll(User.class).size());

		// a refresh answered with an error does not block the next one
		String token = MoodleApplication.token;
		// The token is swapped only around this one pull and restored before the next, so only the
		// middle refresh fails.
		MoodleApplication.token = "expired";
		Harness.pull(list);
		Harness.settle();
		MoodleApplication.token = token;
		Harness.pull(list);
		assertTrue(Harness.waitFor(() -> rows(list) == 30));

		// a pair saved again keeps one mapping row
		List<CourseUserMapping> again = new ArrayList<>();
		// The copies carry no row ids, only the same course and user pairs. insertOrUpdate must
		// therefore match on the pair itself to keep 30 rows and not 60.
		for (CourseUserMapping m : mappings(13)) {
			CourseUserMapping n = new CourseUserMapping();
			n.course = m.course;
			n.user = m.user;
			again.add(n);
		}
		CourseMemberMappingDaoImpl.getInstance().insertOrUpdate(again);
		assertEquals(30, mappings(13).size());
	}

	@Test
	public void storedMembersShowWithoutAskingTheServer() throws Exception {
		Harness.signIn(server, "student1");
		Course course = storeCourse(11);
		ListView first = members(course).findViewById(R.id.member_act_listview);
		assertTrue(Harness.waitFor(() -> rows(first) == 4));
		// With the server stopped, the second screen can only show what the first one stored. Its
		// 4 rows are checked at once, with no waitFor.
		server.stop();
		ListView second = members(course).findViewById(R.id.member_act_listview);
		assertEquals(4, rows(second));
		// Item 4 is the fourth member, because adapter position 0 is the header.
		assertEquals("王五", ((User) second.getAdapter().getItem(4)).fullname);
	}

	@Test
	public void courseGradeShowsTheItemsAndTheRingAndStoresThem() throws Exception {
		Harness.signIn(server, "student1");
		Course course = storeCourse(11);
		Activity a = grade(course.getCourseId(), course.getGrade());
		ListView list = a.findViewById(R.id.grade_act_listview);
		RoundProgressBar ring = a.findViewById(R.id.rp_course_progress);
		// The ring shows the grade string from the Intent as soon as the screen opens, before any
		// load. Its progress is checked only at the end, once loading has had time to run.
		assertEquals("87.50", ring.getGrade());
		assertTrue(Harness.waitFor(() -> list.getAdapter().getCount() == 2));
		assertTrue(Harness.waitFor(() -> Harness.texts(list).contains("第一次作业")));
		List<String> texts = Harness.texts(list);
		// Each item shows its score over the maximum (with two decimals on the maximum), the
		// amount counted toward the total, and the percentage. Here the two items score 85 and 90
		// out of 100.
		assertTrue(texts.toString(), texts.containsAll(List.of("第一章测验", "得分  85 / 100.00", "计入总成绩  85.00", "所占比例  85.00 %",
				"得分  90 / 100.00", "计入总成绩  90.00", "所占比例  90.00 %")));
		assertEquals("高等数学", ((android.widget.TextView) a.findViewById(R.id.course_info_name)).getText().toString());
		assertEquals(2, MoodleApplication.db.findAll(Selector.from(GradeItem.class).where("course_id", "=", 11)).size());
		Grade g = MoodleApplication.db.findFirst(Selector.from(Grade.class).where("course_id", "=", 11));
		// The stored Grade belongs to the signed-in user 101 and holds the whole number 87, while
		// the ring shows 87.50.
		assertEquals(101, g.userId);
		assertEquals(87, g.percentage);
		assertTrue(Harness.waitFor(() -> ring.getProgress() > 0));

		// an item of the same name in another course is a row of its own
		GradeItem same = new GradeItem();
		same.chapterName = "第一章测验";
		same.course = storeCourse(12);
		// Inserting a same-named item under course 12 must leave course 11 with its 2 rows, so an
		// item's name alone does not identify it.
		GradeItemDaoImpl.getInstance().insert(same);
		assertEquals(2, MoodleApplication.db.findAll(Selector.from(GradeItem.class).where("course_id", "=", 11)).size());

		a.findViewById(R.id.title_back_btn).performClick();
		assertTrue(a.isFinishing());

		server.stop();
		// The courseId and grade are passed as literals here, because with the server stopped
		// nothing could be fetched to supply them.
		ListView cached = grade(11, "87.50").findViewById(R.id.grade_act_listview);
		assertEquals(2, cached.getAdapter().getCount());
	}

	@Test
	public void ungradedItemShowsItsMarkOnAVersion1Site() throws Exception {
		Harness.signIn(server, "v1student1");
		Course course = storeCourse(21);
		// Launching with the stored course's own grade string matches how the course list opens
		// this screen.
		ListView list = grade(21, course.getGrade()).findViewById(R.id.grade_act_listview);
		assertTrue(Harness.waitFor(() -> Harness.texts(list).contains("上机作业")));
		List<String> texts = Harness.texts(list);
		// An item with no grade shows "-" for both the amount counted and the percentage, while
		// the graded item shows 95.00.
		assertTrue(texts.toString(), texts.containsAll(List.of("单元测验", "计入总成绩  95.00", "所占比例  95.00 %", "计入总成绩  -", "所占比例  - %")));
	}

	@Test
	public void myGradesListCoursesWithRingsAndOpenTheCourseGrade() throws Exception {
		Harness.signIn(server, "student1");
		storeCourse(11);
		Activity a = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), UserGrade.class));
		ListView list = a.findViewById(R.id.grade_listview);
		assertTrue(Harness.waitFor(() -> rows(list) == 2 && Harness.texts(list).contains("大学英语")));
		assertTrue(Harness.texts(list).contains("高等数学"));
		// Child 0 is the header, so children 1 and 2 are the two courses, whose rings show 87 and
		// 88.
		assertEquals(87, ((CircleViewProcessBar) list.getChildAt(1).findViewById(R.id.cp_grade)).getProgress());
		assertEquals(88, ((CircleViewProcessBar) list.getChildAt(2).findViewById(R.id.cp_grade)).getProgress());
		// The column name is spelled "user_Id" exactly as the stored table names it.
		List<AllGrade> stored = MoodleApplication.db.findAll(Selector.from(AllGrade.class).where("user_Id", "=", 101));
		assertEquals(2, stored.size());

		// The old adapter is kept so the wait below can prove the refresh installs a new adapter
		// rather than only notifying the old one.
		ListAdapter before = list.getAdapter();
		Harness.pull(list);
		assertEquals("正在刷新数据", ShadowToast.getTextOfLatestToast());
		assertTrue(Harness.waitFor(() -> list.getAdapter() != before && rows(list) == 2));
		// Still 2 stored grades after the refresh shows that a refresh replaces this user's rows
		// rather than appending new ones.
		assertEquals(2, MoodleApplication.db.findAll(AllGrade.class).size());

		// a recycled row shows and opens its own course
		View recycled = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
		assertTrue(Harness.texts(recycled).contains("大学英语"));
		recycled.performClick();
		assertEquals(12, shadowOf(a).getNextStartedActivity().getIntExtra("courseId", 0));

		list.getChildAt(1).performClick();
		Activity grade = Harness.next(a);
		assertTrue(grade instanceof GradeActivity);
		assertEquals(11, grade.getIntent().getIntExtra("courseId", 0));
		// From this list the grade extra is the string "87", not the "87.50" used when the screen
		// is launched directly.
		assertEquals("87", grade.getIntent().getStringExtra("grade"));
		ListView items = grade.findViewById(R.id.grade_act_listview);
		assertTrue(Harness.waitFor(() -> items.getAdapter().getCount() == 2));

		a.findViewById(R.id.user_grade_return).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void anotherAccountsGradesOnTheDeviceStayTheirsAndDoNotShow() throws Exception {
		Harness.signIn(server, "student1");
		// A grade for user 102 is saved before the screen opens. The list must still show only the
		// signed-in user's 2 courses, and user 102's row must keep its 72.
		MoodleApplication.db.save(new Gson().fromJson("{\"userid\":102,\"courseid\":11,\"fullname\":\"高等数学\",\"finalgrade\":72}", AllGrade.class));
		ListView list = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), UserGrade.class)).findViewById(R.id.grade_listview);
		assertTrue(Harness.waitFor(() -> rows(list) >= 2));
		// Settling after the count reaches 2 gives a late load the chance to add the other user's
		// row as a third, which the next assertion would catch.
		Harness.settle();
		assertEquals(2, rows(list));
		AllGrade theirs = MoodleApplication.db.findFirst(Selector.from(AllGrade.class).where("user_Id", "=", 102));
		assertEquals(72, theirs.getAllGrade().intValue());
	}

	@Test
	public void courseMaterialsListAndStoreTheServerResources() throws Exception {
		Harness.signIn(server, "student1");
		Activity a = materials(11);
		android.widget.GridView gv = a.findViewById(R.id.gv);
		// The grid has no adapter until the load finishes, so the null check must come before the
		// count.
		assertTrue(Harness.waitFor(() -> gv.getAdapter() != null && gv.getAdapter().getCount() == 2));
		assertTrue(Harness.waitFor(() -> Harness.texts(gv).contains("高等数学习题集")));
		assertTrue(Harness.texts(gv).contains("高等数学（第七版）"));
		List<Material> rows = MoodleApplication.db.findAll(Selector.from(Material.class).where("courseid", "=", 11));
		assertEquals(2, rows.size());
		// Each material is stored under both its course id and its own material id, 1 and 2 here.
		assertNotNull(MoodleApplication.db.findFirst(Selector.from(Material.class).where("courseid", "=", 11).and("materialid", "=", 1)));
		assertNotNull(MoodleApplication.db.findFirst(Selector.from(Material.class).where("courseid", "=", 11).and("materialid", "=", 2)));
		a.findViewById(R.id.material_return).performClick();
		assertTrue(a.isFinishing());

		server.stop();
		android.widget.GridView cached = materials(11).findViewById(R.id.gv);
		assertEquals(2, cached.getAdapter().getCount());
	}

	@Test
	public void courseWithoutMaterialsStoresNothing() throws Exception {
		Harness.signIn(server, "v1student1");
		android.widget.GridView gv = materials(22).findViewById(R.id.gv);
		assertTrue(Harness.waitFor(() -> gv.getAdapter() != null));
		assertEquals(0, gv.getAdapter().getCount());
		List<Material> all = MoodleApplication.db.findAll(Material.class);
		// Both null and an empty list count as nothing stored, since findAll may return either
		// when there are no rows.
		assertTrue(all == null || all.isEmpty());
	}

	private static Activity members(Course course) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MemberActivity.class);
		i.putExtra("id", course.getId());
		i.putExtra("courseId", course.getCourseId());
		// The member count is parsed from the course's num string. A value that is not a number
		// would throw NumberFormatException here, before the screen launches.
		i.putExtra("members", Integer.valueOf(course.getNum()));
		return Harness.launch(i);
	}

	private static Activity grade(int courseId, String grade) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GradeActivity.class);
		i.putExtra("courseId", courseId);
		i.putExtra("grade", grade);
		return Harness.launch(i);
	}

	private static Activity materials(int courseId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CourseListActivity.class);
		i.putExtra("courseId", courseId);
		return Harness.launch(i);
	}

	private static int rows(ListView list) {
		// The adapter's count includes header and footer views, so both are subtracted. A list
		// with no adapter yet counts as 0 rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View footer(ListView list) {
		// The last adapter position is the footer, the control that loads more and shows its own
		// progress bar.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static List<CourseUserMapping> mappings(int courseId) throws Exception {
		List<CourseUserMapping> l = MoodleApplication.db.findAll(Selector.from(CourseUserMapping.class).where("course_id", "=", courseId));
		// A missing result becomes an empty list, so callers can call size() and get(0) without a
		// null check.
		return l == null ? new ArrayList<>() : l;
	}

	/** Stores the signed-in user's course row as the course list does after fetching it. */
	private static Course storeCourse(int id) throws Exception {
		// The body is a form-encoded web service call carrying the signed-in user's id and token.
		// Only the function name is URL-encoded.
		String body = "userid=" + MoodleApplication.userId + "&moodlewsrestformat=json&wstoken=" + MoodleApplication.token
				+ "&moodlewssettingfilter=true&wsfunction=" + URLEncoder.encode(WsfunctionUrlHelper.getMOODLE_ENROL_GET_USERS_COURSES(), "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(Constant.SITE_INFO_URL).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes(StandardCharsets.UTF_8));
		}
		String json;
		try (InputStream in = c.getInputStream()) {
			json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The server puts its course id in id. It is moved to courseId and id is cleared, so save
		// does not use the server's id as the local row key. For example, course 11 is saved with
		// courseId 11.
		for (Course course : new Gson().fromJson(json, Course[].class)) {
			if (course.getId() == id) {
				course.setCourseId(course.getId());
				course.setId(null);
				MoodleApplication.db.save(course);
				return course;
			}
		}
		// Reaching this line means the signed-in user is not enrolled in that course. The message
		// includes the whole response to show what came back.
		throw new AssertionError("course " + id + " not in " + json);
	}
}

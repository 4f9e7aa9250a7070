/*
 * Robolectric tests drive the live player activity through launch, joining, page switching, join
 * and error callbacks, leave dialogs and rotation. They check its views, toasts, dialogs, stored
 * preferences and the log service it starts and stops. open() builds the activity and keeps its
 * controller in the field, so later lifecycle steps such as recreate, configurationChange, stop
 * and destroy act on that same instance. joined() adds the check that the join succeeded. The
 * callbacks are called directly and the main looper is then idled, so that UI work they post has
 * run before the assertions.
 */
package com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.gensee.playerdemo.LogCatService;
import com.galvovex.gensee.playerdemo.PlayerDemoActivity;
import com.galvovex.gensee.view.CustomViewPager_YH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
	/**
	 * Set by open() or directly by a test, so lifecycle calls later in the test reach the activity
	 * the test built.
	 */
	private ActivityController<PlayerDemoActivity> controller;

	/** The intent a launcher sends for the player's own entry, resolved through the package manager. */
	private Intent launcherIntent() {
		Context app = RuntimeEnvironment.getApplication();
		// The query is limited to this app's package, and the loop below matches by class name, so
		// other launcher entries in the package are skipped.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
		for (ResolveInfo r : entries) {
			if (r.activityInfo.name.equals(PlayerDemoActivity.class.getName())) {
				// Ties the entry to the label the manifest gives it, so a launcher entry without
				// this label fails here.
				assertEquals("直播课堂", r.loadLabel(app.getPackageManager()).toString());
				// Copies the query's action and category, then clears the package and targets the
				// resolved component, giving an explicit intent.
				return new Intent(main).setPackage(null).setClassName(r.activityInfo.packageName, r.activityInfo.name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		// Reached when no resolved entry names the player class, for example when its launcher
		// filter is missing.
		throw new AssertionError("no launcher entry for the player");
	}

	private PlayerDemoActivity open(Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible, so the
		// join started on launch is under way.
		controller = Robolectric.buildActivity(PlayerDemoActivity.class, intent).setup();
		// The first toast ends the join attempt, whether it says the join succeeded or shows the
		// empty-field message, so callers read the latest toast after this.
		Harness.waitFor(() -> ShadowToast.shownToastCount() > 0);
		return controller.get();
	}

	private PlayerDemoActivity joined() {
		PlayerDemoActivity a = open(launcherIntent());
		// Any other first toast, such as the validation message, fails every test built on
		// joined().
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		return a;
	}

	private static String text(PlayerDemoActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int shown(PlayerDemoActivity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static AlertDialog dialog(String message) {
		Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		Harness.waitFor(() -> !d.isShowing());
	}

	private static ListView users(PlayerDemoActivity a) {
		return (ListView) a.findViewById(R.id.impchatview);
	}

	private static String nick(ListView users, int i) {
		// Asks the adapter for a new row rather than reading a child view, so this works before
		// the list has laid out any rows.
		View row = users.getAdapter().getView(i, null, users);
		return ((TextView) row.findViewById(R.id.text_useritem_nickname)).getText().toString();
	}

	/** The player's own preferences (Activity.getPreferences names them after the activity class). */
	private static SharedPreferences.Editor stored() {
		// Tests write here before open(), so the activity reads the values when it is created;
		// commit() writes them before it returns.
		return RuntimeEnvironment.getApplication().getSharedPreferences(PlayerDemoActivity.class.getName(),
				Context.MODE_PRIVATE).edit();
	}

	private static void idle() {
		// Moves the main looper's clock on by one second and runs all work due by then, including
		// posts delayed up to that second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void openingFromTheLauncherJoinsTheRoomWithTheDefaultsAndShowsThePages() {
		PlayerDemoActivity a = joined();
		// The tip is hidden but keeps the joining text, so after a join the text is not reset.
		assertEquals(View.GONE, shown(a, R.id.rl_tip));
		assertEquals("正在玩命加入...", text(a, R.id.tv_tip));
		assertEquals(View.GONE, shown(a, R.id.live_joindata_in));
		assertEquals("退出", text(a, R.id.gs_bnt_room_join));
		ViewGroup video = (ViewGroup) a.findViewById(R.id.live_video_ll_yh);
		assertEquals(1, video.getChildCount());
		assertEquals(List.of("视频"), Harness.texts(video));
		CustomViewPager_YH pager = (CustomViewPager_YH) a.findViewById(R.id.fragement_update);
		// Three pages, starting on page 0, whose underline is the document button's.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, shown(a, R.id.bnt_doc_bottomline));
		assertEquals("暂无文档", text(a, R.id.imdocview));
		assertEquals("暂无问答", text(a, R.id.impqaview));
		ListView users = users(a);
		assertEquals(1, users.getAdapter().getCount());
		assertEquals("android", nick(users, 0));
		// Joining also starts the log service, which is read as the next started service.
		assertEquals(LogCatService.class.getName(),
				shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
		// The default domain is written to the activity's preferences on launch.
		assertEquals("live.example", a.getPreferences(Context.MODE_PRIVATE).getString("PARAMS_DOMAIN", null));
	}

	@Test
	public void storedRoomSettingsAndCourseExtrasAreUsed() {
		// Stored values replace the defaults, and the stored nickname becomes the only entry in
		// the user list.
		stored().putString("PARAMS_NUMBER", "12345678").putString("PARAMS_NICKNAME", "张三").commit();
		PlayerDemoActivity a = open(launcherIntent().putExtra("video_name", "高等数学").putExtra("teacher_name", "王老师"));
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		assertEquals("12345678", text(a, R.id.gs_numble));
		assertEquals("live.example", text(a, R.id.gs_domin));
		assertEquals("高等数学", text(a, R.id.live2_course_name));
		assertEquals("教师：王老师", text(a, R.id.live2_teacher_name));
		ListView users = users(a);
		assertEquals(1, users.getAdapter().getCount());
		assertEquals("张三", nick(users, 0));
	}

	@Test
	public void pageButtonsAndSwipingSwitchPages() {
		PlayerDemoActivity a = joined();
		CustomViewPager_YH pager = (CustomViewPager_YH) a.findViewById(R.id.fragement_update);
		// Each step holds the button to click, the page index it must show, and the one underline
		// that must then be visible. The order chat, answers, documents starts from page 1, so
		// every click moves the page.
		int[][] steps = {{R.id.bnt_public_chat, 2, R.id.bnt_public_chat_bottom_line},
				{R.id.bnt_qa, 1, R.id.bnt_qa_bottom_line}, {R.id.bnt_doc, 0, R.id.bnt_doc_bottomline}};
		int[] lines = {R.id.bnt_doc_bottomline, R.id.bnt_qa_bottom_line, R.id.bnt_public_chat_bottom_line};
		// The swipe alone must move from page 0 to page 1 and move the underline with it.
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, shown(a, R.id.bnt_qa_bottom_line));
		assertNotEquals(View.VISIBLE, shown(a, R.id.bnt_doc_bottomline));
		for (int[] s : steps) {
			a.findViewById(s[0]).performClick();
			idle();
			assertEquals(s[1], pager.getCurrentItem());
			for (int line : lines) {
				// Exactly one underline is visible: the one named by the step.
				assertEquals(line == s[2], shown(a, line) == View.VISIBLE);
			}
		}
	}

	/**
	 * Drags from 90% to 10% of the width in eight moves 10 ms apart: move i sits at (0.9 -
	 * 0.1i)·w, so move 8 is at 0.1w, and the UP event comes at 100 ms.
	 */
	private static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f, w = v.getWidth();
		// With zero width every event would land at x = 0 and no drag would happen, so the view
		// must have been laid out.
		assertTrue(w > 0);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		idle();
	}

	@Test
	public void joinResultsAndErrorsShowTheirToasts() {
		PlayerDemoActivity a = joined();
		// Each code passed to onJoin is paired with the toast text it must show.
		Object[][] joins = {{7, "正在加入"}, {8, "连接失败"}, {10, "连接服务器失败"}, {11, "直播还未开始"}, {12, "人数已满"}};
		for (Object[] j : joins) {
			// Each round first puts the player into reconnecting, showing the tip, so the test can
			// see onJoin hide it again.
			a.onReconnecting();
			idle();
			assertEquals(View.VISIBLE, shown(a, R.id.rl_tip));
			assertEquals("正在重连...", text(a, R.id.tv_tip));
			a.onJoin((Integer) j[0]);
			idle();
			assertEquals(j[1], ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, shown(a, R.id.rl_tip));
		}
		// Each code passed to onErr is paired with its toast text; errors do not touch the tip.
		Object[][] errors = {{0, "编号不存在"}, {4, "口令错误"}, {5, "站点登录帐号或登录密码错误"},
				{-107, "initparam参数不全"}, {-106, "service  错误，请确认是webcast还是training"},
				{-103, "站点不可用，请联系客服或相关人员"}, {-101, "请求超时，稍后重试"},
				{-104, "网络不可用，请检查网络连接正常后再试"}, {-100, "域名domain不正确"}, {-108, "第三方认证失败"}};
		for (Object[] e : errors) {
			a.onErr((Integer) e[0]);
			idle();
			assertEquals(e[1], ShadowToast.getTextOfLatestToast());
		}
		// The count is compared, not the latest text, because after an unknown code the latest
		// toast would still be the last error's.
		int count = ShadowToast.shownToastCount();
		a.onJoin(99);
		a.onErr(99);
		idle();
		assertEquals(count, ShadowToast.shownToastCount());
	}

	@Test
	public void emptyStoredDomainStopsTheJoinAndBackThenLeavesAtOnce() {
		// An empty stored domain must stop the join at validation.
		stored().putString("PARAMS_DOMAIN", "").commit();
		PlayerDemoActivity a = open(launcherIntent());
		assertEquals("域名和编号都不能为空", ShadowToast.getTextOfLatestToast());
		idle();
		// After idling, one toast is still the only one, so no join result follows the validation
		// message.
		assertEquals(1, ShadowToast.shownToastCount());
		assertNotEquals("退出", text(a, R.id.gs_bnt_room_join));
		assertEquals(0, users(a).getAdapter().getCount());
		// When not joined, back finishes at once without the confirm dialog.
		a.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aRecreatedJoinedPlayerJoinsOnce() {
		joined();
		int count = ShadowToast.shownToastCount();
		controller.recreate();
		idle();
		// Recreating adds exactly one toast and keeps one user row, so the new instance joins once
		// and no duplicate user appears.
		assertEquals(count + 1, ShadowToast.shownToastCount());
		assertEquals(1, users(controller.get()).getAdapter().getCount());
	}

	@Test
	public void closingBeforeTheJoinAnswersLeavesTheRoom() {
		// Created and started only, then stopped and destroyed before the join is answered; idling
		// afterwards must show no toast.
		controller = Robolectric.buildActivity(PlayerDemoActivity.class, launcherIntent()).create().start();
		controller.stop().destroy();
		idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void backIconAndBackAskBeforeLeaving() {
		PlayerDemoActivity a = joined();
		ListView users = users(a);
		// The back icon and the back key open the same confirm dialog; the negative button keeps
		// the activity and the positive one finishes it.
		a.findViewById(R.id.live2_back_im).performClick();
		press(dialog("确定离开"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		a.onBackPressed();
		press(dialog("确定离开"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		// The user list is read from the reference taken before destroy, to show that destroying
		// empties it and stops the log service.
		controller.pause().stop().destroy();
		assertEquals(LogCatService.class.getName(),
				shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, users.getAdapter().getCount());
	}

	@Test
	public void forcedLeaveShowsItsDialogAndCloses() {
		PlayerDemoActivity a = joined();
		String[] reasons = {"您已经退出直播间", "连接超时，您已经退出直播间", "直播已经停止", "您已退出直播间，请检查网络、直播间等状态"};
		// Parallel arrays: codes[i] must show reasons[i]. Each dialog is cancelled before the next
		// code is sent.
		int[] codes = {1, 3, 4, 5};
		for (int i = 0; i < codes.length; i++) {
			a.onLeave(codes[i]);
			dialog(reasons[i]).cancel();
			idle();
		}
		a.onLeave(99);
		idle();
		// Code 99 shows no dialog: the latest dialog is still the cancelled one and the activity
		// stays open.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(a.isFinishing());
		a.onLeave(2);
		press(dialog("你已经被踢出"), DialogInterface.BUTTON_POSITIVE);
		// Code 2 shows two dialogs. The last one shown is pressed first, and the one before it
		// stays showing until it is pressed and the activity finishes.
		List<android.app.Dialog> shown = ShadowAlertDialog.getShownDialogs();
		AlertDialog kicked = (AlertDialog) shown.get(shown.size() - 2);
		assertEquals("您已被踢出直播间", shadowOf(kicked).getMessage().toString());
		assertTrue(kicked.isShowing());
		press(kicked, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void landscapeShowsTheVideoFullScreen() {
		PlayerDemoActivity a = joined();
		// Copies the current configuration and changes only the orientation.
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		assertEquals(View.GONE, shown(a, R.id.top2_ly));
		assertEquals(View.GONE, shown(a, R.id.top3_rl));
		assertEquals(View.GONE, shown(a, R.id.live2_top));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.findViewById(R.id.top1_ly).getLayoutParams().height);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The same instance is still current, so the activity handles the change without being
		// recreated.
		assertTrue(controller.get() == a);

		Configuration port = new Configuration(land);
		port.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(port);
		assertEquals(View.VISIBLE, shown(a, R.id.top2_ly));
		assertEquals(View.VISIBLE, shown(a, R.id.top3_rl));
		assertEquals(View.VISIBLE, shown(a, R.id.live2_top));
		// Converts 300 dp to pixels, rounding to nearest; at density 1.0 this gives 300, and at
		// 1.5 it gives 450.
		int px = (int) (300 * a.getResources().getDisplayMetrics().density + 0.5f);
		assertEquals(px, a.findViewById(R.id.top1_ly).getLayoutParams().height);
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}

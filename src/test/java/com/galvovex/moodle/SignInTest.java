/*
 * Exercises every way into the app under Robolectric against a per-test stub server: the splash
 * screen's saved-login start, password sign-in, site choice, phone-code sign-in, password reset
 * and the first-sign-in profile and phone binding. Each test drives views by id and then checks
 * three things: the toasts shown, the activity started next, and what the sign-in left in
 * MoodleApplication.token, in the "autologin" and "moodle" preferences and in the local database.
 * Server-side effects such as sent codes, changed passwords, emails and phones are read back from
 * the stub server. Checks that follow a network answer wait on a condition. Checks that local
 * validation alone decides read the latest toast at once.
 */
package com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.galvovex.moodle.dao.impl.UserDaoImpl;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.Information;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.lidroid.xutils.db.sqlite.Selector;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Each test instance gets its own stub server; stop() settles pending work and then shuts the
	 * server down.
	 */
	private final StubServer server = Harness.server();

	@After
	public void stop() {
		Harness.settle();
		server.stop();
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static boolean toast(String text) {
		// Waits until the latest toast has exactly this text; an earlier toast with the same text
		// would satisfy it immediately.
		return Harness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static Activity login() {
		// The login screen fills the site name asynchronously, so it is not handed back until that
		// text is non-empty.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView site = login.findViewById(R.id.moodle);
		assertTrue(Harness.waitFor(() -> site.getText().length() > 0));
		return login;
	}

	private static Activity passwordSignIn(String user, String password) {
		Activity login = login();
		type(login, R.id.username, user);
		type(login, R.id.password, password);
		click(login, R.id.login);
		return login;
	}

	/** Taps the view and waits for the toast that answers it. */
	private static String answer(Activity a, int id) {
		// Counting shown toasts rather than comparing text makes a repeated identical toast count
		// as a new answer, which the retry loops rely on.
		int shown = ShadowToast.shownToastCount();
		click(a, id);
		assertTrue(Harness.waitFor(() -> ShadowToast.shownToastCount() > shown));
		return ShadowToast.getTextOfLatestToast();
	}

	/** Asks for a code, reads it from the server and checks it on the screen. */
	private void code(Activity a, int phoneId, int getId, int codeId, int checkId, String phone) {
		// The "code sent" toast comes after a server round trip, but checking the typed code gives
		// its answer at once.
		type(a, phoneId, phone);
		click(a, getId);
		assertTrue(toast("验证码已发送"));
		// The stub server keeps the code it issued per phone, so the test types the real code
		// without reading any message.
		type(a, codeId, server.codeFor(phone));
		click(a, checkId);
		assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startWithSavedLoginGetsATokenAndOpensHome() {
		Harness.signIn(server, "student1");
		// Clearing the token makes the splash screen's sign-in from the stored credentials the
		// only way a token can appear.
		MoodleApplication.token = null;
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent home = Harness.started(splash);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(server.tokenFor("student1"), MoodleApplication.token);
		// A start from saved credentials is marked as a quick login.
		assertTrue(MoodleApplication.isQuickLogin);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void startWithARefusedPasswordOpensSignIn() {
		Harness.signIn(server, "student1");
		// Only the stored password is replaced, so the rest of the saved login still drives the
		// attempt, which the server then refuses.
		prefs("autologin").edit().putString("password", "Wrong1!").commit();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Harness.started(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertNull(MoodleApplication.token);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void startWithoutNetworkAsksToOpenTheSettings() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the splash screen must show the settings dialog and start nothing
		// until it is answered.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Harness.texts(dialog.getWindow().getDecorView()).contains("没有网络，是否设置网络？"));
		assertNull(shadowOf(splash).getNextStartedActivity());
		dialog.findViewById(R.id.btn_pos).performClick();
		// The positive button opens the system settings and closes the splash screen.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void choosingTheSecondSiteSwitchesToItsVersionOneNames() {
		Activity login = login();
		assertEquals("示例学校Moodle平台", ((TextView) login.findViewById(R.id.moodle)).getText().toString());
		// On the first site the user-lookup function has the prefixed name; choosing the second
		// site must switch it.
		assertEquals("local_founder_core_user_get_users_by_id", WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		click(login, R.id.layout_login);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = popup.getContentView().findViewById(R.id.window_listview);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		// The choice mark is visible only on the row of the site currently chosen: the first row
		// before the switch.
		View first = adapter.getView(0, null, list), second = adapter.getView(1, null, list);
		assertEquals(View.VISIBLE, first.findViewById(R.id.pupop_chocie).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.pupop_chocie).getVisibility());
		assertEquals("示例职业学院", ((TextView) second.findViewById(R.id.pupop_item)).getText().toString());
		// Clicking the second row closes the popup, shows that site's name, resets the arrow image
		// and rewrites the static URLs and function names.
		list.performItemClick(second, 1, 1);
		assertFalse(popup.isShowing());
		assertEquals("示例职业学院", ((TextView) login.findViewById(R.id.moodle)).getText().toString());
		assertEquals(R.drawable.xiala, shadowOf(((ImageView) login.findViewById(R.id.pull_down)).getDrawable()).getCreatedFromResId());
		assertEquals("http://198.51.100.20/moodle/login/token.php", Constant.LOGIN_URL);
		assertEquals("http://198.51.100.20/moodle/local/change_password.php", Constant.PASSWORD_URL);
		assertEquals("core_user_get_users_by_id", WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		assertEquals("local_get_verification_code", WsfunctionUrlHelper.getGET_VERIFICATION_CODE());
		assertEquals("moodle_mobile_app", WsfunctionUrlHelper.getSERVICE());
		// a version-1 user signs in there and the home screen will read that site and version
		type(login, R.id.username, "v1student1");
		type(login, R.id.password, "V1Student1!");
		click(login, R.id.login);
		assertEquals(HomeActivity.class.getName(), Harness.started(login).getComponent().getClassName());
		SharedPreferences auto = prefs("autologin");
		// A second-site sign-in stores url version 1, moodle id 2 and list position 1 with the
		// user id, so the home screen reads that site.
		assertEquals("201", auto.getString("userId", ""));
		assertEquals(1, auto.getInt("urlversion", 0));
		assertEquals(2, auto.getInt("moodleid", 0));
		assertEquals(1, auto.getInt("position", 0));
		assertEquals("http://198.51.100.20/moodle/", prefs("moodle").getString("urlmoodle", ""));
	}

	@Test
	public void passwordSignInStoresTheUserAndOpensHome() {
		Activity login = passwordSignIn("student1", "Student1!");
		Intent home = Harness.started(login);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(server.tokenFor("student1"), MoodleApplication.token);
		SharedPreferences auto = prefs("autologin");
		assertEquals("student1", auto.getString("userName", ""));
		assertEquals("Student1!", auto.getString("password", ""));
		assertEquals("101", auto.getString("userId", ""));
		assertEquals(2, auto.getInt("urlversion", 0));
		assertEquals(1, auto.getInt("moodleid", 0));
		assertEquals("http://203.0.113.5:8962/", prefs("moodle").getString("urlmoodle", ""));
		// The user row is stored in the background after the home screen is started, so its
		// presence is waited for.
		assertTrue(Harness.waitFor(() -> UserDaoImpl.getInstance().queryById(101) != null));
		assertEquals("张三", UserDaoImpl.getInstance().queryById(101).fullname);
	}

	@Test
	public void passwordSignInRefusesEmptyFieldsAndShowsTheServerError() {
		Activity login = passwordSignIn("", "Student1!");
		// Empty-field checks answer synchronously, so the toast is read without waiting; a wrong
		// password needs a server answer.
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.username, "student1");
		type(login, R.id.password, "");
		click(login, R.id.login);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.password, "Student2!");
		click(login, R.id.login);
		assertTrue(toast("无效登录，请重试"));
		assertNull(MoodleApplication.token);
		// After a refused sign-in the button is clickable again, nothing is started and no user id
		// is stored.
		assertTrue(login.findViewById(R.id.login).isClickable());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", prefs("autologin").getString("userId", ""));
	}

	@Test
	public void phoneSignInStoresCoursesAndUserAndOpensHomeAsThatUser() throws Exception {
		Activity login = login();
		click(login, R.id.tel_login);
		Activity tel = Harness.next(login);
		assertTrue(tel instanceof TelLoginActivity);
		code(tel, R.id.tel_num, R.id.getcode, R.id.code, R.id.setcode, "13800000001");
		click(tel, R.id.tel_code_login);
		Intent home = Harness.started(tel);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(server.tokenFor("student1"), MoodleApplication.token);
		assertEquals("13800000001", prefs("moodle").getString("phone_num", ""));
		assertEquals("student1", prefs("moodle").getString("userName", ""));
		SharedPreferences auto = prefs("autologin");
		assertEquals("101", auto.getString("userId", ""));
		assertEquals(2, auto.getInt("urlversion", 0));
		assertEquals(1, auto.getInt("moodleid", 0));
		List<Course> courses = MoodleApplication.db.findAll(Selector.from(Course.class));
		assertEquals(2, courses.size());
		// Courses are stored in order; the first stored course has id 11.
		assertEquals(Integer.valueOf(11), courses.get(0).getCourseId());
		assertTrue(Harness.waitFor(() -> UserDaoImpl.getInstance().queryById(101) != null));
	}

	@Test
	public void phoneSignInChecksNumberAndCode() {
		Activity login = login();
		click(login, R.id.tel_login);
		Intent intent = Harness.started(login);
		Activity tel = Harness.launch(intent);
		click(tel, R.id.getcode);
		assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
		// A number with the wrong leading digits is refused by the format check before any
		// request.
		type(tel, R.id.tel_num, "12800000001");
		click(tel, R.id.getcode);
		assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
		// Checking a code before one was requested is refused locally.
		click(tel, R.id.setcode);
		assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
		type(tel, R.id.tel_num, "13800000099");
		click(tel, R.id.getcode);
		assertTrue(toast("该手机号未注册"));
		// A refused number must not have had a code issued on the server.
		assertNull(server.codeFor("13800000099"));
		// The next request is made on a freshly launched screen from the same intent.
		tel = Harness.launch(intent);
		type(tel, R.id.tel_num, "13800000001");
		click(tel, R.id.getcode);
		assertTrue(toast("验证码已发送"));
		String right = server.codeFor("13800000001");
		// Picks a code sure to differ from the issued one: if the issued code is 000000 it types
		// 111111, otherwise 000000.
		type(tel, R.id.code, right.equals("000000") ? "111111" : "000000");
		click(tel, R.id.setcode);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// A failed check leaves sign-in blocked until a correct code is submitted.
		click(tel, R.id.tel_code_login);
		assertEquals("请先提交正确验证码", ShadowToast.getTextOfLatestToast());
		assertNull(MoodleApplication.token);
	}

	@Test
	public void passwordResetByPhoneCodeChangesTheSignInPassword() {
		Activity login = login();
		click(login, R.id.fouget);
		Activity alter = Harness.next(login);
		assertTrue(alter instanceof AlterPassworkActivity);
		click(alter, R.id.tel_code_sure);
		assertEquals("请先提交正确验证码", ShadowToast.getTextOfLatestToast());
		code(alter, R.id.tel_nums, R.id.getpassword, R.id.code, R.id.setcode, "13800000002");
		// Five characters are refused as too short before any request is sent.
		type(alter, R.id.newpasswords, "Abc12");
		click(alter, R.id.tel_code_sure);
		assertEquals("密码过短,重新输入", ShadowToast.getTextOfLatestToast());
		type(alter, R.id.newpasswords, "NewPass22");
		click(alter, R.id.tel_code_sure);
		assertTrue(toast("密码修改成功"));
		assertTrue(alter.isFinishing());
		// The reset changes the password on the server, so the old password is then refused and
		// the new one signs in as user 102.
		assertEquals("NewPass22", server.passwordOf("student2"));
		Activity old = passwordSignIn("student2", "Student2!");
		assertTrue(toast("无效登录，请重试"));
		assertNull(shadowOf(old).getNextStartedActivity());
		Activity fresh = passwordSignIn("student2", "NewPass22");
		assertEquals(HomeActivity.class.getName(), Harness.started(fresh).getComponent().getClassName());
		assertEquals("102", prefs("autologin").getString("userId", ""));
	}

	@Test
	public void firstSignInWithoutPhoneShowsProfileSavesEmailAndBindsPhone() throws Exception {
		Activity login = passwordSignIn("student3", "Student3!");
		Intent infoIntent = Harness.started(login);
		// A user without a bound phone is sent to the profile screen instead of home, and no user
		// id is stored yet.
		assertEquals(InformationActivity.class.getName(), infoIntent.getComponent().getClassName());
		assertEquals("", prefs("autologin").getString("userId", ""));
		Activity info = Harness.launch(infoIntent);
		TextView name = info.findViewById(R.id.name);
		assertTrue(Harness.waitFor(() -> name.getText().length() > 0));
		assertEquals("王五", name.getText().toString());
		assertEquals("student3@school.example", ((TextView) info.findViewById(R.id.email)).getText().toString());
		assertEquals("天津", ((TextView) info.findViewById(R.id.address)).getText().toString());
		assertEquals("回族", ((TextView) info.findViewById(R.id.nation)).getText().toString());
		type(info, R.id.email, "wang5@school.example");
		click(info, R.id.last);
		Intent checkIntent = Harness.started(info);
		assertEquals(TelCheckActivity.class.getName(), checkIntent.getComponent().getClassName());
		// The edited email reaches the server in the background after the next screen is started.
		assertTrue(Harness.waitFor(() -> "wang5@school.example".equals(server.emailOf("student3"))));
		// The toast shows the server's answer text as is.
		assertTrue(Harness.waitFor(() -> "true".equals(ShadowToast.getTextOfLatestToast())));
		List<Information> saved = MoodleApplication.db.findAll(Selector.from(Information.class).where("id", "=", 103));
		// Exactly one local Information row for user 103 holds the edited email.
		assertEquals(1, saved.size());
		assertEquals("wang5@school.example", saved.get(0).getEmail());

		Activity check = Harness.launch(checkIntent);
		code(check, R.id.tel_haoma, R.id.tel_getcode, R.id.tel_code, R.id.tel_setcode, "13800000003");
		click(check, R.id.tel_code_sure);
		Intent home = Harness.started(check);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Binding the phone opens home and only then stores the sign-in, with the password carried
		// through the intents.
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13800000003", server.phoneOf("student3"));
		SharedPreferences auto = prefs("autologin");
		assertEquals("student3", auto.getString("userName", ""));
		assertEquals("Student3!", auto.getString("password", ""));
		assertEquals("103", auto.getString("userId", ""));
		assertEquals(2, auto.getInt("urlversion", 0));
		assertEquals(1, auto.getInt("moodleid", 0));
		assertEquals("http://203.0.113.5:8962/", prefs("moodle").getString("urlmoodle", ""));
	}

	@Test
	public void phoneBindingRefusesAPhoneOfAnotherUserAndAWrongCode() {
		Harness.signIn(server, "student3");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TelCheckActivity.class).putExtra("userName", "student3")
				.putExtra("password", "Student3!").putExtra("position", 0);
		Activity check = Harness.launch(intent);
		click(check, R.id.tel_code_sure);
		assertEquals("请先提交正确验证码", ShadowToast.getTextOfLatestToast());
		type(check, R.id.tel_haoma, "13800000001");
		click(check, R.id.tel_getcode);
		assertTrue(toast("该手机号已被其他账号绑定"));
		// After a refusal the next request uses a fresh screen from the same intent.
		check = Harness.launch(intent);
		type(check, R.id.tel_haoma, "13800000003");
		click(check, R.id.tel_getcode);
		assertTrue(toast("验证码已发送"));
		type(check, R.id.tel_code, server.codeFor("13800000003").equals("000000") ? "111111" : "000000");
		click(check, R.id.tel_setcode);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		click(check, R.id.tel_code_sure);
		assertEquals("请先提交正确验证码", ShadowToast.getTextOfLatestToast());
		// Neither refusal binds a phone, so the server still holds an empty phone for the user.
		assertEquals("", server.phoneOf("student3"));
	}

	@Test
	public void aCodeCanBeAskedForAgainAfterARefusalOrANetworkFailure() {
		Harness.signIn(server, "student3");
		Context app = RuntimeEnvironment.getApplication();
		// The three screens that request codes are driven in parallel arrays: the phone field and
		// get-code button ids, and the refusal each must give.
		Activity[] screens = { Harness.launch(new Intent(app, TelLoginActivity.class)), Harness.launch(new Intent(app, AlterPassworkActivity.class)),
				Harness.launch(new Intent(app, TelCheckActivity.class).putExtra("userName", "student3").putExtra("password", "Student3!")) };
		int[][] ids = { { R.id.tel_num, R.id.getcode }, { R.id.tel_nums, R.id.getpassword }, { R.id.tel_haoma, R.id.tel_getcode } };
		String[] refusals = { "该手机号未注册", "该手机号未注册", "该手机号已被其他账号绑定" };
		for (int i = 0; i < 3; i++) {
			// The first two screens refuse an unregistered number; the binding screen refuses a
			// number already bound to another user.
			type(screens[i], ids[i][0], i < 2 ? "13800000099" : "13800000001");
			assertEquals(refusals[i], answer(screens[i], ids[i][1]));
			assertTrue(screens[i].findViewById(ids[i][1]).isClickable());
		}
		// With the server stopped a request fails at the network level; the toast text is not
		// checked, but each button must become clickable again.
		server.stop();
		for (int i = 0; i < 3; i++) {
			answer(screens[i], ids[i][1]);
			assertTrue(screens[i].findViewById(ids[i][1]).isClickable());
		}
	}

	@Test
	public void profileScreenShowsAFailureWhenTheServerRefusesTheToken() {
		Harness.signIn(server, "student3");
		MoodleApplication.token = "expired";
		Activity info = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class));
		assertTrue(toast("获取用户信息失败"));
		// A refused token leaves the profile fields empty.
		assertEquals("", ((TextView) info.findViewById(R.id.name)).getText().toString());
	}

	/** Records what a WebView posts. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Holds the last posted URL and body joined by one space; null until postUrl runs.
		 */
		String posted;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// The body is decoded with the platform default charset, which is enough for the ASCII
			// form body expected here.
			posted = url + " " + new String(data);
		}
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void webSignInPostsThePasswordAndARecreatedScreenSignsInAgain() {
		Harness.signIn(server, "student1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlActivity.class).putExtra("url", "http://203.0.113.5:8962/mod/page/view.php?id=1111");
		ActivityController<HtmlActivity> html = Robolectric.buildActivity(HtmlActivity.class, intent).setup();
		// Expected post: the version-two token address, then the form body with the password
		// percent-encoded ('!' as %21) and the service name.
		String signIn = "http://203.0.113.5:8962/local/founder/login/token.php username=student1&password=Student1%21&service=founder_mobile_app";
		// The second pass checks the screen after recreation: its new WebView must post the
		// sign-in again and not load the page URL directly.
		for (int i = 0; i < 2; i++) {
			WebView web = html.get().findViewById(R.id.html);
			assertNull(shadowOf(web).getLastLoadedUrl());
			assertEquals(signIn, ((PostingWebView) Shadow.extract(web)).posted);
			html.recreate();
		}
		html.get().hideCustomView();
	}
}

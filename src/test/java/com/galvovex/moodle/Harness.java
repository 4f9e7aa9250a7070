package com.galvovex.moodle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.galvovex.moodle.dao.impl.ChapterDaoImpl;
import com.galvovex.moodle.dao.impl.CourseDaoImpl;
import com.galvovex.moodle.dao.impl.CourseMemberMappingDaoImpl;
import com.galvovex.moodle.dao.impl.GradeDaoImpl;
import com.galvovex.moodle.dao.impl.GradeItemDaoImpl;
import com.galvovex.moodle.dao.impl.OfflineFileDaoImpl;
import com.galvovex.moodle.dao.impl.UserDaoImpl;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.lidroid.xutils.HttpUtils;

import stubserver.StubServer;

/** Runs the app's screens under Robolectric against the stub server, as the tests and the start command need. */
public final class Harness {
	private Harness() {
	}

	/** Advances the main looper's clock step by step, letting background requests finish, until the condition holds. */
	public static boolean waitFor(BooleanSupplier done) {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	/** Waits until no request of the app is running and each answer has been handled on the main thread. */
	public static boolean settle() {
		try {
			Field field = HttpUtils.class.getDeclaredField("POOL");
			field.setAccessible(true);
			ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
			return waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the activity to start another one; null when it starts none. */
	public static Intent started(Activity from) {
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** Creates, starts and resumes the activity that the intent names, as Android would. */
	public static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the activity to start another one and creates it. */
	public static Activity next(Activity from) {
		Intent intent = started(from);
		return intent == null ? null : launch(intent);
	}

	/** A pull-down gesture on a pull-to-refresh list. */
	public static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 60; y <= 460; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 460, 0));
	}

	/** The texts that show on the view tree below the root. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Leaves the state that a first password sign-in leaves (saved login, site, token, user id, web-service names, fresh
	 * tables), so that a screen after the sign-in can be started directly. Users named v1... belong to the version-1 site.
	 */
	public static void signIn(StubServer server, String user) {
		boolean v1 = user.startsWith("v1");
		String url = v1 ? "http://198.51.100.20/moodle/" : "http://203.0.113.5:8962/";
		int version = v1 ? 1 : 2, site = v1 ? 2 : 1;
		String id = String.valueOf(server.userId(user)), password = server.passwordOf(user);
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("autologin", Context.MODE_PRIVATE).edit().putString("userName", user)
				.putString("password", password).putString("userId", id).putInt("urlversion", version)
				.putInt("moodleid", site).commit();
		context.getSharedPreferences("moodle", Context.MODE_PRIVATE).edit().putString("urlmoodle", url)
				.putString("userName", user).commit();
		WsfunctionUrlHelper.editVersion(version);
		Constant.resetUrl(url, String.valueOf(site));
		HtmlActivity.changeServer(user, password);
		MoodleApplication.userId = id;
		MoodleApplication.token = server.tokenFor(user);
		((MoodleApplication) context).clean();
	}

	/**
	 * Starts a new stub server for one test and gives the app the static state of a new process: Robolectric makes a
	 * new application for each test, but the DAO singletons would keep the database of an earlier one. No update check
	 * is pending unless a test asks for one.
	 */
	public static StubServer server() {
		try {
			for (Class<?> dao : new Class<?>[] { UserDaoImpl.class, CourseDaoImpl.class, CourseMemberMappingDaoImpl.class,
					GradeDaoImpl.class, GradeItemDaoImpl.class, ChapterDaoImpl.class, OfflineFileDaoImpl.class }) {
				Field instance = dao.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
			MoodleApplication.token = null;
			MoodleApplication.isQuickLogin = false;
			MoodleApplication.isNotify = false;
			MoodleApplication.isbackground = false;
			MoodleApplication.notifyTypeLarge = 0;
			MoodleApplication.flag = false;
			return StubServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

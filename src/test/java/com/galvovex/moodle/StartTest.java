/*
 * Robolectric test of a first start: it builds the splash activity, takes the next activity from
 * the harness, checks that it is the sign-in screen and that its site field shows a fixed school
 * site name; each test gets its own stub server, stopped afterwards.
 */
package com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final StubServer server = Harness.server();

	@After
	public void stop() {
		Harness.settle();
		server.stop();
	}

	@Test
	public void firstStartReachesSignInWithTheFirstSiteOfTheList() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity login = Harness.next(splash);
		assertTrue(login instanceof LoginActivity);
		TextView site = login.findViewById(R.id.moodle);
		// Waits for non-empty text first, so the exact comparison below never runs against a field
		// that is still blank.
		assertTrue(Harness.waitFor(() -> site.getText().length() > 0));
		assertEquals("示例学校Moodle平台", site.getText().toString());
	}
}

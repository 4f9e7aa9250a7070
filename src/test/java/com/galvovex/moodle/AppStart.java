package com.galvovex.moodle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command (README): runs the app as Android would, under Robolectric, against the stub server,
 * from the launcher activity of the app's own package, or from the launcher entry whose activity -Dlauncher names
 * (simple or full class name: PlayerDemoActivity is the live-class player, the second entry);
 * prints each screen it reaches with its texts and saves a screenshot in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		StubServer server = Harness.server();
		try {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo launcher = null;
			String wanted = System.getProperty("launcher");
			for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
				if (wanted != null ? ("." + info.activityInfo.name).endsWith("." + wanted)
						: launcher == null || info.activityInfo.name.startsWith(info.activityInfo.packageName + ".")) {
					launcher = info;
				}
			}
			if (launcher == null) {
				throw new IllegalArgumentException("no launcher entry " + wanted);
			}
			main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
			Activity activity = Harness.launch(main);
			File dir = new File("target/screens");
			dir.mkdirs();
			for (int n = 1; activity != null && n <= 10; n++) {
				Intent next = Harness.started(activity);
				View decor = activity.getWindow().getDecorView();
				System.out.println("== " + n + " " + activity.getClass().getSimpleName());
				for (String text : Harness.texts(decor)) {
					System.out.println("   " + text);
				}
				Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
						Bitmap.Config.ARGB_8888);
				decor.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"))) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				activity = next == null ? null : Harness.launch(next);
			}
		} finally {
			server.stop();
		}
	}
}

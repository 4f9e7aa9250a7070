/*
 * Runs logcat as a child process that writes time-stamped lines into a file in app storage.
 * Logging lasts from the first start command until the service is destroyed. Binding is not
 * supported, since onBind returns null.
 */
package com.galvovex.gensee.playerdemo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Writes the logcat output to a file in the app's storage while the player runs.
 */
public class LogCatService extends Service {
	private Process process;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later start commands find the process already running, so only one logcat writer exists
		// at a time.
		if (process == null) {
			File dir = getExternalFilesDir(null);
			// getExternalFilesDir can return null when external storage is unavailable, and then
			// internal storage is used.
			File log = new File(dir != null ? dir : getFilesDir(), "gensee_log.txt");
			try {
				process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", log.getAbsolutePath()});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If the system kills the service, it is not recreated on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (process != null) {
			// Stops the logcat child, and clearing the field lets a later start command spawn a
			// fresh one.
			process.destroy();
			process = null;
		}
		super.onDestroy();
	}
}

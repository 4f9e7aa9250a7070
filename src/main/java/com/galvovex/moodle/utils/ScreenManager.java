/*
 * Keeps a single shared stack of activities, created lazily under a lock; activities are added
 * with pushActivity and removed by reference with popActivity, which ignores null.
 */
package com.galvovex.moodle.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Activity栈管理
 */
public class ScreenManager {
	private static ScreenManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static synchronized ScreenManager getScreenManager() {
		if (instance == null)
			instance = new ScreenManager();
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void popActivity(Activity activity) {
		if (activity != null)
			activityStack.remove(activity);
	}
}

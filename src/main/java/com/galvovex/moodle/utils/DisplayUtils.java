/*
 * Reads the screen height in pixels from the context's display metrics.
 */
package com.galvovex.moodle.utils;

import android.content.Context;

public class DisplayUtils {
	/**
	 * 屏幕高度（像素）
	 */
	public static int getScreenHeightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}

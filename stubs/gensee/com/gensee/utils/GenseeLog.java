// Stand-in for the Gensee SDK's com.gensee.utils.GenseeLog: debug logging.
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}

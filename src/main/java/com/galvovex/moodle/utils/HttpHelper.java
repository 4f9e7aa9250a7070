/*
 * Provides one shared HttpUtils client, created on first use with 15-second timeouts, UTF-8
 * response text and a cleared PreferencesCookieStore. Cookies set during the session then carry
 * across every request made through this client.
 */
package com.galvovex.moodle.utils;

import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.util.PreferencesCookieStore;

public class HttpHelper {
	private static HttpUtils client;
	private static PreferencesCookieStore cookieStore;
	public synchronized static HttpUtils getInstance(Context context) {
		if (client == null) {
			client = new HttpUtils(15000);
			client.configSoTimeout(15000);
			client.configResponseTextCharset("UTF-8");
			cookieStore = new PreferencesCookieStore(context);
			cookieStore.clear();
			client.configCookieStore(cookieStore);
		}
		return client;
	}
	/**
	 * Builds the client first if needed, since the cookie store exists only after getInstance has
	 * run.
	 */
	public static PreferencesCookieStore getCookieStore(Context context){
		if (client == null) {
			getInstance(context);
		}
		return cookieStore;
	}
}

// Stands in for xUtils 2 (com.lidroid.xutils) in this app: cookies of an HttpUtils kept in SharedPreferences.
package com.lidroid.xutils.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.net.URL;
import java.util.Map;

public class PreferencesCookieStore {
	private final SharedPreferences prefs;

	public PreferencesCookieStore(Context context) {
		prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
	}

	public synchronized void clear() {
		prefs.edit().clear().commit();
	}

	/** Stores the cookies of one Set-Cookie header received from url. */
	public synchronized void addCookie(URL url, String setCookie) {
		SharedPreferences.Editor ed = prefs.edit();
		for (HttpCookie c : HttpCookie.parse(setCookie)) {
			String domain = c.getDomain() == null ? url.getHost() : c.getDomain();
			String path = c.getPath() == null ? "/" : c.getPath();
			String key = c.getName() + "|" + domain + "|" + path;
			long maxAge = c.getMaxAge();
			if (maxAge == 0)
				ed.remove(key);
			else
				ed.putString(key, (maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000) + "|" + c.getValue());
		}
		ed.commit();
	}

	/** The Cookie header value for a request to url, or null. */
	public synchronized String getCookieHeader(URL url) {
		StringBuilder sb = new StringBuilder();
		String path = url.getPath().isEmpty() ? "/" : url.getPath();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			String[] k = e.getKey().split("\\|", 3);
			String[] v = String.valueOf(e.getValue()).split("\\|", 2);
			long expiry = Long.parseLong(v[0]);
			if (k.length < 3 || (expiry >= 0 && expiry < System.currentTimeMillis())
					|| !HttpCookie.domainMatches(k[1], url.getHost()) && !k[1].equalsIgnoreCase(url.getHost())
					|| !path.startsWith(k[2]))
				continue;
			sb.append(sb.length() > 0 ? "; " : "").append(k[0]).append('=').append(v[1]);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}

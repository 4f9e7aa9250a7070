// Stands in for xUtils 2 (com.lidroid.xutils) in this app: HTTP over HttpURLConnection on a pool, callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.PreferencesCookieStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests run on a pool of three daemon threads over HttpURLConnection, and callbacks are posted
 * to the main looper, whereas xUtils 2 uses the Apache HTTP client and can also cache GET
 * responses.
 */
public class HttpUtils {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "xutils-http");
		t.setDaemon(true);
		return t;
	});

	private int connTimeout;
	private int soTimeout;
	private String charset = "UTF-8";
	private PreferencesCookieStore cookieStore;

	public HttpUtils() {
		this(15000);
	}

	public HttpUtils(int connTimeout) {
		this.connTimeout = connTimeout;
		this.soTimeout = connTimeout;
	}

	public HttpUtils configTimeout(int timeout) {
		connTimeout = timeout;
		return this;
	}

	public HttpUtils configSoTimeout(int timeout) {
		soTimeout = timeout;
		return this;
	}

	public HttpUtils configResponseTextCharset(String charSet) {
		if (charSet != null && charSet.length() > 0)
			charset = charSet;
		return this;
	}

	public HttpUtils configCookieStore(PreferencesCookieStore store) {
		cookieStore = store;
		return this;
	}

	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
		return send(method, url, null, callBack);
	}

	public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		run(method, url, params, null, false, callBack);
		// The returned HttpHandler is a new object with no link to the running request, so
		// cancelling it stops nothing, unlike xUtils, where the handler is the running task.
		return new HttpHandler<T>();
	}

	public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) {
		// autoRename is ignored here and the file keeps the target name, while xUtils can rename
		// it from the response's Content-Disposition file name.
		run(HttpMethod.GET, url, null, target, autoResume, callback);
		return new HttpHandler<File>();
	}

	@SuppressWarnings("unchecked")
	private <T> void run(final HttpMethod method, final String url, final RequestParams params, final String target,
			final boolean autoResume, final RequestCallBack<T> cb) {
		final Handler main = new Handler(Looper.getMainLooper());
		POOL.execute(() -> {
			if (cb != null)
				main.post(cb::onStart);
			try {
				final ResponseInfo<?> info = execute(method, url, params, target, autoResume, cb, main);
				if (cb != null)
					main.post(() -> cb.onSuccess((ResponseInfo<T>) info));
			} catch (final HttpException e) {
				if (cb != null)
					main.post(() -> cb.onFailure(e, e.getMessage()));
			} catch (final Throwable t) {
				if (cb != null)
					main.post(() -> cb.onFailure(new HttpException(t), t.getMessage()));
			}
		});
	}

	private ResponseInfo<?> execute(HttpMethod method, String url, RequestParams params, String target,
			boolean autoResume, RequestCallBack<?> cb, Handler main) throws Exception {
		List<Object[]> list = params == null ? null : params.getParams();
		boolean multipart = params != null && params.hasFile();
		String form = list == null || multipart ? "" : formEncode(list);
		if (method == HttpMethod.GET && form.length() > 0)
			url += (url.indexOf('?') < 0 ? "?" : "&") + form;
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(connTimeout);
		conn.setReadTimeout(soTimeout);
		conn.setRequestMethod(method.name());
		if (cookieStore != null) {
			String cookie = cookieStore.getCookieHeader(u);
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
		}
		File file = target == null ? null : new File(target);
		long have = file != null && autoResume && file.exists() ? file.length() : 0;
		if (have > 0)
			conn.setRequestProperty("Range", "bytes=" + have + "-");
		if (method == HttpMethod.POST) {
			conn.setDoOutput(true);
			String boundary = "----xutils" + System.nanoTime();
			conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
					: "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				if (multipart)
					writeMultipart(out, list, boundary);
				else
					out.write(form.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
		int code = conn.getResponseCode();
		if (cookieStore != null)
			for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet())
				if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
					for (String v : h.getValue())
						cookieStore.addCookie(u, v);
		if (file != null && code == 416 && have > 0)
			return new ResponseInfo<File>(code, file);
		if (code < 200 || code >= 300) {
			String msg = conn.getResponseMessage();
			conn.disconnect();
			throw new HttpException(code, msg);
		}
		long len = conn.getContentLengthLong();
		boolean append = file != null && have > 0 && code == 206;
		long start = append ? have : 0;
		InputStream in = conn.getInputStream();
		OutputStream out = file != null ? new FileOutputStream(file, append) : new ByteArrayOutputStream();
		try {
			copy(in, out, len < 0 ? -1 : start + len, start, cb, main);
		} finally {
			in.close();
			out.close();
		}
		if (file != null)
			return new ResponseInfo<File>(code, file);
		return new ResponseInfo<String>(code, ((ByteArrayOutputStream) out).toString(charset));
	}

	private static void copy(InputStream in, OutputStream out, final long total, long current,
			final RequestCallBack<?> cb, Handler main) throws Exception {
		byte[] buf = new byte[8192];
		long last = System.currentTimeMillis();
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			current += n;
			long now = System.currentTimeMillis();
			if (cb != null && now - last >= 300) {
				last = now;
				final long c = current;
				// Progress is reported only while the response is read, always with isUploading
				// false; xUtils also reports POST upload progress with that flag set to true.
				main.post(() -> cb.onLoading(total, c, false));
			}
		}
		if (cb != null) {
			final long c = current;
			main.post(() -> cb.onLoading(total < 0 ? c : total, c, false));
		}
	}

	private static String formEncode(List<Object[]> list) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object[] p : list) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode((String) p[0], "UTF-8")).append('=');
			if (p[1] != null)
				sb.append(URLEncoder.encode((String) p[1], "UTF-8"));
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream out, List<Object[]> list, String boundary) throws Exception {
		for (Object[] p : list) {
			StringBuilder h = new StringBuilder("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
					.append(p[0]).append('"');
			if (p[1] instanceof File)
				h.append("; filename=\"").append(((File) p[1]).getName())
						.append("\"\r\nContent-Type: application/octet-stream");
			else
				h.append("\r\nContent-Type: text/plain; charset=UTF-8");
			out.write(h.append("\r\n\r\n").toString().getBytes("UTF-8"));
			if (p[1] instanceof File) {
				InputStream in = new FileInputStream((File) p[1]);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1)
						out.write(buf, 0, n);
				} finally {
					in.close();
				}
			} else if (p[1] != null) {
				out.write(((String) p[1]).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}
}

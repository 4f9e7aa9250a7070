/*
 * Shows a web page in a WebView only after first posting stored login form data to a login URL, so
 * each requested page is loaded behind that login. The static changeServer stores the encoded
 * credentials and raises the change flag; onCreate always posts the login, while onNewIntent posts
 * it again only when change is set and otherwise loads the new url directly. When the login page
 * finishes, the WebViewClient loads the target url, and the view is shown once it has history.
 * MyWebChromeClient swaps the page and nav bar for a full-screen video frame in landscape and
 * drives the progress bar.
 */
package com.galvovex.moodle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.lidroid.xutils.view.annotation.ContentView;

@ContentView(R.layout.html)
public class HtmlActivity extends FragmentActivity {
	private WebView webView;
	/**
	 * Stays empty until changeServer sets it; onPageFinished compares each finished url against it
	 * to detect the end of the login step.
	 */
	public static String login = "";
	private static byte[] loginData;
	/**
	 * Set by changeServer and cleared after each login post, so a reused activity logs in again
	 * only after the credentials change.
	 */
	public static boolean change = false;
	private FrameLayout video_fullView;
	private View xCustomView;
	private View navView;
	private CustomViewCallback xCustomViewCallback;
	private MyWebChromeClient xwebchromeclient;
	private String urls;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		urls = bundle.getString("url");
		setContentView(R.layout.html);
		video_fullView = (FrameLayout) findViewById(R.id.video_fullView);
		navView=findViewById(R.id.html_nav);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		findViewById(R.id.return_icon).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (webView == null) {
			webView = (WebView) findViewById(R.id.html);
			// Kept hidden during the login step so the login response is never shown;
			// onPageFinished reveals it later.
			webView.setVisibility(View.INVISIBLE);
			WebSettings setting = webView.getSettings();
			setting.setJavaScriptEnabled(true);
			setting.setPluginState(PluginState.ON);
			setting.setJavaScriptCanOpenWindowsAutomatically(true);
			setting.setLoadWithOverviewMode(true);
			setting.setUseWideViewPort(true);
			setting.setRenderPriority(RenderPriority.HIGH);
			setting.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView webview,
						String url) {
					// 链接在当前WebView中打开
					webview.loadUrl(url);
					return true;
				}

				@Override
				public void onPageFinished(WebView webview, String url) {
					// The login response has finished, so the requested url is loaded next.
					if (url.equals(login)) {
						webview.loadUrl(urls);
					} else if (webview.canGoBack()) {
						webView.setVisibility(View.VISIBLE);
					}
				}
			});
			xwebchromeclient = new MyWebChromeClient();
			webView.setWebChromeClient(xwebchromeclient);
		}
		webView.postUrl(login, loginData);
		change = false;
	}

	protected void clearBrowser() {
		// A blank white page replaces the old content so a reused activity does not flash the
		// previous page.
		String html = "<!DOCTYPE html><html><body bgcolor='white'></body></html>";
		webView.loadData(html, "text/html", "utf-8");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The activity instance is reused, so the new url replaces the stored one before either
		// branch uses it.
		urls = intent.getExtras().getString("url");
		if (change) {
			webView.setVisibility(View.INVISIBLE);
			webView.postUrl(login, loginData);
			change = false;
		} else {
			webView.loadUrl(urls);
		}
	}

	@Override
	public void finish() {
		// Rather than destroying the activity, it blanks the page and sends the task to the back,
		// keeping the WebView for onNewIntent to reuse.
		clearBrowser();
		moveTaskToBack(true);
	}

	public static void changeServer(String username, String password) {
		// Builds an urlencoded form body; for example, username "a b" becomes "username=a+b".
		String data = "username=" + encodeQueryValue(username) + "&password="
				+ encodeQueryValue(password) + "&service="
				+ encodeQueryValue(WsfunctionUrlHelper.getSERVICE());
		login = Constant.LOGIN_URL;
		loginData = data.getBytes();
		change = true;
	}

	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this wraps a checked exception that cannot
			// occur in practice.
			throw new IllegalStateException(e);
		}
	}

	/** 查看当前是否正在全屏显示 */
	public boolean inCustomView() {
		return (xCustomView != null);
	}

	/** 退出全屏并隐藏视图 */
	public void hideCustomView() {
		// Portrait is forced even when no video was full screen, since onHideCustomView returns
		// early in that case.
		xwebchromeclient.onHideCustomView();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public class MyWebChromeClient extends WebChromeClient {

		/** 播放网络视频时全屏会被调用的方法 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			HtmlActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			webView.setVisibility(View.INVISIBLE);
			navView.setVisibility(View.INVISIBLE);
			// A second full-screen request while one is shown is refused by telling its callback
			// it is hidden; the page and nav bar were already hidden above.
			if (xCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			video_fullView.addView(view);
			xCustomView = view;
			xCustomViewCallback = callback;
			video_fullView.setVisibility(View.VISIBLE);
		}

		/** 视频播放退出全屏会被调用的 */
		@Override
		public void onHideCustomView() {
			if (xCustomView == null)// 不是全屏播放状态
				return;
			HtmlActivity.this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			xCustomView.setVisibility(View.GONE);
			video_fullView.removeView(xCustomView);
			xCustomView = null;
			video_fullView.setVisibility(View.GONE);
			// Tells the WebView the full-screen view is gone so playback can return inline.
			xCustomViewCallback.onCustomViewHidden();
			webView.setVisibility(View.VISIBLE);
			navView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar hides at 100 and reappears on the next load's first report below 100.
			if (newProgress == 100) {
				mProgressBar.setVisibility(View.GONE);
			} else {
				if (mProgressBar.getVisibility() == View.GONE) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
				mProgressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
	}
}

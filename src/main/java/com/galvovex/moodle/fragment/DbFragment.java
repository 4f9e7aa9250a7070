/*
 * Shows a web page in a WebView and downloads and opens files linked from that page, and can also
 * call a Moodle web service and store the returned course structure in a local database.
 * onCreateView sets up the view: a click on a file link on the page's own host stores the URL in
 * the static fileName and calls downloadFile. downloadFile reuses a file of the same name already
 * in MoodleApplication.fileDIR, or fetches it on a worker thread through getFileFromServer, then
 * opens it through open. A failure posts message 0 to the static handler. The request methods send
 * POST calls whose callbacks log the reply, and the course-contents callback upserts course items,
 * modules and contents.
 */
package com.galvovex.moodle.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.adapter.DbAdapter;
import com.galvovex.moodle.adapter.ViewPagerAdapter;
import com.galvovex.moodle.entities.Content;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.CourseItem;
import com.galvovex.moodle.entities.Module;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.FileHelper;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DbFragment extends Fragment implements ViewPager.OnPageChangeListener {

	List<Course> list = new ArrayList<Course>();
	/**
	 * One Gson instance, used by courseContentsResult to parse the JSON reply.
	 */
	private static Gson gson = new Gson();
	private Button stopBtn;
	private ListView lv;
	private DbAdapter adapter;
	private View view;
	@ViewInject(R.id.result_txt)
	private TextView resultText;
	private GridView gridView;

	private RelativeLayout itmel;
	private ProgressDialog pd;
	private ProgressBar pb_progress;

	private int[] mImageRes = new int[] { R.drawable.a, R.drawable.b, R.drawable.c, R.drawable.d, R.drawable.e };

	private int[] mImageRess = new int[] { R.drawable.small1, R.drawable.small2, R.drawable.small3, R.drawable.small4,
			R.drawable.small5 };

	private ImageView[][] mImageViews;

	private ViewPagerAdapter mViewPagerAdp;
	private ViewPager mViewpager;

	private LinearLayout layoutDots;
	private ImageView[] mDots;

	private int width;
	private int padding;
	private int newWidth;

	/**
	 * Not read by any code in this class.
	 */
	private final long delay = 3000;
	private final int AUTO = 0;

	/**
	 * Both the page loaded at start and the host check for file links use this URL.
	 */
	private static final String WEBURL = "http://www.openlearn.example/faxian/index.html";
	@ViewInject(R.id.webview)
	private WebView mWebView;
	/**
	 * Static so the download thread reads the URL that the link handler stored just before it
	 * started the thread.
	 */
	public static String fileName;

	/**
	 * Built in onCreateView with the no-argument constructor, so it runs on the thread that
	 * created the view; worker threads send it message 0 to report a failed download.
	 */
	private static Handler handler;

	private File downloadedFile;

	public DbFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 第三个参数true就是加入到Fragment中,false表示创建的view只是作为一个临时变量
		view = inflater.inflate(R.layout.db_fragment, container, false);

		// Message 0 is the only code handled; it closes the progress dialog that downloadFile
		// opened and shows a "download failed" toast.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					MyAlertMessage.dismissProgress();
					Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_LONG).show();
					break;
				}
			}
		};

		pb_progress = (ProgressBar) view.findViewById(R.id.pb_progress);
		// WebChromeClient progress runs from 0 to 100, so this maximum makes the bar fill exactly
		// at page completion.
		pb_progress.setMax(100);

		// Must come before initWebViewSettings, because mWebView is only set by this injection.
		ViewUtils.inject(this, view);
		initWebViewSettings(mWebView);

		// 重写WebViewClient类改变网页中超链接的打开方式
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only links to files on this page's own site are downloaded and opened; pages and
				// other sites load in the web view.
				Uri uri = Uri.parse(url);
				String name = uri.getLastPathSegment();
				// Example: ".../faxian/notes.pdf" on the page's host has a dotted last segment
				// that is not .htm or .html, so it is downloaded. ".../faxian/Page.HTM"
				// (case-insensitive match), a path ending in "/", or any other host returns false,
				// and the WebView loads the link itself.
				if (!Uri.parse(WEBURL).getHost().equals(uri.getHost()) || name == null || !name.contains(".")
						|| name.matches("(?i).*\\.html?")) {
					return false;
				}
				// Stored before downloadFile starts, since the download thread reads this field
				// and not a parameter.
				fileName = url;
				downloadFile();
				return true;
			}
		});

		mWebView.loadUrl(WEBURL);

		return view;
	}

	/**
	 * @Description: 下载文件
	 */
	public File getFileFromServer(String path) throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Limits only connection setup to 5000 ms; reads on an open connection have no timeout
			// set here.
			conn.setConnectTimeout(5000);
			InputStream is = conn.getInputStream();
			int index = path.lastIndexOf("/");
			// The local name is everything after the last "/", e.g. "notes.pdf" from
			// ".../faxian/notes.pdf". downloadFile derives it the same way, so it finds files
			// saved here.
			String name = path.substring(index + 1);
			File file = new File(MoodleApplication.fileDIR, name);
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			try {
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
				}
			} catch (Exception e) {
				// A download cut off mid-way leaves no partial file that would later open as complete.
				fos.close();
				file.delete();
				// Rethrown so the caller's catch reports the failure through the handler.
				throw e;
			}
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			return null;
		}
	}

	/**
	 * @Description: 下载文件（本地已存在则直接打开）
	 */
	private void downloadFile() {
		MyAlertMessage.showProgressBar(getString(R.string.uploading), getActivity());
		new Thread() {
			private File localFile;

			@Override
			public void run() {
				try {
					int index = DbFragment.fileName.lastIndexOf("/");
					String name = DbFragment.fileName.substring(index + 1);
					localFile = new File(MoodleApplication.fileDIR, name);
					// A file of the same name already in fileDIR is opened without contacting the
					// server, even if the server copy has changed.
					if (localFile.exists()) {
						MyAlertMessage.dismissProgress();
						open(localFile.getAbsolutePath());
					} else {
						// If storage is not mounted this is null, and getAbsolutePath on the next
						// lines throws into the catch, which reports it as a failed download.
						downloadedFile = getFileFromServer(fileName);
						MyAlertMessage.dismissProgress();
						open(downloadedFile.getAbsolutePath());
					}
				} catch (Exception e) {
					// Any exception, from the network, from file writing or from opening the file,
					// ends up in the same "download failed" message.
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * FileHelper.openFile gives an Intent for the path or null; null shows a "file no longer
	 * exists" toast, otherwise the Intent starts an activity. An empty path does nothing.
	 */
	private void open(String file) {
		if (!TextUtils.isEmpty(file)) {
			if (FileHelper.openFile(file) == null) {
				Toast.makeText(getActivity(), "该文件已不存在", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = FileHelper.openFile(file);
				startActivityForResult(intent, 0);
			}
		}

	}

	private void initWebViewSettings(WebView mWebView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software layer rendering from Honeycomb onwards.
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		}
		WebSettings mWebSettings = mWebView.getSettings();
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebSettings.setGeolocationEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setAppCacheEnabled(false);
		mWebSettings.setDatabaseEnabled(true);
		// With no cache the page is fetched from the network on every load.
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 能够和js交互
		mWebSettings.setJavaScriptEnabled(true);
		mWebView.requestFocus();

		// 支持多窗口
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// 优先加载可视页面
		mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 设置可以访问文件
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setBuiltInZoomControls(true); // 设置支持缩放
		// Loads every link in the same view.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// 加载进度
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) { // 获得进度
				pb_progress.setProgress(newProgress);
				// At 100 the bar is hidden for good; nothing here makes it visible again on later
				// page loads.
				if (newProgress == 100) {
					pb_progress.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

	}

	private void getUserInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// Each request uses the same pattern: the wsfunction name, the stored token and a json
		// reply format, sent by POST to Constant.SITE_INFO_URL with a callback field.
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		params.addBodyParameter("userids[0]", MoodleApplication.userId);
		params.addBodyParameter("moodlewsrestformat", "json");
		// 传递参数
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");

		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, userInfoResult);
	}

	private void getCourseUserInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getMOODLE_USER_GET_USERS_BY_COURSEID());
		// Course 7 is fixed here and in getCourseContents, and courseContentsResult also attaches
		// stored items to a Course with id 7.
		params.addBodyParameter("courseid", "7");
		params.addBodyParameter("options[0][name]", "limitfrom");
		params.addBodyParameter("options[0][value]", "0");
		params.addBodyParameter("options[1][name]", "limitnumber");
		// Asks for at most 100 users, starting from the first.
		params.addBodyParameter("options[1][value]", "100");
		params.addBodyParameter("moodlewsrestformat", "json");
		// 传递参数
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");

		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, courseUserInfoResult);
	}

	private void getCourseContents(String type) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
		params.addBodyParameter("courseid", "7");
		// With a null type no modname option is sent, so modules of every kind are returned.
		if (type != null) {
			params.addBodyParameter("options[0][name]", "modname");
			params.addBodyParameter("options[0][value]", type);
		}
		params.addBodyParameter("moodlewsrestformat", "json");
		// 传递参数
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");

		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, courseContentsResult);
	}

	RequestCallBack<String> userInfoResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			System.out.println("xxxxxxxxxxxxx");
			Log.d("aaa", responseInfo.result);

		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};

	RequestCallBack<String> courseUserInfoResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			System.out.println("xxxxxxxxxxxxx");
			Log.d("aaa", responseInfo.result);

		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};

	RequestCallBack<String> courseContentsResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			System.out.println("xxxxxxxxxxxxx");
			Log.d("aaa", responseInfo.result);
			List<CourseItem> list = null;
			Course course = new Course();
			course.setCourseId(7);
			// An empty body makes data null, so the loop below throws inside the try; nothing is
			// saved and 0 is logged.
			CourseItem[] data = gson.fromJson(responseInfo.result, CourseItem[].class);
			try {
				for (CourseItem c : data) {
					c.setCourse(course);
					// The server id is kept in item_id and the local key in id. Example: server id
					// 12 with a stored row item_id 12 and id 3 sets id to 3, so saveOrUpdate
					// updates row 3; with no such row id becomes null and a new row is inserted.
					CourseItem cItem = MoodleApplication.db.findFirst(Selector.from(CourseItem.class).where("item_id",
							"=", c.getId()));
					c.setItemId(c.getId());
					if (cItem == null) {
						c.setId(null);
					} else {
						c.setId(cItem.getId());
					}

					// The item is saved before its modules so each module refers to an item that
					// has its local key.
					MoodleApplication.db.saveOrUpdate(c);

					// A null module list throws here and is caught below; items already saved stay
					// stored.
					for (Module m : c.getModules()) {
						// The server id is copied into moduleId before id is changed to the local
						// key; the lookup on the next line still uses the server id.
						m.setModuleId(m.getId());
						m.setCourseItem(c);
						Module cModule = MoodleApplication.db.findFirst(Selector.from(
								Module.class).where("module_id", "=", m.getId()));
						if (cModule == null) {
							m.setId(null);
						} else {
							m.setId(cModule.getId());
						}
						MoodleApplication.db.saveOrUpdate(m);
						if (m.getContents() != null) {
							for (Content file : m.getContents()) {
								file.setModule(m);
								// A content row is matched by its file URL together with the
								// server module id, so one URL under two modules makes two rows.
								Content cFile = MoodleApplication.db.findFirst(Selector.from(Content.class).where(
										"fileurl", "=", file.getFileUrl()).and("module_id", "=", m.getModuleId()));
								if (cFile == null) {
									file.setId(null);
								} else {
									file.setId(cFile.getId());
								}
								MoodleApplication.db.saveOrUpdate(file);
							}
						}
					}
				}
				// Counts every stored course item, not only the ones in this reply.
				list = MoodleApplication.db.findAll(CourseItem.class);
				resultText.setText(list.size() + "");
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d("aaa", (list == null ? 0 : list.size()) + "");

		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};

	public void testDb(View v) {
		// Only fetches the users of course 7; the reply is logged by courseUserInfoResult.
		getCourseUserInfo();

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

}

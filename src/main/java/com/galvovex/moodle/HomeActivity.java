/*
 * Main screen that hosts five tab fragments, which a radio group switches between, and that
 * restores stored login and server settings into shared application state on creation. After a
 * quick login it registers for push, stores the device token and posts the login again with that
 * token. A broadcast receiver handles new-message notifications while the app is in the
 * foreground. When the application flag is set, it fetches the server's version once and compares
 * it with the installed one. The handler then offers an update, which is downloaded and installed
 * only if its package name and signatures match this app.
 */
package com.galvovex.moodle;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galvovex.moodle.entities.MessageResult;
import com.galvovex.moodle.entities.Version;
import com.galvovex.moodle.fragment.FragmentController;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.GsonUtils;
import com.galvovex.moodle.utils.ScreenManager;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.AlertDialog;
import com.galvovex.moodle.view.CircleImageView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

@ContentView(R.layout.main)
public class HomeActivity extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * The "autologin" preferences hold the user name, password, user id, URL version, moodle id
	 * and the device token written after push registration.
	 */
	private SharedPreferences myShare;
	private RadioGroup line;
	private FragmentController controller;
	MsgReceiver updateListViewReceiver;
	/**
	 * The "moodle" preferences hold only the server URL read in init.
	 */
	private SharedPreferences mySharedPreferences;
	private SharedPreferences.Editor editor;
	private String deviceToken;
	private String deviceType = "android";

	Gson gson = new Gson();
	CircleImageView menu_user_img;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myShare = getSharedPreferences("autologin", MODE_PRIVATE);
		mySharedPreferences = getSharedPreferences("moodle", MODE_PRIVATE);
		editor = myShare.edit();
		// init must run first, because it sets the URL version and base URLs that the later login
		// and tab fragments use.
		init();
		// ========自动登陆注册tpush======
		if (MoodleApplication.isQuickLogin) {
			// On success, the token is saved and then sent with a fresh login. On failure,
			// deviceToken is left null and no login request is sent.
			XGPushManager.registerPush(getApplicationContext(),
					new XGIOperateCallback() {
						@Override
						public void onSuccess(Object data, int flag) {
							deviceToken = XGPushConfig.getToken(HomeActivity.this);
							editor.putString("devicetoken", deviceToken);
							editor.commit();
							login();
						}

						@Override
						public void onFail(Object data, int errCode, String msg) {
							Log.w("TPush", "+++ register push fail. token:"
									+ data + ", errCode:" + errCode + ",msg:"
									+ msg);
							deviceToken = null;
						}
					});
			// Cleared so that push registration and re-login run once per quick login, not on
			// every later creation of this screen.
			MoodleApplication.isQuickLogin = false;
		}
		// ========自动登陆注册tpush======

		updateListViewReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.qq.xgdemo.activity.UPDATE_LISTVIEW");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this activity.
		registerReceiver(updateListViewReceiver, intentFilter);
		ScreenManager.getScreenManager().pushActivity(this);
		LogUtils.customTagPrefix = "moodle";
		LogUtils.allowI = true;
		ViewUtils.inject(this);
		findById();
		controller = FragmentController.getInstance(this, R.id.fragment_content);
		// Tab 0 matches course_btn, so the course list shows first.
		controller.showFragment(0);
		// The version check runs only when the application flag is set, and the flag is cleared
		// right after.
		if (MoodleApplication.flag) {
			try {
				nowVersion = getVersionName();
				isTips = false;
				getVersionNameList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 恢复默认值
			MoodleApplication.flag = false;
		}
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Message 1 comes from versionResult when the server version is newer; message 0
				// comes from downLoadApk when the download or check fails.
				case 1:
					showUpdataDialog();
					break;
				case 0:
					Toast.makeText(getApplicationContext(), "下载新版本失败",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	private void init() {
		String userName = myShare.getString("userName", "");
		String password = myShare.getString("password", "");
		String userId = myShare.getString("userId", "");
		// Missing values fall back to 0, so an unset moodle id becomes the string "0".
		Integer urlVersion = myShare.getInt("urlversion", 0);
		String moodleId = String.valueOf(myShare.getInt("moodleid", 0));
		String defaultUrl = mySharedPreferences.getString("urlmoodle", "");

		// 切换版本
		WsfunctionUrlHelper.editVersion(urlVersion);
		MoodleApplication.userId = userId;
		Constant.resetUrl(defaultUrl, moodleId);
		HtmlActivity.changeServer(userName, password);
	}

	private void login() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", myShare.getString("userName", ""));
		params.addBodyParameter("password", myShare.getString("password", ""));
		params.addBodyParameter("devicetoken", deviceToken);
		params.addBodyParameter("devicetype", deviceType);
		params.addBodyParameter("service", WsfunctionUrlHelper.getSERVICE());
		// No callback is given, so the login reply is ignored; the call only tells the server the
		// device token.
		http.send(HttpRequest.HttpMethod.POST, Constant.LOGIN_URL, params, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MoodleApplication.isNotify) {

			// A pending notification switches to the message tab only when isbackground is set;
			// notifyType 0 selects open type 0 and any other value selects type 1. isNotify is
			// cleared in both cases.
			if (MoodleApplication.isbackground) {
				if (MoodleApplication.notifyType == 0) {
					controller.showOpenType(0);
					controller.showFragment(2);
				} else {
					controller.showOpenType(1);
					controller.showFragment(2);
				}
				((RadioButton) findViewById(R.id.message_btn)).setChecked(true);
			}
			MoodleApplication.isNotify = false;
		}
	}

	private void findById() {
		line = (RadioGroup) findViewById(R.id.button_view_include);
		line.setOnCheckedChangeListener(this);
	}

	@Override
	public void onBackPressed() {
		// Back never closes the screen directly; it asks for confirmation, and cancelling does
		// nothing.
		new AlertDialog(HomeActivity.this).builder().setMsg("确定退出应用吗？")
				.setCancelable(false)
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Tab buttons map in order to fragment indexes 0 to 4; an unknown id is ignored.
		switch (checkedId) {
		case R.id.course_btn:
			controller.showFragment(0);
			break;
		case R.id.found_btn:
			controller.showFragment(1);
			break;
		case R.id.message_btn:
			controller.showFragment(2);
			break;
		case R.id.local_btn:
			controller.showFragment(3);
			break;
		case R.id.my_btn:
			controller.showFragment(4);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FragmentController.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
		unregisterReceiver(updateListViewReceiver);
	}

	private String nowVersion;
	private String versionName;
	private boolean isTips = false;
	/**
	 * Holds the downloaded APK only after its signature check passes, so a second tap on the
	 * prompt installs it without downloading again.
	 */
	private File file;
	private Version ver;
	public Handler handler;
	ProgressDialog pd;
	/**
	 * Static and set from the version reply; downLoadApk uses it as the download URL.
	 */
	public static String fileName;

	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		String version = packInfo.versionName;
		return version;
	}

	/**
	 * 获取服务器上的版本信息，有新版本时提示更新
	 */
	RequestCallBack<String> versionResult = new RequestCallBack<String>() {
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("i", responseInfo.result);
			try {

				// A bad JSON body or a missing field throws and is caught, so no update prompt
				// appears.
				ver = GsonUtils.jsonTobean(responseInfo.result, Version.class);
				fileName = ver.getFile();
				versionName = ver.getVersion();

				if (isNew(nowVersion, versionName)) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Log.i("i", "error");
		}
	};

	private void getVersionNameList() {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, "http://updates.example/course/napp/student/phone",
				versionResult);
	}

	/**
	 * 判断当前版本是否低于服务器版本
	 */
	public static boolean isNew(String nowVersion, String versionName) {
		// Both versions are compared as decimal numbers: "1.2" against "1.10" gives 1.2 > 1.1, so
		// it is not newer. A value such as "1.2.3" fails to parse and also yields false.
		boolean isnew = false;
		double now = 0;
		double version = 0;
		try {
			now = Double.parseDouble(nowVersion);
			version = Double.parseDouble(versionName);
			if (now < version) {
				isnew = true;
			}
		} catch (Exception e) {
		}
		return isnew;
	}

	protected void showUpdataDialog() {
		new AlertDialog(this).builder().setMsg("版本升级提示").setMsg("确定升级?")
				.setPositiveButton("确定", new View.OnClickListener() {// 更新

					@Override
					public void onClick(View v) {
						try {
							// Reuses a file that has already passed verification instead of
							// downloading again.
							if (file != null) {
								Toast.makeText(HomeActivity.this,
										"已下载在" + file, Toast.LENGTH_LONG).show();
								installApk(file);
							} else {
								downLoadApk();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton("取消", new View.OnClickListener() {// 取消更新

					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	/*
	 * 从服务器中下载APK
	 */
	private void downLoadApk() {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		pd.setCancelable(false);
		new Thread() {
			@Override
			public void run() {
				try {
					File downloaded = getFileFromServer(fileName, pd);
					// A null result means external storage was not mounted; it is handled like a
					// signature mismatch, so both end with the failure toast.
					if (downloaded == null || !isSignedLikeThisApp(downloaded)) {
						if (downloaded != null) {
							downloaded.delete();
						}
						throw new IllegalStateException("apk signature mismatch");
					}
					file = downloaded;
					// Waits 3 seconds between verification and starting the installer.
					sleep(3000);
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// The archive must be readable and declare this app's own package name before signatures
		// are compared.
		if (archive == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// An empty signature list is rejected; otherwise the arrays must be equal element by
			// element, in order.
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 安装apk
	private void installApk(File file) {
		Intent intent = getApkFileIntent(file);
		startActivity(intent);
		// The app's own process ends right after the installer starts.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static Intent getApkFileIntent(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(f);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		return intent;
	}

	/**
	 * 从服务器地址下载apk到sdcard，sdcard不可用时返回null
	 */
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();

			File file = new File(Environment.getExternalStorageDirectory(),
					"updata.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			try {
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// 获取当前下载量
					pd.setProgress(total);
				}
			} finally {
				fos.close();
				bis.close();
				is.close();
			}
			return file;
		} else {
			return null;
		}
	}

	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("xg", "收到新通知了");
			// Foreground only. notifyTypeLarge 3 means the broadcast carries "delinfo" JSON whose
			// useridfrom and timecreated select stored messages to delete, and the type is then
			// reset to 0. Any other type just shows a toast.
			if (!MoodleApplication.isbackground) {
				
				if (MoodleApplication.notifyTypeLarge == 3) {
					try {
						String content = intent.getStringExtra("delinfo");
						JSONObject json = new JSONObject(content);
						MoodleApplication.db.delete(
								MessageResult.class,
								WhereBuilder.b("useridfrom", "=",
										json.get("useridfrom")).and("timecreated", "=",
												json.get("timecreated")));
						MoodleApplication.notifyTypeLarge = 0;
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else {
					Toast.makeText(HomeActivity.this, "有新消息了", Toast.LENGTH_SHORT)
					.show();
				}
				
			}
		}

	}
}

/*
 * A settings screen that routes clicks to feedback, download management and an update check.
 * checkUpdate fetches version data as JSON and compares it with the installed versionName through
 * HomeActivity.isNew. When the user confirms, downLoadApk fetches the package on a worker thread
 * behind a progress dialog. Back on the UI thread, the file is passed to the installer intent only
 * if its package name and signatures match this app's, and otherwise it is deleted.
 */
package com.galvovex.moodle.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.HomeActivity;
import com.galvovex.moodle.R;
import com.galvovex.moodle.entities.Version;
import com.galvovex.moodle.utils.GsonUtils;
import com.galvovex.moodle.view.AlertDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.Arrays;

/**
 * 设置：意见反馈、下载管理、检查更新
 */
public class SettingActivity extends Activity implements View.OnClickListener {
	/**
	 * Stays empty if the package lookup in onCreate fails; both the version label and the update
	 * comparison use it.
	 */
	private String nowVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		findViewById(R.id.setting_return).setOnClickListener(this);
		findViewById(R.id.setting_feed_back).setOnClickListener(this);
		findViewById(R.id.download_manage).setOnClickListener(this);
		findViewById(R.id.setting_update).setOnClickListener(this);
		try {
			nowVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.checkUpdate)).setText("当前版本" + nowVersion);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_return:
			finish();
			break;
		case R.id.setting_feed_back:
			startActivity(new Intent(this, FeedActivity.class));
			break;
		case R.id.download_manage:
			startActivity(new Intent(this, DownloadManageActivity.class));
			break;
		case R.id.setting_update:
			checkUpdate();
			break;
		}
	}

	/** 获取服务器上的版本信息，有新版本时提示升级 */
	private void checkUpdate() {
		new HttpUtils().send(HttpRequest.HttpMethod.GET, "http://updates.example/course/napp/student/phone",
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// ver stays null when the body does not parse into a Version. That case is
						// reported as already up to date, the same as a server version that is not
						// newer.
						Version ver = null;
						try {
							ver = GsonUtils.jsonTobean(responseInfo.result, Version.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (ver == null || !HomeActivity.isNew(nowVersion, ver.getVersion())) {
							Toast.makeText(SettingActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
							return;
						}
						// Captured as final so the dialog's button listener can use it after
						// onSuccess returns.
						final String url = ver.getFile();
						new AlertDialog(SettingActivity.this).builder().setTitle("有新版本")
								.setMsg("是否升级到最新版本？").setPositiveButton("是", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										downLoadApk(url);
									}
								}).setNegativeButton("否", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								}).show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure shows the library's message instead of the up-to-date
						// notice.
						Toast.makeText(SettingActivity.this, msg, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/** 下载新版本，签名与本应用一致时才安装 */
	private void downLoadApk(final String url) {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		// The dialog cannot be dismissed while the worker thread still holds it and passes it to
		// getFileFromServer.
		pd.setCancelable(false);
		pd.show();
		// The download runs off the main thread. The file, or null if fetching threw, comes back
		// through runOnUiThread, because dismissing the dialog and starting activities must happen
		// there.
		new Thread() {
			@Override
			public void run() {
				File file = null;
				try {
					file = HomeActivity.getFileFromServer(url, pd);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final File apk = file;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
						// Only a file that passes the signature check is installed, and any other
						// downloaded file is deleted.
						if (apk != null && isSignedLikeThisApp(apk)) {
							startActivity(HomeActivity.getApkFileIntent(apk));
						} else {
							if (apk != null) {
								apk.delete();
							}
							Toast.makeText(SettingActivity.this, "下载新版本失败", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Accepts the archive only when its package name equals this app's and its signature array is
	 * non-empty and equal, element by element, to the installed package's. An unparsable archive,
	 * a different package or a failed lookup all give false.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals also compares order, so the same certificates in a different order do
			// not match, and an unsigned archive fails the length check first.
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}

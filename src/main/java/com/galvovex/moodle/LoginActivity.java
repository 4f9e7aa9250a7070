/*
 * Shows the login screen: it fetches the list of Moodle sites, lets the user pick one from a
 * bottom popup, then signs in through a chain of requests. onCreate registers for push, injects
 * the views and calls process(), which locks the links until moodleResult has filled list and
 * called moodleurl. moodleurl publishes the chosen site's URL, version and id into Constant and
 * WsfunctionUrlHelper, and the login requests read them from there. A login runs login →
 * loginResult → getSiteInfo → siteInfoResult → getUserInfo → processData. Each stage stores the
 * token or user id in MoodleApplication statics for the next stage, and the two preference files
 * hold the chosen site and the saved credentials between runs.
 */
package com.galvovex.moodle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.adapter.viewholder.ViewHolder;
import com.galvovex.moodle.beans.LoginResult;
import com.galvovex.moodle.beans.SiteInfoResult;
import com.galvovex.moodle.beans.UserResult;
import com.galvovex.moodle.dao.impl.UserDaoImpl;
import com.galvovex.moodle.entities.Moodle;
import com.galvovex.moodle.entities.User;
import com.galvovex.moodle.utils.BeanAdapter;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.DisplayUtils;
import com.galvovex.moodle.utils.GsonUtils;
import com.galvovex.moodle.utils.HttpHelper;
import com.galvovex.moodle.utils.HttpMamager;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.galvovex.moodle.utils.ScreenManager;
import com.galvovex.moodle.utils.ThreadManager;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.AlertDialog;
import com.galvovex.moodle.view.CircleImageView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ContentView(R.layout.login)
public class LoginActivity extends FragmentActivity {
	@ViewInject(R.id.password)
	private EditText mPassword;
	@ViewInject(R.id.login)
	private TextView mLogin;
	@ViewInject(R.id.username)
	private EditText mUserName;

	/**
	 * Index of the row last tapped in the site popup, passed to InformationActivity as "position";
	 * stays 0 if the user never picks a row.
	 */
	private int posi;
	/**
	 * Sites returned by the server; moodleResult replaces it with an Arrays.asList view, which is
	 * fixed-size, so rows must not be added or removed afterwards.
	 */
	private List<Moodle> list;
	private PopupWindowAdapter adapter;
	private PopupWindow mPopupWindow;
	@ViewInject(R.id.layout_login)
	private RelativeLayout layout;
	@ViewInject(R.id.login_img)
	private CircleImageView login_img;
	@ViewInject(R.id.pull_down)
	private ImageView pulldown;
	/**
	 * The "moodle" file, written only in processData, keeps the site URL and user name of the last
	 * login that reached HomeActivity.
	 */
	private SharedPreferences mySharedPreferences;
	private SharedPreferences.Editor edit;
	/**
	 * The "autologin" file keeps the device token, saved credentials, userId and selected site id;
	 * puts on editor stay pending until a later commit on the same editor.
	 */
	private SharedPreferences myShare;
	private SharedPreferences.Editor editor;
	@ViewInject(R.id.moodle)
	private TextView moodle;
	private int width;
	private int height;
	/**
	 * Id of the site applied by moodleurl, or -1 before any; the popup adapter uses it to mark the
	 * selected row.
	 */
	private int moodleId = -1;
	@ViewInject(R.id.tel_login)
	private TextView telLogin;
	@ViewInject(R.id.fouget)
	private TextView forget;
	private String userName;
	private String password;
	private String deviceToken;
	private String deviceType = "android";
	/**
	 * A field, not a local, so when moodleurl gets -1 the value left by an earlier search decides
	 * whether the first site is forced.
	 */
	private boolean isExist;
	private static Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mySharedPreferences = getSharedPreferences("moodle", MODE_PRIVATE);
		edit = mySharedPreferences.edit();
		myShare = getSharedPreferences("autologin", MODE_PRIVATE);
		editor = myShare.edit();
		// Registration finishes asynchronously, so deviceToken stays null until onSuccess runs,
		// and login() and telLogin() send whatever it holds at that moment.
		XGPushManager.registerPush(getApplicationContext(),
				new XGIOperateCallback() {

					@Override
					public void onSuccess(Object data, int flag) {
						deviceToken = XGPushConfig.getToken(LoginActivity.this);
						editor.putString("devicetoken", deviceToken);
						editor.commit();
					}

					@Override
					public void onFail(Object data, int errCode, String msg) {
						Log.w("TPush", "+++ register push fail. token:" + data
								+ ", errCode:" + errCode + ",msg:" + msg);
						deviceToken = null;
					}
				});
		// Pushes this activity onto ScreenManager's stack; onDestroy pops it, so the two calls
		// must stay paired.
		ScreenManager.getScreenManager().pushActivity(this);
		http = HttpHelper.getInstance(getApplicationContext());
		LogUtils.customTagPrefix = "moodle";
		LogUtils.allowI = true;
		// Binds the @ViewInject fields and @OnClick handlers; layout, telLogin and forget are null
		// before this, so it must run before the observer and process().
		ViewUtils.inject(this);
		ViewTreeObserver vto = layout.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				width = layout.getMeasuredWidth();
				return true;
			}
		});
		process();

	}

	public void process() {
		list = new ArrayList<Moodle>();
		// The site row and both links stay disabled until moodleResult has a site list; onFailure
		// re-enables only telLogin.
		layout.setClickable(false);
		telLogin.setClickable(false);
		forget.setClickable(false);
		moodle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// login(View) disables the button while a request runs; re-enabling it here lets the user
		// retry after returning from another screen.
		mLogin.setClickable(true);
	}

	@OnClick(R.id.layout_login)
	public void onClick(View v) {
		// On the first call this builds the popup; on later calls it only dismisses the existing
		// one, and the lines below show it again.
		createPopupWindow();
		View view = LayoutInflater.from(this).inflate(R.layout.login, null);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.update();
		// Switches the arrow icon while the list is open; onDismissListener switches it back
		// however the popup closes.
		pulldown.setImageResource(R.drawable.shouqi);

	}

	public void createPopupWindow() {
		if (mPopupWindow == null) {
			View contentView = LayoutInflater.from(this).inflate(
					R.layout.window_listview, null);
			// The popup fills the screen below the status bar, e.g. 1920 px screen minus a 75 px
			// status bar gives 1845 px.
			int popupHeight = DisplayUtils.getScreenHeightPixels(this)
					- getStatusBarHeight();
			mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
					popupHeight, false);
			mPopupWindow.setOnDismissListener(onDismissListener);
			ListView mListView = (ListView) contentView
					.findViewById(R.id.window_listview);
			adapter = new PopupWindowAdapter();
			mListView.setAdapter(adapter);
			ImageView iv_close = (ImageView) contentView
					.findViewById(R.id.iv_close);
			iv_close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Applies the tapped site at once through moodleurl and stages its position
					// and id in editor, which are stored only when the editor is next committed.
					posi = position;
					moodleurl(list.get(position).getId());
					editor.putInt("position", position);
					editor.putInt("moodleid", list.get(position).getId());
					mPopupWindow.dismiss();
				}
			});
		} else {
			mPopupWindow.dismiss();
		}
	}

	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			pulldown.setImageResource(R.drawable.xiala);

		}
	};

	/**
	 * Looks up the platform's status-bar dimension by name; getIdentifier returns 0 when it is
	 * absent, so the method then returns 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0)
			result = getResources().getDimensionPixelSize(resourceId);
		return result;
	}

	public void moodle() {
		// net() only shows a dialog when offline; the site-list request below is sent either way.
		net();
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, "http://moodle-admin.example/course/moodle", moodleResult);
	}

	RequestCallBack<String> moodleResult = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			try {
				String json = responseInfo.result;

				Log.d("moodle", json);
				// The first character decides the reply type: '[' is the site array, '{' an error
				// object whose message is shown, anything else a generic toast; an empty reply
				// throws on substring and lands in the catch.
				if ("[".equals(json.substring(0, 1))) {
					Moodle[] mMoodle = gson.fromJson(json, Moodle[].class);
					if (mMoodle != null && mMoodle.length > 0) {
						list = Arrays.asList(mMoodle);
						// With a single site there is nothing to choose, so the row stops opening
						// the popup and the arrow is hidden.
						if (list.size() == 1) {
							layout.setClickable(false);
							pulldown.setVisibility(View.GONE);
						} else {
							layout.setClickable(true);
						}
						userName = myShare.getString("userName", "");
						password = myShare.getString("password", "");
						// Reapplies the site saved as "moodleid", or -1 when none is saved, which
						// makes moodleurl take the first site.
						moodleurl(myShare.getInt("moodleid", -1));
						// Links are enabled in both branches; the fields are prefilled only when
						// both a user name and a password were saved.
						if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
							mUserName.setText(userName);
							mPassword.setText(password);
							telLogin.setClickable(true);
							forget.setClickable(true);
						} else {
							telLogin.setClickable(true);
							forget.setClickable(true);
						}

					}
				} else if ("{".equals(json.substring(0, 1))) {
					Moodle mMoodle = gson.fromJson(json, Moodle.class);
					Toast.makeText(LoginActivity.this, mMoodle.getError(),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(LoginActivity.this, "数据请求错误",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			telLogin.setClickable(true);
		}
	};

	/**
	 * Resolves an id to a site: the matching entry, or the first site when id is -1 or not found.
	 * For ids [3, 7], id 7 gives the second site and id 9 gives the first. list must be non-empty
	 * because list.get(0) is read when no match is found.
	 */
	public void moodleurl(int id) {
		Moodle md = new Moodle();
		if (id != -1) {

			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId() == id) {
					md = list.get(i);
					isExist = true;
					break;
				} else {
					isExist = false;
				}

			}
		} else {
			if (list != null && list.size() > 0) {

				md = list.get(0);
			}
		}
		if (!isExist) {
			md = list.get(0);
		}
		String moodleName = md.getMoodlename();
		moodle.setText(moodleName);
		// The site version is parsed with Integer.valueOf, so a non-numeric version throws
		// NumberFormatException here.
		WsfunctionUrlHelper.editVersion(Integer.valueOf(md.getVersion()));
		editor.putInt("urlversion", MoodleApplication.version);
		editor.putInt("moodleid", md.getId());
		Constant.MOODLE_NAME = moodleName;
		moodleId = md.getId();
		Constant.DEFAULT_URL = md.getMoodleurl();
		Log.i("aaa", "login moodleurl 352 reset");
		// Rebuilds the request URLs in Constant from the site's base URL and id; LOGIN_URL and
		// SITE_INFO_URL are read from Constant after this.
		Constant.resetUrl(Constant.DEFAULT_URL, String.valueOf(md.getId()));
	}

	/**
	 * Lists the sites in the popup and shows a check mark on the selected one.
	 */
	class PopupWindowAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LoginActivity.this).inflate(
						R.layout.pupop_item, null);
			}
			TextView popupItem = ViewHolder.get(convertView, R.id.pupop_item);
			ImageView popupChoice = ViewHolder.get(convertView,
					R.id.pupop_chocie);

			popupItem.setText(list.get(position).getMoodlename());
			// Saved id, defaulting to 0, used for the check mark only while moodleId is still -1.
			int id = myShare.getInt("moodleid", 0);
			if (moodleId != -1 && moodleId == list.get(position).getId()) {
				popupChoice.setVisibility(View.VISIBLE);
			} else if (moodleId == -1) {
				if (id == list.get(position).getId()) {
					popupChoice.setVisibility(View.VISIBLE);
				} else {
					popupChoice.setVisibility(View.GONE);
				}
			} else {
				popupChoice.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@OnClick(R.id.tel_login)
	public void telLogin(View view) {
		Intent intent = new Intent(this, TelLoginActivity.class);
		// The push token, possibly still null, and the device type travel with the phone-login
		// screen.
		intent.putExtra("deviceToken", deviceToken);
		intent.putExtra("deviceType", deviceType);
		startActivity(intent);
	}

	@OnClick(R.id.fouget)
	public void forget(View view) {
		Intent intent = new Intent(this, AlterPassworkActivity.class);
		startActivity(intent);

	}

	@OnClick(R.id.login)
	public void login(View view) {
		userName = mUserName.getText().toString();
		password = mPassword.getText().toString();
		if (TextUtils.isEmpty(userName)) {
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else {
			// Disabled so repeated taps cannot send several logins; every failure path below
			// re-enables it.
			mLogin.setClickable(false);
			login(userName, password);
		}
	}

	RequestCallBack<String> loginResult = new RequestCallBack<String>() {
		@Override
		public void onStart() {
			super.onStart();
			MyAlertMessage.showProgressBar("正在登陆..", LoginActivity.this);
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("token", "login response received");
			LoginResult data = gson.fromJson(responseInfo.result,
					LoginResult.class);
			MoodleApplication.token = data.getToken();
			// A null token means the server answered with an error object, whose error text is
			// shown instead.
			if (MoodleApplication.token == null) {
				mLogin.setClickable(true);
				Toast.makeText(LoginActivity.this, data.getError(),
						Toast.LENGTH_SHORT).show();
				MyAlertMessage.dismissProgress();
			} else {
				String moodleurl = mySharedPreferences
						.getString("urlmoodle", "");
				String str = mySharedPreferences.getString("userName", "");
				Log.i("bbb", "moodleurl=" + moodleurl + "###url=" + Constant.DEFAULT_URL);
				Log.i("bbb", "str=" + str + "###username=" + userName);

				// Cached app data is cleared when the site URL differs from the last completed
				// login, no userId is saved, or a different user logs in; only the same user on
				// the same site keeps it.
				if (!moodleurl.equals(Constant.DEFAULT_URL)) {
					clean();
				} else {
					if ("".equals(myShare.getString("userId", ""))) {
						clean();
					} else if (!userName.equals(str)) {
						clean();
					}
				}
				// After changeServer, the chain continues with the site-info request using the
				// token just stored.
				HtmlActivity.changeServer(userName, password);
				getSiteInfo();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
			mLogin.setClickable(true);
		}
	};
	/**
	 * Shared client from HttpHelper, set in onCreate and used only by login(); moodle() and
	 * getSiteInfo() build their own HttpUtils.
	 */
	private HttpUtils http;
	private void login(String u, String p) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", u);
		params.addBodyParameter("password", p);
		params.addBodyParameter("devicetoken", deviceToken);
		params.addBodyParameter("devicetype", deviceType);
		params.addBodyParameter("service",
				WsfunctionUrlHelper.getSERVICE());
		http.send(HttpRequest.HttpMethod.POST, Constant.LOGIN_URL, params, loginResult);
	}

	RequestCallBack<String> siteInfoResult = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("userid", responseInfo.result);
			SiteInfoResult data = gson.fromJson(responseInfo.result,
					SiteInfoResult.class);
			// Stored as a static before getUserInfo, which reads MoodleApplication.userId for the
			// userids[0] parameter.
			MoodleApplication.userId = data.getUserid();
			getUserInfo();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
			mLogin.setClickable(true);
		}
	};

	private void getSiteInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getMOODLE_WEBSERVICE_GET_SITEINFO());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				siteInfoResult);
	}

	private void getUserInfo() {
		RequestParams params = new RequestParams();
		// Asks for the logged-in user by id with the token from login; only the success callback
		// is set here.
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		params.addBodyParameter("userids[0]", MoodleApplication.userId);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		HttpMamager httpMamager = HttpMamager.getInstance();
		httpMamager.doPost(Constant.SITE_INFO_URL, params);
		httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {
			@Override
			public void onSuccess(String response) {
				Log.d("respon", response);
				processData(response);
			}
		});
	}

	private void processData(String result) {
		// An empty reply or one containing "errorcode" counts as failure: progress is closed and
		// the login button re-enabled.
		if (TextUtils.isEmpty(result) || result.contains("errorcode")) {
			MyAlertMessage.dismissProgress();
			Toast.makeText(this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
			mLogin.setClickable(true);
			return;
		}
		UserResult[] userResultList = GsonUtils.jsonTobean(result,
				UserResult[].class);
		List<User> userList = BeanAdapter.getUserList(userResultList);
		MyAlertMessage.dismissProgress();
		// The first user's phone2 picks the next screen: empty leads to InformationActivity with
		// the credentials and posi, otherwise the data is saved and HomeActivity opens; the array
		// must hold at least one user.
		String s = userResultList[0].phone2;
		Intent intent = new Intent();
		if (TextUtils.isEmpty(s)) {
			intent.setClass(this, InformationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putString("password", password);
			bundle.putInt("position", posi);
			intent.putExtras(bundle);
		} else {
			// Only this branch persists the URL, user name, password and userId that loginResult
			// and moodleResult read on later runs.
			edit.putString("urlmoodle", Constant.DEFAULT_URL);
			edit.putString("userName", userName);
			edit.commit();
			editor.putString("userName", userName);
			editor.putString("password", password);
			editor.putString("userId", MoodleApplication.userId);
			editor.commit();
			intent.setClass(this, HomeActivity.class);
		}
		MyAlertMessage.dismissProgress();
		startActivity(intent);
		finish();
		// Users are written to the local database on a background pool after this activity
		// finishes.
		ThreadManager.getShortPool().execute(new Runnable() {
			@Override
			public void run() {
				UserDaoImpl.getInstance().insertOrUpdate(userList);
			}
		});
	}

	/**
	 * Any exception from the application's clean() is printed and ignored, so login continues.
	 */
	private void clean() {
		try {
			((MoodleApplication) getApplication()).clean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When offline, shows a dialog whose buttons both finish this activity, one after opening the
	 * settings screen.
	 */
	public void net() {
		if (!netWorkInfo()) {
			/* 设置自定义对话框 */
			AlertDialog dialog = new AlertDialog(this).builder()
					.setMsg("没有网络，是否设置网络？").setCancelable(false)
					.setPositiveButton("设置", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent;
							// Devices above SDK 10 open the general settings; older ones open
							// wireless settings.
							if (Build.VERSION.SDK_INT > 10) {
								intent = new Intent(
										Settings.ACTION_SETTINGS);
							} else {
								intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
							}
							startActivity(intent);
							finish();
						}
					}).setNegativeButton("退出", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
			dialog.show();
		}
	}

	/* 检查网络是否可用 */
	public boolean netWorkInfo() {
		// False when there is no active network or it is not connected.
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected()) {
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
	}
}

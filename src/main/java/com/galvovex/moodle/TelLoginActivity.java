/*
 * A phone-number login screen. The user enters a phone number and asks the server for an SMS code,
 * and the server sends that code back. The code the user types is compared on the device with the
 * returned one, which sets a verified flag. Only after that does the login button post the phone
 * number to get a token. The token then starts a chain of callbacks: site info gives the user id,
 * the course list is stored in the local database, and user info is written to preferences before
 * HomeActivity starts. The callbacks share the static token and userId on MoodleApplication.
 */
package com.galvovex.moodle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.beans.Code;
import com.galvovex.moodle.beans.LoginResult;
import com.galvovex.moodle.beans.SiteInfoResult;
import com.galvovex.moodle.beans.UserResult;
import com.galvovex.moodle.dao.impl.UserDaoImpl;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.User;
import com.galvovex.moodle.utils.BeanAdapter;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.GsonUtils;
import com.galvovex.moodle.utils.HttpHelper;
import com.galvovex.moodle.utils.HttpMamager;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.galvovex.moodle.utils.ThreadManager;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class TelLoginActivity extends FragmentActivity implements
		View.OnClickListener {

	private EditText tel;
	private Gson gson = new Gson();
	private EditText code;
	private TextView getcode;
	private TextView setcode;
	private TextView login;
	private HttpUtils http;
	private String phoneNum;
	private String deviceToken;
	private String deviceType;
	/**
	 * Set to true only when the typed code equals the code held in mCode; the login click is
	 * refused until then.
	 */
	private boolean flag = false;
	private SharedPreferences.Editor edit;

	/**
	 * Last code response from the server; stays null until the first code request succeeds, and
	 * setcode checks it before comparing anything.
	 */
	private Code mCode;
	private SharedPreferences mySharedPreferences;
	private RelativeLayout backs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tel_login);
		Intent intent = getIntent();
		if (intent != null) {
			deviceToken = intent.getStringExtra("deviceToken");
			deviceType = intent.getStringExtra("deviceType");
		}
		// This shared client is used only by getInfo; the code, site info and course requests each
		// build a new HttpUtils.
		http = HttpHelper.getInstance(getApplicationContext());
		initView();
		setAllListener();
	}

	public void initView() {
		mySharedPreferences = getSharedPreferences("moodle", MODE_PRIVATE);
		edit = mySharedPreferences.edit();
		getcode = (TextView) findViewById(R.id.getcode);
		setcode = (TextView) findViewById(R.id.setcode);
		login = (TextView) findViewById(R.id.tel_code_login);
		tel = (EditText) findViewById(R.id.tel_num);
		code = (EditText) findViewById(R.id.code);
		backs = (RelativeLayout) findViewById(R.id.backs);
		// While the phone field is non-empty, the get-code button and the login button are enabled
		// and getcode turns blue; an empty field disables both and greys getcode.
		tel.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(tel.getText().toString())) {
					getcode.setEnabled(true);
					getcode.setTextColor(getResources().getColor(
							R.color.top_blues));
					login.setEnabled(true);
				} else {
					getcode.setEnabled(false);
					getcode.setTextColor(getResources().getColor(
							R.color.graygray));
					login.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// This watcher also toggles login, so whichever field was edited last decides its state:
		// clearing the code disables login even while a phone number is filled in.
		code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(code.getText().toString())) {
					setcode.setEnabled(true);
					login.setEnabled(true);
					setcode.setTextColor(getResources().getColor(
							R.color.top_blues));
				} else {
					setcode.setEnabled(false);
					login.setEnabled(false);
					setcode.setTextColor(getResources().getColor(
							R.color.divider_gray));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	public void setAllListener() {
		login.setOnClickListener(this);
		getcode.setOnClickListener(this);
		setcode.setOnClickListener(this);
		backs.setOnClickListener(this);
	}

	// 获取token
	public void getInfo() {
		// The phone number here is the one captured on the last get-code click, not the current
		// text of the field.
		RequestParams params = new RequestParams();
		params.addBodyParameter("phone", phoneNum);
		params.addBodyParameter("service", WsfunctionUrlHelper.getSERVICE());

		http.send(HttpRequest.HttpMethod.POST, Constant.LOGIN_URL, params, telresult);
	}

	/**
	 * A null token means the server refused the login, and its error text is shown as a toast.
	 * Otherwise the stored site URL and phone number are checked to see whether a different site
	 * or user was logged in before.
	 */
	RequestCallBack<String> telresult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("phoneLogin", "login response received");
			LoginResult mLoginResult = gson.fromJson(responseInfo.result,
					LoginResult.class);
			MoodleApplication.token = mLoginResult.getToken();
			if (MoodleApplication.token == null) {
				Toast.makeText(TelLoginActivity.this, mLoginResult.getError(),
						Toast.LENGTH_SHORT).show();
			} else {
				String moodleurl = mySharedPreferences.getString(
						"urlmoodle", Constant.DEFAULT_URL);
				// The default is the current phoneNum, so on a first login with nothing stored the
				// phones match and no clean runs.
				String userPhone = mySharedPreferences.getString("phone_num",
						phoneNum);
				// For example, if the stored urlmoodle differs from DEFAULT_URL, clean runs; if
				// the URL matches but the stored phone is "13800000000" and the new one is
				// "13900000000", clean also runs.
				if (!moodleurl.equals(Constant.DEFAULT_URL)) {
					 clean();
				} else if (!userPhone.equals(phoneNum)) {
					 clean();
				}
				// Reached whenever a token arrives, whether or not clean ran.
				getSiteInfo();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(TelLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
	};

	// 获取userID
	private void getSiteInfo() {

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat",
				"json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getMOODLE_WEBSERVICE_GET_SITEINFO());

		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				siteInfoResult);
	}

	/**
	 * Stores the user id from the site info, then closes this progress dialog before getCourseList
	 * opens its own.
	 */
	RequestCallBack<String> siteInfoResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
			MyAlertMessage.showProgressBar("正在获取网站信息...",TelLoginActivity.this);
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("tel_net", responseInfo.result);
			SiteInfoResult data = gson.fromJson(responseInfo.result,
					SiteInfoResult.class);
			MoodleApplication.userId = data.getUserid();
			MyAlertMessage.dismissProgress();
			getCourseList()	;		
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			Toast.makeText(TelLoginActivity.this, msg, Toast.LENGTH_SHORT).show();			
		}
	};
	
	//根据服务地址 获取课程列表
	private void getCourseList() {

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userid", MoodleApplication.userId);
		params.addBodyParameter("moodlewsrestformat",
				"json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getMOODLE_ENROL_GET_USERS_COURSES());

		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				courseListResult);
	}
	
	/**
	 * Any exception from parsing or from the database closes the progress dialog and shows a
	 * failure toast; getUserInfo is then never reached.
	 */
	RequestCallBack<String> courseListResult=new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
			MyAlertMessage.showProgressBar("正在获取课程列表...",TelLoginActivity.this);
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("courseresult", responseInfo.result);
			try {
				 Course[] data = gson
							.fromJson(responseInfo.result, Course[].class);
					   // A course is saved only if no row with that course_id exists yet; courses
					   // already stored are left unchanged.
					   for(Course c:data){
							List<Course> list = MoodleApplication.db.findAll(Selector.from(Course.class)
									.where("course_id", "=", c.getId()));
							if (list == null||list.size()<1) {
								// The server id is moved into courseId and id is cleared, so the
								// database assigns its own key while the server id stays
								// searchable as course_id.
								c.setCourseId(c.getId());
								c.setId(null);								
								MoodleApplication.db.save(c);																
							}							
						}
					   getUserInfo();
			} catch (Exception e) {
				e.printStackTrace();
				MyAlertMessage.dismissProgress();
				Toast.makeText(TelLoginActivity.this, "获取课程列表失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			Toast.makeText(TelLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
	};
	

	// 获取用户信息
	private void getUserInfo() {
		// Sent through the HttpMamager singleton; its success callback passes the raw response to
		// processData.
		RequestParams params = new RequestParams();
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		params.addBodyParameter("userids[0]", MoodleApplication.userId);
		params.addBodyParameter("moodlewsrestformat",
				"json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");

		HttpMamager httpMamager = HttpMamager.getInstance();
		httpMamager.doPost(Constant.SITE_INFO_URL, params);
		httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {
			@Override
			public void onSuccess(String response) {
				Log.d("tel_respon", response);
				processData(response);
			}
		});
	}

	private void processData(String result) {
		// A reply that is empty or contains "errorcode" counts as a failure.
		if (!TextUtils.isEmpty(result) && !result.contains("errorcode")) {
			UserResult[] userResultList = GsonUtils.jsonTobean(result,
					UserResult[].class);
			final List<User> userList = BeanAdapter.getUserList(userResultList);
			MyAlertMessage.dismissProgress();
			// These values are read back in telresult on the next login to decide whether clean
			// must run. The first user in the array supplies the name and the phone (phone2).
			edit.putString("urlmoodle", Constant.DEFAULT_URL);
			edit.putString("userName", userResultList[0].username);
			edit.putString("phone_num", userResultList[0].phone2);
			edit.commit();
			// Autologin keeps the username, user id, URL version and numeric site id, and removes
			// any saved password. Integer.parseInt throws if Constant.ID is not numeric.
			getSharedPreferences("autologin", MODE_PRIVATE).edit().putString("userName", userResultList[0].username).remove("password")
					.putString("userId", MoodleApplication.userId).putInt("urlversion", MoodleApplication.version).putInt("moodleid", Integer.parseInt(Constant.ID)).commit();
			Intent intent = new Intent(TelLoginActivity.this,
					HomeActivity.class);
			startActivity(intent);
			finish();
			// The user rows are written on a background pool after HomeActivity starts and this
			// screen finishes, so the insert does not hold up the move to the home screen.
			ThreadManager.getShortPool().execute(new Runnable() {
				public void run() {
					UserDaoImpl.getInstance().insertOrUpdate(userList);
				};
			});
		} else {
			MyAlertMessage.dismissProgress();
			Toast.makeText(TelLoginActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Exceptions from the application clean are caught and printed, so the login chain still goes
	 * on to getSiteInfo.
	 */
	private void clean() {
		try {
			((MoodleApplication) getApplication()).clean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Posts only the phone number to the code endpoint; the reply is handled by codeResult.
	 */
	public void getCodeInfo() {
		
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("phone", phoneNum);
		http.send(HttpRequest.HttpMethod.POST, Constant.CODE, params, codeResult);
	}

	RequestCallBack<String> codeResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("code", "code response received");
			// The onClick handler made getcode unclickable before sending, so the request cannot
			// be repeated while it is in flight; both outcomes make it clickable again.
			getcode.setClickable(true);
			mCode = gson.fromJson(responseInfo.result, Code.class);
			// A null code means the server did not issue one, and its message is shown. mCode is
			// still replaced, so setcode will ask the user to request a code first.
			if (mCode.getCode() == null ) {
				Toast.makeText(TelLoginActivity.this, mCode.getMessage(), Toast.LENGTH_SHORT).show();
			} else
			{
				Toast.makeText(TelLoginActivity.this,
						"验证码已发送",
	  Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			getcode.setClickable(true);
			Toast.makeText(TelLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getcode:
			phoneNum = tel.getText().toString();
			if (TextUtils.isEmpty(phoneNum)) {
				Toast.makeText(TelLoginActivity.this, "请填写手机号码",Toast.LENGTH_SHORT).show();
			} else if (phoneNum.matches("[1][358]\\d{9}")) {
				getcode.setClickable(false);
				getCodeInfo();
			} else {
				Toast.makeText(TelLoginActivity.this, "手机号格式错误",
						Toast.LENGTH_SHORT).show();
			}
			break;
		
		case R.id.backs:
			finish();
			break;
		case R.id.setcode:
			String stringcode = code.getText().toString();
			// Comparison needs a received code, then a non-empty entry; a match sets flag and a
			// mismatch leaves it as it was.
			if (mCode != null && mCode.getCode() != null) {
				if (!TextUtils.isEmpty(stringcode)) {
					if (stringcode.equals(mCode.getCode())) {
						flag = true;
						Toast.makeText(TelLoginActivity.this, "验证成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(TelLoginActivity.this, "验证码错误",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(TelLoginActivity.this, "请填写验证码",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(TelLoginActivity.this, "请先获取验证码",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tel_code_login:
			// Login goes ahead only after a successful code check on this screen.
			if (flag) {
				getInfo();
			} else {
				Toast.makeText(TelLoginActivity.this, "请先提交正确验证码", Toast.LENGTH_SHORT)
						.show();
			}
			break;

		default:
			break;
		}
	}
}

/*
 * Shows the signed-in user's profile, read from the local database cache or, when it is absent,
 * fetched from the Moodle core user web service and cached. Both requests are posted
 * asynchronously with xUtils HttpUtils, and their callbacks parse the JSON with one shared Gson
 * instance and refresh the cache. The email field is editable: tapping the next control sends an
 * update only when the text is non-empty and differs from the cached email, then moves on to
 * TelCheckActivity with the same extras without waiting for the reply.
 */
package com.galvovex.moodle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.beans.ReplySuccess;
import com.galvovex.moodle.entities.Information;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class InformationActivity extends FragmentActivity implements
		View.OnClickListener {
	private TextView name;
	private TextView address;
	private TextView education;
	private TextView nation;
	private TextView studyName;
	private TextView minuteName;
	private TextView majorName;
	private EditText email;
	private TextView studystate;
	private TextView status;
	private TextView sex;
	private TextView last;
	private String mail;
	private Gson gson = new Gson();
	private Information mInformation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		initView();
		// Runs after initView because ui() writes into the views it looks up.
		process();
		setAllListener();
	}

	public void initView() {
		last = (TextView) findViewById(R.id.last);
		name = (TextView) findViewById(R.id.name);
		studyName = (TextView) findViewById(R.id.study_name);
		minuteName = (TextView) findViewById(R.id.minute_name);
		majorName = (TextView) findViewById(R.id.major_name);
		email = (EditText) findViewById(R.id.email);
		studystate = (TextView) findViewById(R.id.study_state);
		status = (TextView) findViewById(R.id.status);
		sex = (TextView) findViewById(R.id.sex);
		nation = (TextView) findViewById(R.id.nation);
		address = (TextView) findViewById(R.id.address);
		education = (TextView) findViewById(R.id.education);
	}

	public void setAllListener() {
		last.setOnClickListener(this);
	}

	public void process() {
		try {
			mInformation = MoodleApplication.db.findFirst(Selector
					.from(Information.class).where("id", "=",
							MoodleApplication.userId));
			// The stored id is compared as a string because userId is kept as a string.
			if (mInformation != null
					&& String.valueOf(mInformation.getId()).equals(
							MoodleApplication.userId)) {
				ui();
			} else {
				// On a cache miss the network request runs and informationResult calls ui() when
				// it succeeds.
				getInformation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Several labels show Moodle profile fields of different names: interests, institution,
	 * idnumber and department fill the minute, major, study state and status labels, and the study
	 * name is always blanked.
	 */
	public void ui() {
		name.setText(mInformation.getFullname());
		studyName.setText("");
		minuteName.setText(mInformation.getInterests());
		majorName.setText(mInformation.getInstitution());
		email.setText(mInformation.getEmail());
		studystate.setText(mInformation.getIdnumber());
		status.setText(mInformation.getDepartment());
		// sex
		sex.setText(mInformation.getIcq());
		address.setText(mInformation.getAddress());
		education.setText(mInformation.getYahoo());
		// 国籍
		nation.setText(mInformation.getSkype());
	}

	public void getInformation() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// Moodle's REST array syntax: userids[0] asks for exactly one user, the current one.
		params.addBodyParameter("userids[0]", MoodleApplication.userId);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				informationResult);
	}

	public void alterEmail() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// Nested array keys update the email of the single user with this id.
		params.addBodyParameter("users[0][id]", MoodleApplication.userId);
		params.addBodyParameter("users[0][email]", mail);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_USER_UPDATE_USERS());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				emailResult);
	}

	@Override
	public void onClick(View v) {
		mail = email.getText().toString();
		if (!TextUtils.isEmpty(mail)) {
			// mInformation is null while the profile has not loaded, and then no update is sent.
			if (mInformation != null && !mail.equals(mInformation.getEmail())) {
				alterEmail();
			}
		}
		// Navigation happens immediately; the update request, if any, completes on its own.
		Intent intent = new Intent(this, TelCheckActivity.class);
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);
		finish();
	}

	RequestCallBack<String> informationResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("information", responseInfo.result);
			// Only a JSON array is parsed; any other body, such as an error object starting with
			// "{", becomes null and triggers the failure toast.
			Information[] information = responseInfo.result.startsWith("[") ? gson.fromJson(responseInfo.result,
					Information[].class) : null;
			if (information == null || information.length == 0) {
				Toast.makeText(InformationActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// One id was requested, so only the first element is used.
			mInformation = information[0];
			try {
				Information im = MoodleApplication.db.findFirst(Selector
						.from(Information.class).where("id", "=",
								mInformation.getId()));
				// With no cached row a new one is inserted; otherwise the local _id is copied over
				// so saveOrUpdate overwrites that row instead of adding a duplicate.
				if (im == null) {
					MoodleApplication.db.saveOrUpdate(mInformation);
				} else {
					mInformation.set_id(im.get_id());
					MoodleApplication.db.saveOrUpdate(mInformation);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ui();
		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};

	RequestCallBack<String> emailResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("email", responseInfo.result);
			ReplySuccess suc = gson.fromJson(responseInfo.result,
					ReplySuccess.class);
			// The result is compared as the string "true"; only then are the cached email and
			// database row updated and the result text shown.
			if ("true".equals(suc.getResult())) {
				try {
					mInformation.setEmail(mail);
					MoodleApplication.db.saveOrUpdate(mInformation);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(InformationActivity.this, suc.getResult(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};
}

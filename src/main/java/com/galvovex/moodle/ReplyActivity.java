/*
 * Lets the user reply to a forum post. It reads the subject, message, title, discussion id and
 * parent id from the intent's extras, shows the first three, and posts the typed text to the forum
 * web service. The reply button is disabled while a request is in flight and re-enabled on a
 * server refusal or network failure. A successful reply returns a result to the caller and closes.
 * initView must run before process and getReplyInfo, since both read the bundle it stores.
 */
package com.galvovex.moodle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.beans.ReplySuccess;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 进行消息回复
 * 
 * 
 */
public class ReplyActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Parses each response into ReplySuccess.
	 */
	private Gson gson = new Gson();
	// 回复消息
	private EditText msg;
	// 回复按钮
	private TextView reply;
	// 返回按钮
	private RelativeLayout image;
	private Intent intent;
	private Bundle bundle;
	private TextView tsub, tmsg, title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		initView();
		process();
		setAllListener();
	}

	public void initView() {
		intent = getIntent();
		// process reads from this bundle at once, so the activity expects to be started with
		// extras.
		bundle = intent.getExtras();
		msg = (EditText) findViewById(R.id.reply_message);
		reply = (TextView) findViewById(R.id.reply_replymessage);
		image = (RelativeLayout) findViewById(R.id.reply_back);
		tsub = (TextView) findViewById(R.id.reply_sub);
		tmsg = (TextView) findViewById(R.id.reply_msg);
		title = (TextView) findViewById(R.id.reply_title);
	}

	public void process() {
		tsub.setText(bundle.getString("subject"));
		tmsg.setText(bundle.getString("message"));
		title.setText(bundle.getString("titleName"));
	}

	public void setAllListener() {
		reply.setOnClickListener(this);
		image.setOnClickListener(this);
	}
	/**
	 * 回复网络请求
	 */
	public void getReplyInfo() {
		// A new HttpUtils is made per request.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		// The subject sent is the one shown on screen, not a user edit.
		params.addBodyParameter("message", msg.getText().toString());
		// getInt gives 0 when a key is missing, so that value is what gets sent.
		params.addBodyParameter("discussion",
				String.valueOf(bundle.getInt("discussion")));
		params.addBodyParameter("parent", String.valueOf(bundle.getInt("parent")));
		params.addBodyParameter("subject", tsub.getText().toString());
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper
				.getMOD_FORUM_ADD_FORUM_DISCUSSION_POSTS());
		// The answer arrives in replymessageResult.
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				replymessageResult);
	}

	RequestCallBack<String> replymessageResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("mmm", responseInfo.result);
			ReplySuccess myreplySuccess = gson.fromJson(responseInfo.result,
					ReplySuccess.class);
			if (myreplySuccess != null) {
				// Success means only the result string "true". The activity then returns result
				// code 6871 with the original intent and closes. Otherwise the server's message
				// shows and the reply can be sent again.
				if ("true".equals(myreplySuccess.getResult())) {
					Toast.makeText(ReplyActivity.this, "\u6d88\u606f\u56de\u590d\u6210\u529f",
							Toast.LENGTH_LONG).show();
					setResult(6871, intent);
					finish();
				} else {
					Toast.makeText(ReplyActivity.this, myreplySuccess.getMessage(), Toast.LENGTH_LONG).show();
					reply.setClickable(true);
				}
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(ReplyActivity.this, msg, Toast.LENGTH_LONG).show();
			reply.setClickable(true);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reply_replymessage:
			String mess = msg.getText().toString();
			// Empty text sends nothing and shows a prompt. Disabling the button blocks a second
			// post until a callback re-enables it.
			if (!TextUtils.isEmpty(mess)) {
				reply.setClickable(false);
				getReplyInfo();
			} else {
				Toast.makeText(this, "\u586b\u5199\u6d88\u606f", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.reply_back:
			finish();
			break;

		default:
			break;
		}

	}
}

/*
 * Lets the user post a new discussion to a single forum. onCreate reads the forum id and name from
 * the launching intent's extras, shows the name, and wires the back and commit buttons. Commit
 * checks that both text fields are filled, then getAddforum posts them with the stored token to
 * the web-service endpoint. The asynchronous callback parses the reply; on a "true" result it
 * returns result code 24586 with the original intent and closes, and otherwise it shows the server
 * or network message.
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

public class AddTitleActivity extends FragmentActivity implements View.OnClickListener{
    private RelativeLayout back;
    private TextView commit;
    private EditText title,subject;
    private TextView forum;
    private Intent intent;
    private String name,sub,msg;
    private int id;
    private Gson gson=new Gson();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		Bundle bundle =intent.getExtras();
		// The bundle must be present, since the screen expects forumid and forumname extras; a
		// missing forumid reads as 0.
		id=bundle.getInt("forumid");
		name=bundle.getString("forumname");
		setContentView(R.layout.activity_add_title);
		initView();
		process();
		setAllListener();
	}
	public void initView(){
		back=(RelativeLayout)findViewById(R.id.add_back);
		commit=(TextView)findViewById(R.id.add_commit);
		forum=(TextView)findViewById(R.id.add_forum);
		title=(EditText)findViewById(R.id.add_title);
		subject=(EditText)findViewById(R.id.add_subject);
		
	}
	public void process(){
		forum.setText(name);
	}
	public void setAllListener(){
		back.setOnClickListener(this);
		commit.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_back:
			finish();
			break;
		case R.id.add_commit:
			// The subject field supplies the subject, while the title field supplies the message
			// body.
			sub = subject.getText().toString();
			msg = title.getText().toString();
			// Both fields must be non-empty; if either is empty, a toast is shown and nothing is
			// sent.
			if(TextUtils.isEmpty(sub)||TextUtils.isEmpty(msg)){
				Toast.makeText(this, "请填写标题或正文", Toast.LENGTH_SHORT).show();
				return;
			}
			getAddforum();
			break;
		}
		
	}
	public void getAddforum(){
		HttpUtils http=new HttpUtils();
		RequestParams params=new RequestParams();
		params.addBodyParameter("subject", sub);
        params.addBodyParameter("message", msg);
        params.addBodyParameter("forum", String.valueOf(id));
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		// The server picks the operation from the wsfunction parameter rather than the URL, and
		// moodlewsrestformat asks for a JSON reply that ReplySuccess can parse.
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getMOD_FORUM_ADD_FORUM_DISCUSSION());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL,params, addforumResult);
	}
	RequestCallBack<String> addforumResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("addforum",responseInfo.result);
			String s = responseInfo.result;
			ReplySuccess set = gson.fromJson(s, ReplySuccess.class);
			// The result is compared as the string "true"; a null parse, such as from an empty
			// body, matches neither branch and leaves the screen open with no toast.
			if(set!=null&&"true".equals(set.getResult())){
				// Reports success to the starting activity with result code 24586 and the
				// launching intent as data.
				setResult(24586, intent);
				AddTitleActivity.this.finish();
			}else if(set!=null){
				Toast.makeText(AddTitleActivity.this, set.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			// arg1 is the failure message supplied by the HTTP library.
			Toast.makeText(AddTitleActivity.this, arg1, Toast.LENGTH_SHORT).show();
		}
	};
}

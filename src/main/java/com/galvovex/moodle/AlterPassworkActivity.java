/*
 * Resets an account password by phone number in three steps. Typing in the phone, code and
 * password fields switches which buttons are enabled. The getcode button checks the phone format
 * and asks the server to send a code. The setcode button compares the typed code with the one held
 * in mCode and sets flag. The confirm button, once flag is true, checks the new password's length
 * and posts phone and password. Each request runs asynchronously, and its RequestCallBack field
 * shows the server's message; the screen closes on status "1".
 */
package com.galvovex.moodle;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.beans.Code;
import com.galvovex.moodle.beans.SetPassword;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.HttpHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 修改密码
 */
public class AlterPassworkActivity extends FragmentActivity implements View.OnClickListener{

	private RelativeLayout back;
	private TextView getcode,sure,setcode;
	private String phone,newPassword;//手机号,修改密码
	private EditText phones,password,code;
	private HttpUtils http;
	private Gson gson=new Gson();
	private ImageView image;
	/**
	 * Holds the reply to the last code request and stays null until getCodeInfo succeeds; the
	 * setcode check refuses to run while it, or its code, is null.
	 */
	private Code mCode;
	/**
	 * Becomes true only after the typed code matches mCode, and it gates the final password
	 * request; the shown code never sets it back to false.
	 */
	private boolean flag=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_passwork);
		http = HttpHelper.getInstance(getApplicationContext());
		initView();
		setAllListener();
	}

	public void initView() {
		back = (RelativeLayout) findViewById(R.id.alter_back);
		getcode = (TextView) findViewById(R.id.getpassword);
		sure = (TextView) findViewById(R.id.tel_code_sure);
		setcode=(TextView)findViewById(R.id.setcode);
		phones = (EditText) findViewById(R.id.tel_nums);
		password=(EditText) findViewById(R.id.newpasswords);
		code=(EditText)findViewById(R.id.code);
		//手机号文本改变监听
		phones.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty phone enables getcode and confirm; the phone's format is checked
				// only when getcode is clicked.
				if(!TextUtils.isEmpty(phones.getText().toString())){
					getcode.setEnabled(true);
					getcode.setTextColor(getResources().getColor(R.color.top_blues));
					sure.setEnabled(true);
				}else{
					getcode.setEnabled(false);
					getcode.setTextColor(getResources().getColor(R.color.graygray));
					sure.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		//验证码文本改变监听
		code.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// All three watchers write sure's enabled state, so the field edited last decides
				// it; for example, clearing the code disables confirm even when phone and password
				// are filled.
				if(!TextUtils.isEmpty(code.getText().toString())){
					setcode.setEnabled(true);
					sure.setEnabled(true);
					setcode.setTextColor(getResources().getColor(R.color.top_blues));
				}else{
					setcode.setEnabled(false);
					sure.setEnabled(false);
					setcode.setTextColor(getResources().getColor(R.color.divider_gray));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		//密码文本改变监听
		password.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enables confirm for any non-empty password; the minimum length is enforced only
				// on click.
				if(!TextUtils.isEmpty(password.getText().toString())){
					sure.setEnabled(true);
				}else{
					sure.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	public void setAllListener() {
		back.setOnClickListener(this);
		getcode.setOnClickListener(this);
		setcode.setOnClickListener(this);
		sure.setOnClickListener(this);
	}

	/**
	 * Sends phone and the new password as body parameters to the password endpoint; phone is the
	 * value stored on the last getcode click, not the field's current text.
	 */
	public void getInfo() {

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("phone", phone);
		params.addBodyParameter("password", newPassword);
		http.send(HttpRequest.HttpMethod.POST, Constant.PASSWORD_URL, params, passwordresult);
	}
	RequestCallBack<String> passwordresult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("passwordChange", responseInfo.result);
			// A null parse shows nothing and keeps the screen open; status "1" means success and
			// closes the screen after the message is shown.
			SetPassword set = gson.fromJson(responseInfo.result, SetPassword.class);
			if(set!=null){
				Toast.makeText(AlterPassworkActivity.this, set.getMsg(), Toast.LENGTH_SHORT).show();
			if("1".equals(set.getStatus())){
				finish();
			} 
			}
		}
		
		@Override
		public void onFailure(HttpException arg0, String arg1) {
			Toast.makeText(AlterPassworkActivity.this, arg1, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * getcode was made unclickable before this call, and only the two callbacks below re-enable
	 * it, so repeated taps cannot queue duplicate requests.
	 */
	public void getCodeInfo(){
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("phone", phone);
		http.send(HttpRequest.HttpMethod.POST, Constant.CODE, params, codeResult);
	}
	RequestCallBack<String> codeResult=new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("code",responseInfo.result);
			// Re-enables getcode before looking at the reply's contents.
			getcode.setClickable(true);
			mCode=gson.fromJson(responseInfo.result, Code.class);
			// A reply with no code is treated as a refusal and its message is shown; otherwise
			// mCode keeps the code for the setcode comparison.
			if(mCode.getCode()==null){
			Toast.makeText(AlterPassworkActivity.this, mCode.getMessage(), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(AlterPassworkActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
				
			}
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			getcode.setClickable(true);
			Toast.makeText(AlterPassworkActivity.this, arg1, Toast.LENGTH_SHORT).show();
		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alter_back:
			finish();
			break;
		case R.id.getpassword: {
			phone = phones.getText().toString();
			if (!TextUtils.isEmpty(phone)) {
				// Accepts 11 digits that start with 1 followed by 3, 5 or 8; for example,
				// 13812345678 matches, while 14812345678 and 1381234567 do not.
				if (phone.matches("[1][358]\\d{9}")) {
					getcode.setClickable(false);
					getCodeInfo();
				} else
					Toast.makeText(this, "手机号格式错误", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.setcode:{
			String stringcode = code.getText().toString();
			// The checks run in order: a code must have been received, the field must be
			// non-empty, and the strings must then be exactly equal, including case.
			if (mCode != null && mCode.getCode() != null) {
				if (!TextUtils.isEmpty(stringcode)) {
					if (stringcode.equals(mCode.getCode())) {
						if (image != null) {
							image.setImageResource(R.drawable.circle_3b);
						}
						flag = true;
						Toast.makeText(AlterPassworkActivity.this, "验证成功", Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(AlterPassworkActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(AlterPassworkActivity.this, "请填写验证码", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(AlterPassworkActivity.this, "请先获取验证码", Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.tel_code_sure:
			// The password must have at least 6 characters; for example, "abc12" is rejected and
			// "abc123" is sent.
			if(flag){
				newPassword = password.getText().toString();
			if(TextUtils.isEmpty(newPassword)){
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			}else if(newPassword.length()<6){
				Toast.makeText(this, "密码过短,重新输入",Toast.LENGTH_SHORT).show();
			}else getInfo();
			}else{
				Toast.makeText(this, "请先提交正确验证码",Toast.LENGTH_SHORT).show();
			}
			break;

		}
	}

}

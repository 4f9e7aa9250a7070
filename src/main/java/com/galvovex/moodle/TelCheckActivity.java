/*
 * Verifies a phone number and saves it to the user's Moodle profile, then records the login for
 * later auto-login. The user types a phone number and requests a code through the verification web
 * service. The code typed in is compared on the device with the code returned in that response,
 * and only a match sets flag. Once flag is set, the confirm button sends the phone as phone2
 * through the user-update web service. On success, the caller-supplied user name, password and
 * position are written to the "moodle" and "autologin" preferences under the keys SplashActivity
 * reads, and HomeActivity opens.
 */
package com.galvovex.moodle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.beans.Code;
import com.galvovex.moodle.beans.ReplySuccess;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.HttpHelper;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class TelCheckActivity extends FragmentActivity implements
        View.OnClickListener {
    private TextView getcode;
    private TextView sure;
    private TextView setcode;
    private EditText tel;
    private EditText code;
    private Gson gson = new Gson();
    /**
     * The "autologin" preferences and their editor, read by SplashActivity for silent login.
     */
    private SharedPreferences myShare;
    private SharedPreferences.Editor editor;
    /**
     * The "moodle" preferences and their editor, holding the server URL and user name.
     */
    private SharedPreferences mySharedPreferences;
    private SharedPreferences.Editor edit;
    private String userName;
    private String password;
    private int position;
    private String phone;
    private HttpUtils http;
    /**
     * The last verification response; its code is what the user's entry is compared against.
     */
    private Code mCode;
    /**
     * Set to true once the entered code matches, and required before the phone change is sent.
     */
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tel_check);
        http = HttpHelper.getInstance(getApplicationContext());
        initView();
        setAllListener();

    }

    public void initView() {
        sure = (TextView) findViewById(R.id.tel_code_sure);
        getcode = (TextView) findViewById(R.id.tel_getcode);
        setcode = (TextView) findViewById(R.id.tel_setcode);
        tel = (EditText) findViewById(R.id.tel_haoma);
        code = (EditText) findViewById(R.id.tel_code);
        mySharedPreferences = this.getSharedPreferences("moodle",
                Activity.MODE_PRIVATE);
        edit = mySharedPreferences.edit();
        myShare = getSharedPreferences("autologin", Activity.MODE_PRIVATE);
        editor = myShare.edit();
        // The caller must pass userName, password and position, because they are saved after a
        // successful phone update.
        Bundle bundle=getIntent().getExtras();
        userName=bundle.getString("userName");
        password=bundle.getString("password");
        position=bundle.getInt("position");
    }

    public void setAllListener() {
        sure.setOnClickListener(this);
        getcode.setOnClickListener(this);
        setcode.setOnClickListener(this);
    }

    /**
     * Posts the phone, token and verification wsfunction to SITE_INFO_URL; codeResult stores the
     * reply in mCode.
     */
    public void getCodeInfo() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("wsfunction",
                WsfunctionUrlHelper.getGET_VERIFICATION_CODE());
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
                codeResult);
    }

    RequestCallBack<String> codeResult = new RequestCallBack<String>() {
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // The button is disabled before sending, so it is re-enabled on both success and
            // failure to allow another request.
            getcode.setClickable(true);
            mCode = gson.fromJson(responseInfo.result, Code.class);
            // A non-null code means a code was issued; otherwise the server's message explains why
            // not.
            if (mCode.getCode() != null) {
                Toast.makeText(TelCheckActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TelCheckActivity.this, mCode.getMessage(), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        public void onFailure(HttpException error, String msg) {
            getcode.setClickable(true);
            Toast.makeText(TelCheckActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Updates the current user's phone2 field to the entered number through the user-update
     * wsfunction.
     */
    public void changePhone() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("users[0][id]", MoodleApplication.userId);
        params.addBodyParameter("users[0][phone2]", phone);
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("wsfunction",
                WsfunctionUrlHelper.getCORE_USER_UPDATE_USERS());
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
                changePhoneResult);
    }

    RequestCallBack<String> changePhoneResult = new RequestCallBack<String>() {
        public void onSuccess(ResponseInfo<String> responseInfo) {
            Log.d("phoneChange", responseInfo.result);
            ReplySuccess message = gson.fromJson(responseInfo.result,
                    ReplySuccess.class);
            // Success is only when the result field is the string "true"; anything else shows the
            // server message.
            if ("true".equals(message.getResult())) {
                Toast.makeText(TelCheckActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                // The default server URL and user name go to the "moodle" store.
                edit.putString("urlmoodle", Constant.DEFAULT_URL);
                edit.putString("userName", userName);
                edit.commit();
                editor.putString("userName", userName);
                editor.putString("password", password);
                editor.putInt("position", position);
                // These keys match what SplashActivity checks, so the next start logs in
                // automatically. Constant.ID must be numeric text or parseInt throws
                // NumberFormatException.
                editor.putString("userId", MoodleApplication.userId).putInt("urlversion", MoodleApplication.version).putInt("moodleid", Integer.parseInt(Constant.ID));
                editor.commit();
                Intent intent = new Intent(TelCheckActivity.this,
                        HomeActivity.class);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(TelCheckActivity.this, message.getMessage(), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        public void onFailure(HttpException error, String msg) {
            Toast.makeText(TelCheckActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tel_code_sure:
                // The phone change is sent only after a code has been verified.
                if (flag) {
                    changePhone();
                } else {
                    Toast.makeText(this, "请先提交正确验证码", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tel_getcode:
                phone = tel.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
                } else if (phone.matches("[1][358]\\d{9}")) {
                    getcode.setClickable(false);
                    getCodeInfo();
                } else {
                    Toast.makeText(this, "手机号格式错误", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tel_setcode:
                String stringcode = code.getText().toString();
                // A code must have been issued before an entry can be checked; exact string
                // equality is required.
                if (mCode != null && mCode.getCode() != null) {
                    if (!TextUtils.isEmpty(stringcode)) {
                        if (stringcode.equals(mCode.getCode())) {
                            flag = true;
                            Toast.makeText(this, "验证成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }
}

/*
 * Shows a fading college logo and then decides whether the user can skip the login screen. When
 * the fade starts, it reads saved credentials from the "autologin" preferences and the server URL
 * from the "moodle" preferences, then passes them into static helpers (WsfunctionUrlHelper,
 * Constant, HtmlActivity and MoodleApplication.userId). When the fade ends, it first checks
 * connectivity. It then either opens LoginActivity or posts the saved credentials to the login
 * endpoint. The token in that response decides between LoginActivity and HomeActivity, and every
 * path ends by finishing the splash screen.
 */
package com.galvovex.moodle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.galvovex.moodle.beans.LoginResult;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.HttpHelper;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.AlertDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class SplashActivity extends Activity {

    private RelativeLayout rCollegeIcon;
    /**
     * Holds the auto-login data (user name, password, user id, URL version, moodle id);
     * mySharedPreferences holds the server URL.
     */
    private SharedPreferences myShare;
    private SharedPreferences mySharedPreferences;
    private SharedPreferences.Editor editor;
    private String userName;
    private String password;
    private String userId;
    private String moodleId;
    private String defaultUrl;
    /**
     * Stays 0 when no URL version was saved, and 0 forces the login screen.
     */
    private int urlVersion;
    private static Gson gson = new Gson();
    private HttpUtils http;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // A shared client from HttpHelper, used by getToken for the login request.
        http = HttpHelper.getInstance(getApplicationContext());

        rCollegeIcon = (RelativeLayout) findViewById(R.id.college_icon);
        myShare = getSharedPreferences("autologin", Activity.MODE_PRIVATE);
        mySharedPreferences = this.getSharedPreferences("moodle", Activity.MODE_PRIVATE);
        editor = myShare.edit();
        // The fade runs from 30% to full opacity over one second, and its listener drives the
        // whole start-up flow.
        AlphaAnimation animation = new AlphaAnimation(0.3f, 1);
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

                // These reads happen at animation start, so every field is filled before
                // onAnimationEnd checks them; a missing key gives "" or 0.
                userName = myShare.getString("userName", "");
                password = myShare.getString("password", "");
                userId = myShare.getString("userId", "");
                urlVersion = myShare.getInt("urlversion", 0);
                // The id is stored as an int, so a missing key becomes the string "0".
                moodleId = String.valueOf(myShare.getInt("moodleid", 0));
                defaultUrl = mySharedPreferences.getString("urlmoodle", "");
                // The version, user id and base URLs are set here, before getToken reads
                // Constant.LOGIN_URL.
                WsfunctionUrlHelper.editVersion(urlVersion);
                MoodleApplication.userId = userId;
                Log.i("aaa", "splash  animation 71 reset");
                Constant.resetUrl(defaultUrl, moodleId);
                HtmlActivity.changeServer(userName, password);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When offline, net() shows a dialog and returns false, so nothing else happens
                // until the user picks a dialog button.
                if (net()) {

                    // If any saved value is missing, the user must log in by hand; userId is
                    // compared with "" because that is the getString default.
                    if (TextUtils.isEmpty(userName)
                            || TextUtils.isEmpty(password) || "".equals(userId)
                            || urlVersion == 0) {
                        Intent intent = new Intent(SplashActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // All values are present, so the saved credentials are used to log in
                        // silently.
                        getToken(userName, password);
                    }
                }
            }
        });
        rCollegeIcon.setAnimation(animation);

    }

    /**
     * Posts the user name, password and service name to the login URL; getTokenResult handles the
     * answer asynchronously.
     */
    private void getToken(String username, String pwd) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", pwd);
        params.addBodyParameter("service", WsfunctionUrlHelper.getSERVICE());
        http.send(HttpRequest.HttpMethod.POST, Constant.LOGIN_URL, params, getTokenResult);

    }

    /**
     * Parses the login response into LoginResult. A null token means the login was refused and
     * leads to LoginActivity; a token sets isQuickLogin and opens HomeActivity. Each branch calls
     * finish() so Back does not return to the splash.
     */
    RequestCallBack<String> getTokenResult = new RequestCallBack<String>() {
        public void onSuccess(ResponseInfo<String> responseInfo) {
            LoginResult data = gson.fromJson(responseInfo.result, LoginResult.class);
            MoodleApplication.token = data.getToken();
            if (MoodleApplication.token == null) {
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                MoodleApplication.isQuickLogin = true;
                Constant.log("splash forward 126");
                Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }

        // Any network or HTTP failure falls back to manual login.
        public void onFailure(HttpException error, String msg) {

            Intent intent = new Intent(SplashActivity.this,
                    LoginActivity.class);
            startActivity(intent);
            finish();
        }

    };

    /**
     * Returns true when a network is connected. Otherwise it shows a non-cancelable dialog and
     * returns false; both dialog buttons finish this activity, one after opening system settings.
     */
    public boolean net() {
        if (!netWorkInfo()) {
            AlertDialog dialog = new AlertDialog(this).builder()
                    .setMsg("没有网络，是否设置网络？").setCancelable(false)
                    .setPositiveButton("设置", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            // API levels above 10 open the general settings screen; level 10 and
                            // below open wireless settings.
                            if (Build.VERSION.SDK_INT > 10) {
                                intent = new Intent(
                                        Settings.ACTION_SETTINGS);
                            } else {
                                intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_WIRELESS_SETTINGS);
                            }
                            startActivity(intent);
                            SplashActivity.this.finish();
                        }
                    }).setNegativeButton("退出", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SplashActivity.this.finish();
                        }
                    });
            dialog.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when an active network exists and reports it is connected.
     */
    public boolean netWorkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo tempNetInfo = cm.getActiveNetworkInfo();
        if (tempNetInfo != null && tempNetInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}

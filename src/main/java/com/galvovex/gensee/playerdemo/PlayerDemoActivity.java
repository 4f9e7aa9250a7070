/*
 * Runs a live-room player screen on the Gensee Player. It fills the join fields from this
 * activity's preferences and starts a join as soon as the widgets are built, then receives the
 * player's callbacks through OnPlayListener. Callbacks that touch views either post to mHandler,
 * which handles them on the main thread, or wrap their work in runOnUiThread. Two flags track the
 * session: bJoinStarted is set when a join is requested and bJoinSuccess when it succeeds; back,
 * the join button and releasePlayer branch on them. A pager holds the document, Q&A and chat pages
 * in that order, and the video fragment sits in its own container.
 */
package com.galvovex.gensee.playerdemo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.gensee.adapt.ChatAdapter;
import com.galvovex.gensee.adapt.ViewPagerAdapter_YH;
import com.galvovex.gensee.fragement.ChatFragment;
import com.galvovex.gensee.fragement.DocFragment;
import com.galvovex.gensee.fragement.QaFragment;
import com.galvovex.gensee.fragement.ViedoFragment;
import com.galvovex.gensee.utils.DensityUtil;
import com.galvovex.gensee.view.CustomViewPager_YH;
import com.galvovex.moodle.R;
import com.gensee.common.ServiceType;
import com.gensee.entity.InitParam;
import com.gensee.entity.UserInfo;
import com.gensee.player.OnPlayListener;
import com.gensee.player.Player;
import com.gensee.utils.GenseeLog;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PlayerDemoActivity extends FragmentActivity implements
		OnPlayListener, View.OnClickListener {

    private static final String TAG = "PlayerDemoActivity";

    private ImageView live2_back_im;
    private TextView live2_course_name, live2_teacher_name;
    private RelativeLayout rl_live2_top;

    private LinearLayout lyTop1, lyTop2;
    /**
     * Full-screen height for the video area: fills the parent in both directions, applied by
     * videoFullScreen.
     */
    private LinearLayout.LayoutParams layoutParams_landscape;
    /**
     * Portrait height for the video area: full width and a fixed height built from
     * DensityUtil.dip2px(this, 300), applied by videoNormalScreen.
     */
    private ViewGroup.LayoutParams layoutParams_portrait;
    private RelativeLayout rltop3;
    private LinearLayout live_joindata_in;

    private String video_name, teacher_name;
    private LinearLayout live_video_ll_yh;

    private SharedPreferences preferences;
    private EditText mEditDomain;
    private EditText mEditNumber;
    private EditText mEditAccount;
    private EditText mEditAccountPwd;
    private EditText mEditNickName;
    private EditText mEditJoinPwd;
    private ImageView bnt_qa_bottom_line, bnt_doc_bottomline, bnt_public_chat_bottom_line;

    private Button mBtnJoin;
    private Spinner mSpinner;

    private LinearLayout mBtnDoc, mBtnQa, mBtnPublicChat;
    private QaFragment mQaFragment;
    private DocFragment mDocFragment;
    private ViedoFragment mViedoFragment;
    private Player mPlayer;
    private Context context;

    /**
     * Starts as training, which matches spinner position 0. The spinner's first selection callback
     * sets the same value, so the two agree before any user choice.
     */
    private ServiceType serviceType = ServiceType.ST_TRAINING;
    /**
     * True only between a successful join and releasePlayer. While it is true, back and the join
     * button ask before leaving instead of joining again.
     */
    private boolean bJoinSuccess = false;
    /**
     * Set as soon as join is requested, before any result arrives, so releasePlayer still leaves
     * and releases the player after a pending or failed join.
     */
    private boolean bJoinStarted = false;
    /**
     * Taken from the chat fragment in processChatFragment. User join, leave and update events from
     * the player are routed into it by mHandler.
     */
    private ChatAdapter mChatAdapter;

    private ProgressBar mProgressBar;
    private RelativeLayout relTip;
    private TextView txtTip;
    private FragmentManager mFragmentManager;
    private ChatFragment mChatFragment;

    /**
     * Kept so onDestroy can stop the same log service that onCreate started.
     */
    private Intent serviceIntent;
    private FragmentTransaction ft;

    private CustomViewPager_YH under_vp;
    /**
     * Page order follows the order of the process calls in initModule: document at index 0, Q&A at
     * 1, chat at 2. The indicator code and the click handlers rely on these indices.
     */
    private List<Fragment> fragmentList;
    private LinearLayout rl_live_bottombar;

    /**
     * Keeps the underline indicators in step when the user swipes the pager rather than tapping a
     * tab. Swipes do not go through check_bottom_line.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // All three lines are hidden first so that exactly one is visible afterwards. For
            // example, selecting position 1 leaves only the Q&A line shown.
            bnt_doc_bottomline.setVisibility(View.GONE);
            bnt_qa_bottom_line.setVisibility(View.GONE);
            bnt_public_chat_bottom_line.setVisibility(View.GONE);

            if (position == 0) {
                bnt_doc_bottomline.setVisibility(View.VISIBLE);
            } else if (position == 1) {
                bnt_qa_bottom_line.setVisibility(View.VISIBLE);
            } else if (position == 2) {
                bnt_public_chat_bottom_line.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created with the activity on the main thread, so every message runs on the UI thread even
     * when the player callback that sent it ran elsewhere. Message codes come from the HANDLER
     * interface.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER.SUCCESSJOIN:
                    // remember the parameters that joined successfully
                    String domain = mEditDomain.getText().toString();
                    String number = mEditNumber.getText().toString();
                    String account = mEditAccount.getText().toString();
                    String accountPwd = mEditAccountPwd.getText().toString();
                    String joinPwd = mEditJoinPwd.getText().toString();
                    String nickName = mEditNickName.getText().toString();
                    // The keys match the ones initWidget reads, so the next launch pre-fills the
                    // fields with the last values that actually joined. Values that failed to join
                    // are never stored.
                    preferences.edit().putString("PARAMS_DOMAIN", domain)
                            .putString("PARAMS_NUMBER", number)
                            .putString("PARAMS_ACCOUNT", account)
                            .putString("PARAMS_PWD", accountPwd)
                            .putString("PARAMS_NICKNAME", nickName)
                            .putString("PARAMS_JOINPWD", joinPwd).commit();
                    // The join button now means leave; bt_Join_Room chooses between the two
                    // actions from bJoinSuccess.
                    mBtnJoin.setText(R.string.exit);
                    mProgressBar.setVisibility(View.GONE);
                    // This is the only place the joined flag becomes true. Back and the join
                    // button branch on it.
                    bJoinSuccess = true;
                    break;
                case HANDLER.USERINCREASE:
                    UserInfo infoIn = (UserInfo) msg.obj;
                    if (mChatAdapter != null) {
                        mChatAdapter.addInfo(infoIn);
                    }
                    break;
                case HANDLER.USERDECREASE:
                    UserInfo infoOut = (UserInfo) msg.obj;
                    if (mChatAdapter != null) {
                        mChatAdapter.leaveInfo(infoOut);
                    }
                    break;
                // An update goes through addInfo, the same call used when a user joins.
                case HANDLER.USERUPDATE:
                    UserInfo info = (UserInfo) msg.obj;
                    if (mChatAdapter != null) {
                        mChatAdapter.addInfo(info);
                    }
                    break;
                case HANDLER.CACHING:
                    showTip(true, "\u6b63\u5728\u7f13\u51b2...");
                    // showTip already makes the tip visible on the UI thread; this direct call
                    // repeats that on the handler's thread.
                    relTip.setVisibility(View.VISIBLE);
                    break;
                case HANDLER.CACHING_END:
                    showTip(false, "");
                    break;
                case HANDLER.RECONNECTING:
                    showTip(true, "\u6b63\u5728\u91cd\u8fde...");
                    break;
                case HANDLER.SUCCESSLEAVE:
                    // Shown after the player reports leave reason 2; confirming it finishes the
                    // activity.
                    dialog();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Connection values are saved only when joined. The restore step puts them back (and joins
        // with them if onCreate has not), so an unjoined activity restores nothing beyond the two
        // flags.
        outState.putBoolean("PARAMS_JOINSUCCESS", bJoinSuccess);

        // Full screen is judged from the requested orientation being sensor-landscape, not from
        // the current configuration.
        boolean videoFullScreen = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        outState.putBoolean("PARAMS_VIDEO_FULLSCREEN", videoFullScreen);

        if (bJoinSuccess) {
            outState.putString("PARAMS_DOMAIN", mEditDomain.getText().toString());
            outState.putString("PARAMS_NUMBER", mEditNumber.getText().toString());
            outState.putString("PARAMS_ACCOUNT", mEditAccount.getText().toString());
            outState.putString("PARAMS_PWD", mEditAccountPwd.getText().toString());
            outState.putString("PARAMS_NICKNAME", mEditNickName.getText().toString());
            outState.putString("PARAMS_JOINPWD", mEditJoinPwd.getText().toString());
            // Only the two known service types are written as text. onRestoreInstanceState maps
            // the text back to the enum.
            if (serviceType == ServiceType.ST_CASTLINE)
                outState.putString("PARAMS_TYPE", "WEBCAST");
            else if (serviceType == ServiceType.ST_TRAINING)
                outState.putString("PARAMS_TYPE", "TRAINING");

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This local variable shadows the field, so restoring does not set the activity's joined
        // flag. The field becomes true again only after a fresh join success arrives through the
        // handler.
        boolean bJoinSuccess = savedInstanceState.getBoolean("PARAMS_JOINSUCCESS");
        boolean bVideoFullScreen = savedInstanceState.getBoolean("PARAMS_VIDEO_FULLSCREEN");

        // Restoring full screen reapplies only the layout and the window flag; it does not change
        // the requested orientation.
        if (bVideoFullScreen) {
            videoFullScreen(ft);
        }

        if (bJoinSuccess) {
            mEditDomain.setText(savedInstanceState.getString("PARAMS_DOMAIN"));
            mEditNumber.setText(savedInstanceState.getString("PARAMS_NUMBER"));
            mEditAccount.setText(savedInstanceState.getString("PARAMS_ACCOUNT"));
            mEditAccountPwd.setText(savedInstanceState.getString("PARAMS_PWD"));
            mEditNickName.setText(savedInstanceState.getString("PARAMS_NICKNAME"));
            mEditJoinPwd.setText(savedInstanceState.getString("PARAMS_JOINPWD"));
            String type = (String) savedInstanceState.get("PARAMS_TYPE");
            // type is read only when the saved joined flag is true, which is also the only case in
            // which onSaveInstanceState wrote it.
            if (type.equals("WEBCAST")) {
                serviceType = ServiceType.ST_CASTLINE;
            } else if (type.equals("TRAINING")) {
                serviceType = ServiceType.ST_TRAINING;
            }
            // join with the restored parameters, unless onCreate has already started a join
            if (!bJoinStarted) {
                this.initInitParam();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown, so playback does not let
        // the screen time out.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The platform requires window features to be requested before setContentView, so this
        // order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_demo_layout);
        // Must be assigned before initWidget, which reads the saved join parameters from it.
        this.preferences = getPreferences(MODE_PRIVATE);
        context = getApplicationContext();
        // Started here and stopped in onDestroy through the kept intent.
        startLogService();

        // Builds the views and pages and, as its last step, starts a join.
        initWidget();
    }

    /**
     * Collects the six fields into an InitParam and hands it to initPlayer. It is reached from the
     * join button path on first show and from onRestoreInstanceState.
     */
    public void initInitParam() {
        String domain = mEditDomain.getText().toString();
        String number = mEditNumber.getText().toString();
        String account = mEditAccount.getText().toString();
        String pwd = mEditAccountPwd.getText().toString();
        String nickName = mEditNickName.getText().toString();
        String joinPwd = mEditJoinPwd.getText().toString();

        // Only domain and number are required. Account, passwords and nickname may be empty and
        // are passed on as they are. On failure it returns before initPlayer, so bJoinStarted
        // stays false.
        if ("".equals(domain) || "".equals(number)) {
            toastMsg("\u57df\u540d\u548c\u7f16\u53f7\u90fd\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }

        InitParam initParam = new InitParam();
        initParam.setDomain(domain);
        initParam.setNumber(number);
        initParam.setLoginAccount(account);
        initParam.setLoginPwd(pwd);
        initParam.setNickName(nickName);
        initParam.setJoinPwd(joinPwd);
        // The type chosen on the spinner, or restored from saved state, decides which service the
        // join targets.
        initParam.setServiceType(serviceType);
        showTip(true, "\u6b63\u5728\u73a9\u547d\u52a0\u5165...");
        initPlayer(initParam);
    }

    /**
     * Order matters here. The edit fields must be filled before bt_Join_Room reads them, and
     * mPlayer, mFragmentManager and fragmentList must exist before initModule hands them to the
     * fragments.
     */
    public void initWidget() {
        lyTop1 = (LinearLayout) this.findViewById(R.id.top1_ly);
        lyTop2 = (LinearLayout) this.findViewById(R.id.top2_ly);
        rltop3 = (RelativeLayout) this.findViewById(R.id.top3_rl);
        rl_live2_top = (RelativeLayout) this.findViewById(R.id.live2_top);
        live_video_ll_yh = (LinearLayout) this.findViewById(R.id.live_video_ll_yh);
        live_joindata_in = (LinearLayout) this.findViewById(R.id.live_joindata_in);

        live_joindata_in.setVisibility(View.GONE);

        rl_live_bottombar = (LinearLayout) this.findViewById(R.id.live2_video_bottombar);
        // Makes the bottom bar's background partly transparent; setAlpha takes 0 to 255, so 100 is
        // a little under half opacity.
        rl_live_bottombar.getBackground().setAlpha(100);

        live2_course_name = (TextView) this.findViewById(R.id.live2_course_name);
        live2_teacher_name = (TextView) this.findViewById(R.id.live2_teacher_name);

        live2_back_im = (ImageView) this.findViewById(R.id.live2_back_im);
        under_vp = (CustomViewPager_YH) this.findViewById(R.id.fragement_update);

        Intent intent = getIntent();
        // Both extras come from the launching intent and are only displayed, by setVideobar. A
        // missing extra yields null.
        video_name = intent.getStringExtra("video_name");
        teacher_name = intent.getStringExtra("teacher_name");
        fragmentList = new ArrayList<Fragment>();

        mSpinner = (Spinner) this.findViewById(R.id.Spinner01);
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.training_type));
        list.add(getString(R.string.webcast_type));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // Positions follow the order the two labels were added to the list: 0 is training
                // and 1 is webcast.
                switch (position) {
                    case 0:
                        serviceType = ServiceType.ST_TRAINING;
                        break;
                    case 1:
                        serviceType = ServiceType.ST_CASTLINE;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Needs video_name and teacher_name, so it runs after they are read from the intent.
        setVideobar();

        relTip = (RelativeLayout) findViewById(R.id.rl_tip);
        txtTip = (TextView) findViewById(R.id.tv_tip);

        mEditDomain = (EditText) this.findViewById(R.id.gs_domin);
        mEditNumber = (EditText) this.findViewById(R.id.gs_numble);
        mEditAccount = (EditText) this.findViewById(R.id.gs_account);
        mEditAccountPwd = (EditText) this.findViewById(R.id.gs_account_psw);
        mEditNickName = (EditText) this.findViewById(R.id.gs_nickroom);
        mEditJoinPwd = (EditText) this.findViewById(R.id.gs_nickname_psw);

        bnt_qa_bottom_line = (ImageView) findViewById(R.id.bnt_qa_bottom_line);
        bnt_doc_bottomline = (ImageView) findViewById(R.id.bnt_doc_bottomline);
        bnt_public_chat_bottom_line = (ImageView) findViewById(R.id.bnt_public_chat_bottom_line);

        mBtnJoin = (Button) this.findViewById(R.id.gs_bnt_room_join);
        mBtnQa = (LinearLayout) this.findViewById(R.id.bnt_qa);
        mBtnDoc = (LinearLayout) this.findViewById(R.id.bnt_doc);
        mBtnPublicChat = (LinearLayout) this.findViewById(R.id.bnt_public_chat);

        mBtnQa.setFocusable(true);
        mBtnQa.setClickable(true);
        mBtnDoc.setFocusable(true);
        mBtnDoc.setClickable(true);
        mBtnPublicChat.setFocusable(true);
        mBtnPublicChat.setClickable(true);

        mProgressBar = (ProgressBar) this.findViewById(R.id.progress);
        // One Player is shared by the activity and all four fragments; each fragment receives it
        // in its constructor in initModule.
        mPlayer = new Player();
        mFragmentManager = this.getSupportFragmentManager();

        layoutParams_portrait = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 300));
        layoutParams_landscape = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        mBtnJoin.setOnClickListener(this);
        mBtnQa.setOnClickListener(this);
        mBtnDoc.setOnClickListener(this);
        mBtnPublicChat.setOnClickListener(this);

        live2_back_im.setOnClickListener(this);

        // defaults used when nothing has been saved yet
        String defDomain = "live.example";
        String defNumber = "ROOM_NUMBER";
        String defNickName = "android";
        String defJoinPwd = "JOIN_PASSWORD";

        // Prefers the values saved by the last successful join and falls back to the defaults
        // above on first use. Account and account password default to empty.
        mEditDomain.setText(preferences.getString("PARAMS_DOMAIN", defDomain));
        mEditNumber.setText(preferences.getString("PARAMS_NUMBER", defNumber));
        mEditAccount.setText(preferences.getString("PARAMS_ACCOUNT", ""));
        mEditAccountPwd.setText(preferences.getString("PARAMS_PWD", ""));
        mEditNickName.setText(preferences.getString("PARAMS_NICKNAME", defNickName));
        mEditJoinPwd.setText(preferences.getString("PARAMS_JOINPWD", defJoinPwd));

        initModule();

        // Selects the document tab before the join starts, so its underline is shown and the pager
        // is on page 0.
        check_bottom_line(R.id.bnt_doc);
        bt_Join_Room();
    }

    private void setTextClickable() {
    }

    /**
     * Fills the top bar from the intent extras; the teacher text gets a fixed prefix.
     */
    private void setVideobar() {
        live2_course_name.setText(video_name);
        live2_teacher_name.setText("\u6559\u5e08\uff1a" + teacher_name);
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Joins the live room with the given parameters.
     *
     * @param initParam
     */

    public void initPlayer(InitParam initParam) {
        // The flag is raised before the call, so releasePlayer runs leave and release even when no
        // join result ever arrives. Join results return asynchronously through onJoin and onErr on
        // this activity.
        bJoinStarted = true;
        mPlayer.join(context, initParam, this);
    }

    /**
     * The three process calls add pages in a fixed order that sets their indices. The video
     * fragment is committed into its own container and is not a pager page.
     */
    private void initModule() {
        processDocFragment(ft);
        processQaFragment(ft);
        processChatFragment(ft);
        processVideoFragment(ft);

        under_vp.setAdapter(new ViewPagerAdapter_YH(mFragmentManager, fragmentList));
        under_vp.setCurrentItem(0);
        // With three pages the limit is 3 - 1 = 2, so every page stays alive while another one is
        // shown.
        under_vp.setOffscreenPageLimit(fragmentList.size() - 1);
        under_vp.setOnPageChangeListener(new MyOnPageChangeListener());
        under_vp.setDisableScroll(false);

    }

    /**
     * Can be called from player callbacks on any thread because the view work is posted to the UI
     * thread. Hiding uses GONE, so the tip takes no layout space.
     */
    private void showTip(final boolean isShow, final String tip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    if (relTip.getVisibility() != View.VISIBLE) {
                        relTip.setVisibility(View.VISIBLE);
                    }
                    txtTip.setText(tip);
                } else {
                    relTip.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * OnPlayListener
     */
    @Override
    public void onJoin(int result) {
        // Only the listed result codes get a message. Any other code leaves msg null, and toastMsg
        // then shows nothing.
        String msg = null;
        switch (result) {
            case Player.JOIN_OK:
                msg = "\u52a0\u5165\u6210\u529f";
                // Saving the parameters and setting the joined flag are left to the handler so
                // they run on the UI thread.
                mHandler.sendEmptyMessage(HANDLER.SUCCESSJOIN);
                break;
            case 8:
                msg = "\u8fde\u63a5\u5931\u8d25";
                break;
            case 7:
                msg = "\u6b63\u5728\u52a0\u5165";
                break;
            case 11:
                msg = "\u76f4\u64ad\u8fd8\u672a\u5f00\u59cb";
                break;
            case 10:
                msg = "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25";
                break;
            case 12:
                msg = "\u4eba\u6570\u5df2\u6ee1";
                break;
        }
        // The joining tip set in initInitParam is cleared for every result, success or failure.
        showTip(false, "");
        toastMsg(msg);
    }

    @Override
    public void onUserJoin(UserInfo info) {
        // User events are forwarded to the handler, which passes them to the chat adapter on the
        // UI thread.
        mHandler.sendMessage(mHandler.obtainMessage(HANDLER.USERINCREASE, info));
    }

    @Override
    public void onUserLeave(UserInfo info) {
        mHandler.sendMessage(mHandler.obtainMessage(HANDLER.USERDECREASE, info));
    }

    @Override
    public void onUserUpdate(UserInfo info) {
        mHandler.sendMessage(mHandler.obtainMessage(HANDLER.USERUPDATE, info));
    }

    @Override
    public void onReconnecting() {
        mHandler.sendEmptyMessage(HANDLER.RECONNECTING);
    }

    @Override
    public void onLeave(int reason) {
        // Only the listed reasons produce a dialog; for any other reason the activity stays open
        // with nothing shown.
        String msg = null;
        switch (reason) {
            case Player.LEAVE_NORMAL:
                msg = "\u60a8\u5df2\u7ecf\u9000\u51fa\u76f4\u64ad\u95f4";
                break;
            case 2:
                msg = "\u60a8\u5df2\u88ab\u8e22\u51fa\u76f4\u64ad\u95f4";
                // This reason also posts SUCCESSLEAVE, whose handler opens the dialog method's own
                // confirm box on top of the error dialog below.
                mHandler.sendEmptyMessage(HANDLER.SUCCESSLEAVE);
                break;
            case 3:
                msg = "\u8fde\u63a5\u8d85\u65f6\uff0c\u60a8\u5df2\u7ecf\u9000\u51fa\u76f4\u64ad\u95f4";
                break;
            case 4:
                msg = "\u76f4\u64ad\u5df2\u7ecf\u505c\u6b62";
                break;
            case 5:
                msg = "\u60a8\u5df2\u9000\u51fa\u76f4\u64ad\u95f4\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u3001\u76f4\u64ad\u95f4\u7b49\u72b6\u6001";
                break;
        }
        if (msg != null)
            showErrorMsg(msg);
    }

    @Override
    public void onCaching(boolean isCaching) {
        GenseeLog.d(TAG, "onCaching isCaching = " + isCaching);
        // The handler shows or hides the caching tip; the toast is posted separately and reports
        // the same state.
        mHandler.sendEmptyMessage((isCaching ? HANDLER.CACHING
                : HANDLER.CACHING_END));
        toastMsg(isCaching ? "\u6b63\u5728\u7f13\u51b2" : "\u7f13\u51b2\u5b8c\u6210");
    }

    @Override
    public void onDocSwitch(int docType, String docName) {
    }

    @Override
    public void onPublish(boolean isPlaying) {
        // Reports the flag only by toast; playback itself is handled inside the player.
        toastMsg(isPlaying ? "\u76f4\u64ad\uff08\u4e0a\u8bfe\uff09\u4e2d" : "\u76f4\u64ad\u6682\u505c\uff08\u4e0b\u8bfe\uff09");
    }

    @Override
    public void onVideoBegin() {
    }

    @Override
    public void onVideoEnd() {
    }

    @Override
    public void onAudioLevel(int level) {
    }

    @Override
    public void onErr(int errCode) {
        // As in onJoin, only the listed codes get a message. The tip is hidden for every code, and
        // unknown codes are otherwise silent.
        String msg = null;
        switch (errCode) {
            case 0:
                msg = "\u7f16\u53f7\u4e0d\u5b58\u5728";
                break;
            case 4:
                msg = "\u53e3\u4ee4\u9519\u8bef";
                break;
            case 5:
                msg = "\u7ad9\u70b9\u767b\u5f55\u5e10\u53f7\u6216\u767b\u5f55\u5bc6\u7801\u9519\u8bef";
                break;
            case -107:
                msg = "initparam\u53c2\u6570\u4e0d\u5168";
                break;
            case -106:
                msg = "service  \u9519\u8bef\uff0c\u8bf7\u786e\u8ba4\u662fwebcast\u8fd8\u662ftraining";
                break;
            case -103:
                msg = "\u7ad9\u70b9\u4e0d\u53ef\u7528\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u6216\u76f8\u5173\u4eba\u5458";
                break;
            case -101:
                msg = "\u8bf7\u6c42\u8d85\u65f6\uff0c\u7a0d\u540e\u91cd\u8bd5";
                break;
            case -104:
                msg = "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u6b63\u5e38\u540e\u518d\u8bd5";
                break;
            case -100:
                msg = "\u57df\u540ddomain\u4e0d\u6b63\u786e";
                break;
            case -108:
                msg = "\u7b2c\u4e09\u65b9\u8ba4\u8bc1\u5931\u8d25";
                break;
        }
        showTip(false, "");
        if (msg != null) {
            toastMsg(msg);
        }
    }

    /**
     * OnClickListener
     */
    @Override
    public void onClick(View view) {
        // The Q&A case does not move the pager itself; check_bottom_line moves it to page 1, as it
        // also does for the other two tabs.
        switch (view.getId()) {
            case R.id.live2_back_im:
                dialogLeave();
                break;
            case R.id.gs_bnt_room_join:
                bt_Join_Room();
                break;
            case R.id.bnt_doc:
                under_vp.setCurrentItem(0);
                check_bottom_line(R.id.bnt_doc);
                break;
            case R.id.bnt_qa:
                check_bottom_line(R.id.bnt_qa);
                break;
            case R.id.bnt_public_chat:
                under_vp.setCurrentItem(2);
                check_bottom_line(R.id.bnt_public_chat);
                break;
        }
    }

    /**
     * Shows one underline and makes the other two INVISIBLE so they keep their space, then moves
     * the pager to the matching page. An id that matches no case changes nothing.
     */
    private void check_bottom_line(int bnt) {
        switch (bnt) {
            case R.id.bnt_doc:
                bnt_qa_bottom_line.setVisibility(View.INVISIBLE);
                bnt_doc_bottomline.setVisibility(View.VISIBLE);
                bnt_public_chat_bottom_line.setVisibility(View.INVISIBLE);
                under_vp.setCurrentItem(0);
                break;
            case R.id.bnt_qa:
                bnt_qa_bottom_line.setVisibility(View.VISIBLE);
                bnt_doc_bottomline.setVisibility(View.INVISIBLE);
                bnt_public_chat_bottom_line.setVisibility(View.INVISIBLE);
                under_vp.setCurrentItem(1);
                break;
            case R.id.bnt_public_chat:
                bnt_qa_bottom_line.setVisibility(View.INVISIBLE);
                bnt_doc_bottomline.setVisibility(View.INVISIBLE);
                bnt_public_chat_bottom_line.setVisibility(View.VISIBLE);
                under_vp.setCurrentItem(2);
                break;
        }
    }

    /**
     * The join button and the first show both come here. Before a join succeeds it starts one;
     * after success it asks to leave.
     */
    private void bt_Join_Room() {
        if (!bJoinSuccess) {
            // The progress bar is hidden by the success message in the handler; no failure path
            // shown here hides it.
            mProgressBar.setVisibility(View.VISIBLE);
            initInitParam();
        } else {
            dialogLeave();
        }
    }

    /**
     * Puts the video fragment into its container.
     *
     * @param ft
     */
    private void processVideoFragment(FragmentTransaction ft) {
        if (mViedoFragment == null) {
            mViedoFragment = new ViedoFragment(mPlayer);
        }
        // Uses its own transaction and commits it at once, replacing whatever is in the video
        // container.
        mFragmentManager.beginTransaction()
                .replace(R.id.live_video_ll_yh, mViedoFragment).commit();
    }

    /**
     * Adds the Q&amp;A page.
     *
     * @param ft
     */
    private void processQaFragment(FragmentTransaction ft) {
        if (mQaFragment == null) {
            mQaFragment = new QaFragment(mPlayer);
        }
        // The Q&A fragment is added to the list second, so it becomes pager page 1.
        fragmentList.add(mQaFragment);
    }

    /**
     * Adds the document page.
     *
     * @param ft
     */
    private void processDocFragment(FragmentTransaction ft) {
        if (mDocFragment == null) {
            mDocFragment = new DocFragment(mPlayer);
        }
        // The document fragment is added to the list first, so it becomes pager page 0.
        fragmentList.add(mDocFragment);
    }

    /**
     * Adds the public chat page.
     *
     * @param ft
     */
    private void processChatFragment(FragmentTransaction ft) {
        if (mChatFragment == null) {
            mChatFragment = new ChatFragment(mPlayer);
        }
        // The adapter is captured right after the fragment is built, so user events have a target
        // before the join result can arrive.
        mChatAdapter = mChatFragment.getChatAdapter();
        fragmentList.add(mChatFragment);
    }

    /**
     * Hides the three pager fragments on the caller's transaction, leaving the video fragment
     * alone; the caller must commit.
     */
    public void hideFragment(FragmentTransaction ft) {
        if (mChatFragment != null) {
            ft.hide(mChatFragment);
        }
        if (mQaFragment != null) {
            ft.hide(mQaFragment);
        }
        if (mDocFragment != null) {
            ft.hide(mDocFragment);
        }
    }

    /**
     * Brings the home screen to the front without finishing this activity or releasing the player.
     */
    public void exit() {
        // go to the home screen
        Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
        mHomeIntent.addCategory(Intent.CATEGORY_HOME);
        mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(mHomeIntent);
    }

    /**
     * Ends the whole process at once. Lifecycle callbacks such as onDestroy do not run, so the
     * player is not left or released first.
     */
    private void onFinishAll() {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        System.exit(0);
    }

    /**
     * Shown when the user was kicked out.
     */
    protected void dialog() {
        // One button that finishes the activity. Touching outside the dialog does not close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("\u4f60\u5df2\u7ecf\u88ab\u8e22\u51fa");
        builder.setTitle("\u63d0\u793a");
        builder.setPositiveButton("\u786e\u8ba4", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Asks before leaving.
     */
    public void dialogLeave() {
        // Confirming finishes the activity, and onDestroy then leaves the room and releases the
        // player. Cancel only closes the dialog and keeps the session.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("\u786e\u5b9a\u79bb\u5f00");
        builder.setTitle("\u63d0\u793a");
        builder.setPositiveButton("\u786e\u8ba4", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("\u53d6\u6d88",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Once joined, back asks for confirmation; otherwise the default behaviour finishes the
        // activity.
        if (bJoinSuccess) {
            dialogLeave();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before super.onDestroy: the log service stops, the chat list is emptied,
        // then the player leaves and is released.
        stopLogService();
        if (mChatAdapter != null) {
            mChatAdapter.clear();
        }
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Leaves the room and releases the player.
     */
    private void releasePlayer() {
        // leave and release run once the player was told to join (pending, failed or joined),
        // leave first. Resetting the flags makes a second call a no-op.
        if (mPlayer != null && bJoinStarted) {
            mPlayer.leave();
            mPlayer.release(this);
            bJoinStarted = false;
            bJoinSuccess = false;
        }
    }

    /**
     * Posts to the UI thread because onLeave may be called from the player's side. Confirming the
     * dialog finishes the activity.
     */
    private void showErrorMsg(final String sMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayerDemoActivity.this);
                builder.setTitle("\u63d0\u793a");
                builder.setMessage(sMsg);
                builder.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
    }

    private void toastMsg(final String msg) {
        // Null is dropped here, which is how callbacks with an unmatched code end up showing no
        // toast.
        if (msg != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Removes the video fragment and the three pager fragments in one transaction. Null fragments
     * are skipped.
     */
    private void release() {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (mViedoFragment != null) {
            ft.remove(mViedoFragment);
        }
        if (mDocFragment != null) {
            ft.remove(mDocFragment);
        }
        if (mQaFragment != null) {
            ft.remove(mQaFragment);
        }
        if (mChatFragment != null) {
            ft.remove(mChatFragment);
        }
        ft.commit();
    }

    /**
     * Starts the logcat service.
     */
    private void startLogService() {
        serviceIntent = new Intent(this, LogCatService.class);
        startService(serviceIntent);
    }

    /**
     * Stops the logcat service.
     */
    private void stopLogService() {
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
    }

    /**
     * The platform calls this only for changes the activity is declared to handle itself; other
     * changes recreate the activity, and the save and restore pair runs instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoFullScreen(ft);
        } else {
            videoNormalScreen(ft);
        }
    }

    @SuppressLint("NewApi")
    private void videoFullScreen(FragmentTransaction transaction) {
        lyTop1.setVisibility(View.VISIBLE);
        lyTop1.setLayoutParams(layoutParams_landscape);
        lyTop2.setVisibility(View.GONE);
        rltop3.setVisibility(View.GONE);
        rl_live2_top.setVisibility(View.GONE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Reverses videoFullScreen: the video area gets its fixed portrait height back, the hidden
     * sections return, the status bar flag is cleared and the pager can scroll again.
     */
    private void videoNormalScreen(FragmentTransaction transaction) {
        under_vp.setVisibility(View.VISIBLE);
        under_vp.setDisableScroll(false);
        lyTop1.setVisibility(View.VISIBLE);
        lyTop1.setLayoutParams(layoutParams_portrait);
        lyTop2.setVisibility(View.VISIBLE);
        rltop3.setVisibility(View.VISIBLE);
        rl_live2_top.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Message codes for mHandler. Each value needs a matching case in handleMessage; a code
     * without one is ignored.
     */
    interface HANDLER {
        int USERINCREASE = 1;
        int USERDECREASE = 2;
        int USERUPDATE = 3;
        int SUCCESSJOIN = 4;
        int SUCCESSLEAVE = 5;
        int CACHING = 6;
        int CACHING_END = 7;
        int RECONNECTING = 8;
    }
}

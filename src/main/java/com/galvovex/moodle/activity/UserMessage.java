/*
 * Shows one user's profile, chosen by the "id" and "type" extras of the starting intent. Type 1
 * fills the screen from the signed-in user's row in the local User table. Type 2 loads the avatar
 * from the site's user icon URL and the details from the local StudentInfo table, falling back to
 * a user-by-id web service call whose first result is shown and cached. The reply button, hidden
 * when the viewed id equals the signed-in id, opens SendMessageActivity with the id and name from
 * whichever source was loaded; any other type loads nothing.
 */
package com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.SendMessageActivity;
import com.galvovex.moodle.entities.StudentInfo;
import com.galvovex.moodle.entities.User;
import com.galvovex.moodle.utils.BitmapHelp;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/*
 * description 查看用户详情
 */

public class UserMessage extends Activity implements View.OnClickListener{

	private ImageView menu_user_img;
	private TextView reply;
	private LinearLayout table,minute;
	private TextView username;
	private TextView study_address;
	private TextView user_depart;
	private TextView email;
	private TextView institution;
	private TextView mobilePhone;
	private DisplayImageOptions options;
	private BitmapUtils bitmapUtils ;
	/**
	 * Defaults to 0 when the intent carries no "id" extra; getDetailInfo sends this field rather
	 * than a parameter.
	 */
	private int id;//要查看的用户id
	private BitmapDisplayConfig config;
	private User user;//从数据库返回的数据
	/**
	 * 1 means the User table, 2 means StudentInfo with network fallback; onClick uses the same
	 * value to pick which object supplies the reply extras.
	 */
	private int type = 0;
	private LinearLayout ll_nation,ll_identent,ll_address,ll_education;
	private  View d_nation,d_identent,d_address,d_education;
	private StudentInfo student;
	private String headUrl = Constant.DEFAULT_URL+"userfile.php/5/user/icon/";//默认地址 进行拼接
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_message_new);
		init();
		Intent intent = getIntent();
		id = intent.getIntExtra("id", 0);
		type=intent.getIntExtra("type",0);
		switch (type) {
		case 1:
			getData(id);
			break;
		case 2:
			getDataFromDB(id);
			break;
		default:
			break;
		}
		
		findViewById(R.id.user_message_retuen).setOnClickListener(this);
		reply.setOnClickListener(this);
		Log.i("i", MoodleApplication.userId);
		// For example userId "5" and id 5 compare equal as strings, so the reply button is hidden
		// on one's own profile.
		if(MoodleApplication.userId != null && MoodleApplication.userId.equals(String.valueOf(id)))//查看自己消息隐藏回复按钮
			reply.setVisibility(View.GONE);
		else
			reply.setVisibility(View.VISIBLE);
	}
	private void init() {
		menu_user_img = (ImageView) findViewById(R.id.menu_user_img);
		reply = (TextView) findViewById(R.id.user_reply);
		table = (LinearLayout) findViewById(R.id.name);
		minute = (LinearLayout) findViewById(R.id.minute_infation);
		username =(TextView) findViewById(R.id.username);
		study_address = (TextView) findViewById(R.id.study_address);
		user_depart = (TextView) findViewById(R.id.user_depart);
		email = (TextView) findViewById(R.id.email);
		institution = (TextView) findViewById(R.id.institution);
		mobilePhone = (TextView) findViewById(R.id.mobilePhone);
		
		bitmapUtils = BitmapHelp.getBitmapUtils(this);
		// The avatar config decodes at most screen size in RGB_565 and shows the head portrait
		// both while loading and on failure.
		config =new BitmapDisplayConfig();
		config.setBitmapConfig(Bitmap.Config.RGB_565);
		config.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(this));
		config.setLoadingDrawable(getResources().getDrawable(R.drawable.icon_head_portrait));
		config.setLoadFailedDrawable(getResources().getDrawable(R.drawable.icon_head_portrait));
		
		ll_nation = (LinearLayout) findViewById(R.id.ll_nation);
		ll_identent = (LinearLayout) findViewById(R.id.ll_identent);
		ll_address = (LinearLayout) findViewById(R.id.ll_address);
		ll_education = (LinearLayout) findViewById(R.id.ll_education);
		
		d_nation=findViewById(R.id.d_nation);
		d_identent=findViewById(R.id.d_identent);
		d_address=findViewById(R.id.d_address);
		d_education=findViewById(R.id.d_education);
		
		initImageLoaderOption();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_message_retuen:
			finish();
			break;
		case R.id.user_reply:
			Intent intent = new Intent(this, SendMessageActivity.class);
			switch (type) {
			// Reply does nothing until the matching object has loaded; for type 2 that may be only
			// after the network response.
			case 1:
				if (user != null ){
					intent.putExtra("userid", user.userId);
					intent.putExtra("username", user.fullname);
					intent.putExtra("fullname", user.username);
					startActivity(intent);
				}
				break;
			case 2:
				if (student != null ){
					intent.putExtra("userid", student.getStudentid());
					intent.putExtra("username",student.getFullname());
					startActivity(intent);
				}
				break;
			}
			
			
			break;
		default:
			break;
		}
	}
	private void getData(int id) {
		try {
			// Matches the row on MoodleApplication.userId; no row or a thrown query leaves the
			// fields at their layout values.
			user = MoodleApplication.db.findFirst(Selector.from(User.class).where("user_id", "=", MoodleApplication.userId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 设置用户信息
		if (user != null) {
			username.setText(user.fullname);
			ImageLoader.getInstance().displayImage(user.getSmallImageUrl(),
					menu_user_img, options);
			mobilePhone.setText(user.phone);
			email.setText(user.email); 
			institution.setText(user.institution);
			user_depart.setText(user.department);
			study_address.setText(Constant.MOODLE_NAME);
		}
	}
	private void initImageLoaderOption() {
		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		options = new DisplayImageOptions.Builder().
		bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(R.drawable.person).
		showImageOnFail(R.drawable.person).build();
	}
	
	private void getDataFromDB(int id){
		// The progress dialog is dismissed either here on a cache hit or in detailInfoResult once
		// the request ends.
		MyAlertMessage.showProgressBar("正在获取学生信息。。。", this);
		// For id 42 the icon URL ends in "userfile.php/42/user/icon/"; the image loads while the
		// lookup below runs.
		bitmapUtils.display(menu_user_img, Constant.DEFAULT_URL+"userfile.php/"+id+"/user/icon/", config);
		try {
			// A cached row with a null name, department, email or phone makes trim throw; the
			// catch then fetches from the server, whose response overwrites the fields.
			StudentInfo studentInfo = MoodleApplication.db.findFirst(Selector.from(StudentInfo.class).where("studentid", "=", id));
			if (studentInfo !=null) {
				student= studentInfo;
				username.setText(student.getFullname().trim()+"");
				study_address.setText(Constant.MOODLE_NAME);
				user_depart.setText(student.getDepartment().trim());
				email.setText(student.getEmail().trim());
				mobilePhone.setText(student.getPhone2().trim());
				institution.setText(student.getInstitution());
				MyAlertMessage.dismissProgress();
			}else {
				getDetailInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
			getDetailInfo();
		}
	}
	
    /**
     * Posts to the same site endpoint as the other screens; the answer arrives in
     * detailInfoResult.
     */
    private void getDetailInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		// Only one user is requested, under the array parameter userids[0].
		params.addBodyParameter("userids[0]", id+"");
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");	
		
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,detailInfoResult);
	}
    
    RequestCallBack<String> detailInfoResult = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(UserMessage.this,"获取学生信息失败", Toast.LENGTH_SHORT).show();
			MyAlertMessage.dismissProgress();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String result = responseInfo.result;
			// An empty body or a Moodle error object containing "errorcode" is treated as failure,
			// with the same toast as a network error.
			if (!TextUtils.isEmpty(result) && !result.contains("errorcode")) {
				TypeToken<List<StudentInfo>> typeToken = new TypeToken<List<StudentInfo>>() {
				};
				Gson gson = new Gson();
				List<StudentInfo> list = gson.fromJson(result,
						typeToken.getType());

				if (list != null && list.size() > 0) {
					student=list.get(0);
					username.setText(student.getFullname().trim()+"");
					study_address.setText(Constant.MOODLE_NAME);
					user_depart.setText(student.getDepartment().trim());
					email.setText(student.getEmail().trim());
					mobilePhone.setText(student.getPhone2().trim());
					institution.setText(student.getInstitution());
					try {
						StudentInfo studentInfo = MoodleApplication.db.findFirst(Selector
								.from(StudentInfo.class).where("studentid",
										"=", id));
						if (studentInfo == null) {
							StudentInfo studentInfo1 = list.get(0);
							// The studentid is set to the requested id so the next getDataFromDB
							// lookup by studentid finds this row; it is saved only if none exists
							// yet, so an existing cached copy is not updated here.
							studentInfo1.setStudentid(id);
							MoodleApplication.db.save(studentInfo1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					MyAlertMessage.dismissProgress();
				} else {
					// An empty list clears the progress without a message, leaving the fields as
					// they were.
					MyAlertMessage.dismissProgress();
				}
			} else {
				Toast.makeText(UserMessage.this,"获取学生信息失败", Toast.LENGTH_SHORT).show();
				MyAlertMessage.dismissProgress();
			}
		}
	};
}

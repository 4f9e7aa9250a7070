/*
 * Shows a list of cohort members built from the Moodle web service and cached locally. On a first
 * visit it posts a request carrying the signed-in user's id, saves any member not yet in the local
 * User table, shows the members, and writes their ids as a comma-separated string under "str_id"
 * in the "id" preferences. Later visits read that string and load the same users from the database
 * without contacting the server. The return icon closes the screen.
 */
package com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.adapter.UserClassAdapter;
import com.galvovex.moodle.beans.AllNumbers;
import com.galvovex.moodle.entities.MerNumber;
import com.galvovex.moodle.entities.User;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: 我的班级活动</p>
 */
public class UserClass extends Activity implements View.OnClickListener {
	
	private static Gson gson=new Gson();
	private RelativeLayout user_class_return_icon;
	
	private UserClassAdapter mAdapter;
	private ListView lv;
	private List list=new ArrayList();
	private DisplayImageOptions options;
	private ImageView infoUserImage;
    SharedPreferences sp;
    List<User> users;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.user_class);
		 // The preference file holds "str_id", the member id list written at the end of onSuccess;
		 // an empty or missing value is what sends onCreate to the server.
		 sp=getSharedPreferences("id", MODE_WORLD_READABLE);
		 user_class_return_icon=(RelativeLayout) findViewById(R.id.user_class_return_icon);
		 lv=(ListView) findViewById(R.id.user_class_listview);
		 
		 user_class_return_icon.setOnClickListener(this);
		String strs_id=sp.getString("str_id", "");
	        //对比是否获取过
		 if("".equals(strs_id)){
			 //从服务器读取
			 getUserClassList();
		 }else{
			 //直接从数据库读取
			 String[] userIds =strs_id.split(",");
				try {
					users = MoodleApplication.db.findAll(Selector.from(User.class).where("user_id", "in", userIds));
				
				if(users!=null && users.size()>=1){
					// The adapter also serves as the list's item click listener.
					UserClassAdapter adapter=new UserClassAdapter(UserClass.this,users);
					lv.setAdapter(adapter);
					 lv.setOnItemClickListener(adapter);
					 adapter.notifyDataSetChanged();
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
		 }
		 initImageLoaderOption();
	}
	private void initImageLoaderOption(){
		// Images decoded as RGB_565 use two bytes per pixel instead of four, and are kept in both
		// memory and disk caches.
		options=new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * The request is asynchronous; the response arrives in allclassResult, which fills the list
	 * and the preference.
	 */
	private void getUserClassList(){
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("userids[0]", MoodleApplication.userId);
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_COHORT_GET_COHORT_MEMBERS());
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				allclassResult);
	}
	RequestCallBack<String> allclassResult = new RequestCallBack<String>() {
	

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// The response is a JSON array of AllNumbers, and each one carries its own MerNumber
			// array of members. An expired token or other error comes back as an object instead.
			if (TextUtils.isEmpty(responseInfo.result) || responseInfo.result.contains("errorcode")) {
				return;
			}
			AllNumbers[] allnumbers=gson.fromJson(responseInfo.result, AllNumbers[].class);
		
			StringBuffer ids = new StringBuffer();
			// 判断每个班级成员是否已存在于数据库
			
			for(AllNumbers cohort:allnumbers){
				List<MerNumber> members=cohort.getList();
				for(MerNumber mem:members){
					try{
					
					List<User> list=MoodleApplication.db.findAll(Selector.from(User.class).where("user_id", "=", mem.getId()));
					// Every member id is appended whether or not it was already stored, so the
					// saved list covers the whole response; a member in two cohorts is appended
					// twice, which the in query still matches once.
					ids.append(mem.getId()+",");
					if(list==null||list.size()<1){
						// 插入数据(实体类中主键自行判断是否自增加)
						User user=new User();
						user.userId=mem.getId();
						user.username=mem.getName();
						user.fullname=mem.getName();
						user.imageUrl=mem.getProfileimageurl();
						user.smallImageUrl=mem.getProfileimageurlsmall();
						user.lastaccess=mem.getLastaccess();
						MoodleApplication.db.save(user);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				}
			try {
				// This runs once per outer entry and shows the members listed so far.
				List<User> user_list = MoodleApplication.db.findAll(Selector.from(User.class).where("user_id", "in", ids.toString().split(",")));
				UserClassAdapter adapter=new UserClassAdapter(UserClass.this,user_list);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(adapter);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			}
			// Strips the trailing comma so "12,15," is stored as "12,15"; when no member was found
			// the buffer is empty and an empty string is stored, which makes the next visit fetch
			// again.
			if(ids.length() >= 2){
				 ids.delete(ids.length() - 1, ids.length());
			}
			 ed=sp.edit();
			 ed.putString("str_id", ids.toString());
			 ed.commit();
		}
		private SharedPreferences.Editor ed;
		
		@Override
		public void onFailure(HttpException error, String msg) {
			// A failed request only logs; the list stays empty and nothing is saved.
			Log.d("aaa", msg);		
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.user_class_return_icon:finish();
			default:
					break;
		}	
	}
}

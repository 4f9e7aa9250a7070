package com.galvovex.moodle.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.beans.MessageNumber;
import com.galvovex.moodle.eventbus.DbSavedEvent;
import com.galvovex.moodle.utils.Constant;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.greenrobot.event.EventBus;

public class MessageFragment extends Fragment implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {

	private RadioGroup rg_type_choice;
	private RadioButton rb_news;
	private RadioButton rb_notification;
	private FragmentManager manager;
	private FragmentTransaction transaction;
	private ImageView set;
	private int openType;
	private Gson gson=new Gson();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.message_fragment, null);

		EventBus.getDefault().register(this);
		manager=getFragmentManager();
		transaction=manager.beginTransaction();
		rg_type_choice=(RadioGroup)view.findViewById(R.id.rg_type_choice);
		transaction.replace(R.id.message_layout, new MessageListFragment()).commit();
		
		rb_news=(RadioButton)view.findViewById(R.id.rb_news);
		rb_notification=(RadioButton)view.findViewById(R.id.rb_notification);
		set=(ImageView)view.findViewById(R.id.message_set);

		setAllListener();
		
		return view;
	}
	public void getMessageNumberInfo() {
		HttpUtils http=new HttpUtils();
		RequestParams params=new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("read", "0");
		params.addBodyParameter("messages[0][founder_type]", "0");
		params.addBodyParameter("messages[1][founder_type]", "1");
		params.addBodyParameter("messages[2][founder_type]", "2");
		params.addBodyParameter("messages[3][founder_type]", "3");
		params.addBodyParameter("wsfunction", "local_founder_core_sel_instant_messages");
		http.send(HttpRequest.HttpMethod.POST, Constant.MESSAGE_NUMBER_INFO, params, messageNumberInfoResult);
		
	}
	RequestCallBack<String> messageNumberInfoResult=new RequestCallBack<String>() {

		private MessageNumber number;

		@Override
		public void onSuccess(
				ResponseInfo<String> responseInfo) {
			try {
				Log.d("message",responseInfo.result);
				number=gson.fromJson(responseInfo.result, MessageNumber.class);
				String message=number.getMessage();
				String teaching=number.getTeaching();
				String homework=number.getHomeworkremind();
				String calss=number.getCalss();
				//赋全局
				MoodleApplication.msgcount=Integer.parseInt(message);
				MoodleApplication.teacount=Integer.parseInt(teaching);
				MoodleApplication.homecount=Integer.parseInt(homework);
				MoodleApplication.classcount=Integer.parseInt(calss);
				boolean msg = Integer.valueOf(message)>0;
				boolean notification=Integer.valueOf(teaching)>0||Integer.valueOf(calss)>0||Integer.valueOf(homework)>0;
				EventBus.getDefault().post(new DbSavedEvent(new boolean[]{msg,notification},"reddot"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(openType==0){
				rb_news.setChecked(true);
			}else{
				rb_notification.setChecked(true);
				openType=0;
			}
		}
		@Override
		public void onFailure(HttpException error,
				String msg) {
			try {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		getMessageNumberInfo();
	}
	public void setOpenType(int openType) {
		this.openType=openType;
	}
	public void setAllListener() {
		rg_type_choice.setOnCheckedChangeListener(this);
		set.setOnClickListener(this);
		
	}

	private boolean flag = true;

	@Override
	public void onClick(View v) {
		transaction=manager.beginTransaction();
		if (flag) {
				set.setImageResource(R.drawable.sz_black);
				transaction.replace(R.id.message_layout, new MessageSetFragment());
				flag = false;
		} else {
				set.setImageResource(R.drawable.sz_write);
				transaction.replace(R.id.message_layout, new MessageListFragment());
				flag = true;
		}
		transaction.commit();	//两次点击set图片监听设置和回退

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		transaction=manager.beginTransaction();
		switch (checkedId) {
		case R.id.rb_news:
			transaction.replace(R.id.message_layout, new MessageListFragment());
			transaction.commit();
			break;
		case R.id.rb_notification:
			transaction.replace(R.id.message_layout, new NotificationListFragment());

			transaction.commit();
			break;
			default:
		}
		
	}
	public void onEventMainThread(DbSavedEvent event){
		if("reddot".equals(event.tag)){
			// 重新设置界面
			boolean[] obj=(boolean[])event.obj;
			if (!obj[0]) {
				rb_news.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			} else {
				//红点在左侧
				rb_news.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.new_message, 0, 0, 0);
			}
			if(!obj[1]){
				rb_notification.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}else{
				//红点在右侧
				rb_notification.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, R.drawable.new_message, 0);
			}
			
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

}

/*
 * Lists the current user's class-affairs notifications, the messages with founder type 3. onStart
 * registers for EventBus, sets up the pull-to-refresh list and fills mData from the database,
 * fetching from the server when it is empty. A server response first removes the deleted messages
 * from the database and mData, then prepends new messages to mData and saves them on a pool
 * thread; afterwards mData is rebuilt from the database on the main thread. Every path posts a
 * DbSavedEvent tagged with this class name; onEventMainThread uses it to refresh the adapter and
 * stop the indicator. onStop unregisters.
 */
package com.galvovex.moodle.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.adapter.FBaseAdapter;
import com.galvovex.moodle.beans.DelMessageList;
import com.galvovex.moodle.beans.DelMessageResult;
import com.galvovex.moodle.beans.MessageList;
import com.galvovex.moodle.entities.MessageResult;
import com.galvovex.moodle.eventbus.DbSavedEvent;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.ThreadManager;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.XCustomListView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationClassActionFragment extends Fragment {

	public static final String TAG = "NotificationClassActionFragment";
	 private XCustomListView xl_list;
	 private ClassActionAdapter adapter;
	 private Gson gson = new Gson();
	 /**
	  * Number of rows loaded from the database; it is passed back in on pull-to-refresh.
	  */
	 private int mLimitfrom;
	 /**
	  * Shared by the adapter, the response callback and getDataFromDb; the adapter reads it
	  * directly, so any change needs notifyDataSetChanged.
	  */
	 private LinkedList<MessageResult> mData = new LinkedList<MessageResult>();
	 /**
	  * Page size sent as limitnum, so each request asks for at most 30 messages.
	  */
	 private int mRequestNum = 30;
	 /**
	  * Gates pull-to-refresh: when false, the gesture only stops the indicator.
	  */
	 private boolean isRefresh = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notification_item_one_fragment,null);
		xl_list = (XCustomListView) view.findViewById(R.id.xl_list);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.i("NotificationItemOneFragment","onStart");
		// Events whose tag differs from this class name are ignored in onEventMainThread.
		// Unregistering happens in onStop, so each start registers again.
		EventBus.getDefault().register(this);
		// Registration comes first, so the DbSavedEvent that initData posts reaches
		// onEventMainThread.
		adapter = new ClassActionAdapter();
		xl_list.setAdapter(adapter);
		xl_list.setPullRefreshEnable(true);
		// Load-more is off, and onLoadMore is empty.
		xl_list.setPullLoadEnable(false);
		xl_list.setXListViewListener(new XCustomListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				if(isRefresh){
					getNoReadDataFromSer(mLimitfrom);
					Log.i("xl", "班级事务xl被stop");
				}else {
					xl_list.stop();
				}
			}
			@Override
			public void onLoadMore() {
				
			}
		});
		
		initData();
	}
	
	private void initData() {
		// 查询数据库的信息
		getDataFromDb();		
		// Posting even when no server call is made makes the adapter refresh with the database
		// rows.
		EventBus.getDefault().post(new DbSavedEvent(mData,"NotificationClassActionFragment"));
	}
	
	public void getDataFromDb() {
		List<MessageResult> mDBData = null;
		try {
			// Matches the current user and founder type 3; the true argument asks for descending
			// timecreated, newest first.
			mDBData = MoodleApplication.db.findAll(Selector.from(MessageResult.class)
					.where("useridto", "=", MoodleApplication.userId)
					.and("foundertype", "=", 3)
					.orderBy("timecreated",true));
			
			// mData is replaced only when the query returns rows; an empty result leaves it as it
			// was.
			if (mDBData != null && mDBData.size() > 0) {
				mData.clear();
				for (MessageResult m : mDBData) {
					mData.add(m);
				}
			}
			// Example: 12 stored rows set mLimitfrom to 12; zero rows reset it to 0 and trigger a
			// server fetch.
			if (mData.size() == 0) {
				mLimitfrom = 0;
				getNoReadDataFromSer(0);
			} else {
				mLimitfrom = mData.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 通知接口
	public void getNoReadDataFromSer(int limitfrom) {
		Log.i("xl", "班级事务xl被调用");
		// The request asks for the first mRequestNum unread messages of founder type 3, newest
		// first, for this user.
		mLimitfrom = limitfrom;
		HttpUtils http = new HttpUtils();
		// 90 s socket read timeout and 5 s connect timeout.
		http.configSoTimeout(90000);
		http.configTimeout(5000);
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("type", "both");
		params.addBodyParameter("useridto", MoodleApplication.userId);
		params.addBodyParameter("useridfrom", "0");
		params.addBodyParameter("read", "0");
		params.addBodyParameter("newestfirst", "1");
		params.addBodyParameter("limitfrom",String.valueOf(0));
		params.addBodyParameter("limitnum", String.valueOf(mRequestNum));
		params.addBodyParameter("wsfunction",WsfunctionUrlHelper.getCORE_MESSAGE_GET_MESSAGES());
		params.addBodyParameter("founder_type", "3");
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,messageInfoResult);
	}
	
	// 获取未读通知
	RequestCallBack<String> messageInfoResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("bbb", responseInfo.result);
			Log.i("xl", "班级事务xl成功返回");
			
			try {
				// The same body is parsed twice, once as a deletion list and once as a message
				// list. Each deleted entry is matched on both useridfrom and timecreated.
				DelMessageList delMessageList = gson.fromJson(
						responseInfo.result, DelMessageList.class);
				for (final DelMessageResult delMessageResult : delMessageList
						.getDelMessagesResult()) {
					// 删除数据库中消息
					MoodleApplication.db.delete(MessageResult.class, WhereBuilder
							.b("useridfrom", "=", delMessageResult.getUseridfrom())
							.and("timecreated", "=",
									delMessageResult.getTimecreated()));
					// 移除data中内容
					Iterator<MessageResult> it2 = mData.iterator();
					while (it2.hasNext()) {
						MessageResult mr = it2.next();
						if (mr.getTimecreated() == delMessageResult
								.getTimecreated()
								&& mr.getUseridfrom() == delMessageResult
										.getUseridfrom()) {
							it2.remove();
						}
					}
				}
				final MessageList messageList = gson.fromJson(
						responseInfo.result, MessageList.class);

				if (messageList != null && messageList.getMessages() != null
						&& messageList.getMessages().size() > 0) {
					// 从后往前依次插入到列表头部，保持返回的顺序
					for (int i = messageList.getMessages().size() - 1; i >= 0; i--) {
						MessageResult m = messageList.getMessages().get(i);
						// Example: a response of [A, B, C] adds C, then B, then A at the front,
						// leaving A, B, C ahead of the older rows.
						mData.addFirst(m);
					}
					// Database writes run on a pool thread. saveDataToDB then has getDataFromDb
					// rebuild mData on the main thread, where the list reads it.
					ThreadManager.getShortPool().execute(new Runnable() {
						@Override
						public void run() {
							List<MessageResult> messages = messageList.getMessages();
							saveDataToDB(messages);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if (xl_list!=null) {
					xl_list.stop();
				}
				EventBus.getDefault().post(new DbSavedEvent(mData,"NotificationClassActionFragment"));
			}			
		}
		
		// Looks up each message by its server id. A new message is saved as unread; an existing
		// one takes the local _id so saveOrUpdate updates that row instead of inserting a
		// duplicate. Founder type 3 is forced so getDataFromDb's query finds them.
		private void saveDataToDB(List<MessageResult> messageResultList) {
			for (MessageResult m : messageResultList) {
				try {
					MessageResult mr = MoodleApplication.db.findFirst(Selector
							.from(MessageResult.class).
							where("id", "=", m.getId()));
					if (mr == null) {
						m.setRead(0);
						m.setFounderType(3);
						MoodleApplication.db.save(m);
					} else {
						m.set_id(mr.get_id());
						m.setFounderType(3);
						MoodleApplication.db.saveOrUpdate(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
			// post queues the rebuild on the main thread, the thread on which the adapter reads
			// mData.
			xl_list.post(new Runnable() {
				public void run() {
					getDataFromDb();
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			try {
				// getActivity() is null once the fragment is detached, and Toast.makeText then
				// throws; the catch absorbs it.
				Toast.makeText(getActivity(), msg,
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				
			}
			EventBus.getDefault().post(new DbSavedEvent(mData,"NotificationClassActionFragment"));
		}
	};
	
	public void onEventMainThread(DbSavedEvent event) {
		// Only events carrying this class's tag are handled.
		if ("NotificationClassActionFragment".equals(event.tag)) {
			Log.i("xl", "班级事务xl被stop");
			adapter.notifyDataSetChanged();
			xl_list.stop();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (xl_list!=null) {
			xl_list.stop();
		}
		EventBus.getDefault().unregister(this);
	}
	
	class ClassActionAdapter extends FBaseAdapter<MessageResult>{

		@Override
		public int getCount() {
			return mData.size()>0?mData.size():0;
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView==null) {
				// ViewHolder caching means findViewById runs only when a row is first inflated.
				convertView = View.inflate(getActivity(), R.layout.notification_item, null);
				holder=new ViewHolder();
				holder.iv_type_img = (ImageView) convertView.findViewById(R.id.iv_type_img);
				holder.tv_type_name = (TextView) convertView.findViewById(R.id.tv_type_name);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_from_teacher = (TextView) convertView.findViewById(R.id.tv_from_teacher);
				holder.tv_date=(TextView) convertView.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			MessageResult messageResult = mData.get(position);
			
			if (messageResult != null) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm");
				// timecreated is in seconds; multiplying by 1000 gives Date its milliseconds, so
				// 60 becomes 60000.
				Date date = new Date(messageResult.getTimecreated() * 1000l);
				
				holder.iv_type_img.setBackgroundResource(R.drawable.ic_class);
				
				//课程名称
				holder.tv_type_name.setText(messageResult.getSubject());
				holder.tv_content.setText(messageResult.getSmallmessage());
				//#*匹配
				String regex = "\\#\\*"; 
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(messageResult.getSmallmessage());
				while (m.find()){
					String[] str = messageResult.getSmallmessage().split(regex);
						holder.tv_type_name.setText(str[0]);
						holder.tv_content.setText(str.length > 1 ? str[1] : "");
				}
				
				holder.tv_from_teacher.setText(messageResult.getUserfromfullname());
				holder.tv_date.setText(sdf.format(date));
			}
			return convertView;
		}		
	}
	
	/**
	 * Holds one row's views, stored as the row's tag for reuse.
	 */
	private class ViewHolder {
		private TextView tv_type_name;
		private ImageView iv_type_img;
		private TextView tv_content;
		private TextView tv_from_teacher;
		private TextView tv_date;
	}
}

/*
 * Shows the signed-in user's message conversations as one row per conversation partner, built from
 * local MessageResult rows in the database and refreshed from the server. onStart attaches the
 * adapter and fills list from the database through getDbData and getToData. It then starts the
 * network chain: getMessageNumberInfo fetches unread counts, and its callback posts red-dot flags
 * on EventBus and calls getMessageInfo. The callback of getMessageInfo merges the downloaded
 * messages into the database and rebuilds list. The loaders, the adapter and the click handler all
 * share list, so each row position maps straight to a list index.
 */
package com.galvovex.moodle.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.SendMessageActivity;
import com.galvovex.moodle.adapter.viewholder.ViewHolder;
import com.galvovex.moodle.beans.MessageList;
import com.galvovex.moodle.beans.MessageNumber;
import com.galvovex.moodle.entities.MessageResult;
import com.galvovex.moodle.eventbus.DbSavedEvent;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.XCustomListView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * @Description:   消息列表
 */
public class MessageListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private XCustomListView mListView;
	private RadioButton rb_news;
	private View v;
	private Gson gson = new Gson();
	private MessageNumber msg;
	/**
	 * Rows shown by the adapter, one per conversation partner; loaders change it and then notify
	 * the adapter.
	 */
	private List<MessageResult> list = new ArrayList<MessageResult>();
	/**
	 * Sender ids from the latest inbox load; getToData uses them so a partner who has an inbox row
	 * gets no second row.
	 */
	private List<Integer> intList = new ArrayList<Integer>();
	private MessageResultAdapter adapter;
	/**
	 * Per-recipient scratch flag in getToData, reset for each recipient.
	 */
	private boolean isContain = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pulltorefresh, null);
		mListView = (XCustomListView) view.findViewById(R.id.pulltorefresh);
		return view;
	}

	/**
	 * Runs on every start, so returning to this screen rebuilds the adapter, reloads from the
	 * database and fetches from the server again. The database is read first, so stored
	 * conversations show before the network replies.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		adapter = new MessageResultAdapter();
		mListView.setAdapter(adapter);
		getDbData();
		getMessageNumberInfo();
		setAllListener();
	}

	/**
	 * Replaces list with every message addressed to the current user. The query sorts them newest
	 * first, then they pass through a TreeSet, so the final order and any dropped duplicates
	 * follow MessageResult's own comparison. If the query returns nothing or throws, list keeps
	 * its old contents, but the adapter is still notified.
	 */
	public void process() {
		try {
			List<MessageResult> dbfind = MoodleApplication.db.findAll(Selector.from(MessageResult.class).where("useridto",
					"=", MoodleApplication.userId).orderBy("timecreated",true));
			if (dbfind != null && dbfind.size() > 0) {
				TreeSet<MessageResult> set = new TreeSet<MessageResult>();
				set.addAll(dbfind);
				list.clear();
				for (MessageResult mmr : set) {
					list.add(mmr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds list from scratch. It first adds one row per user who sent foundertype 0 messages
	 * to the current user, ordered by each sender's newest message time, descending; getToData
	 * then appends partners the user only sent to. intList is cleared only when there are inbox
	 * senders, so with an empty inbox it keeps the ids from the previous load.
	 */
	public void getDbData() {
		try {
			//收件箱处理
			List<DbModel> models =MoodleApplication.db.findDbModelAll(Selector.from(MessageResult.class).where("useridto","=", MoodleApplication.userId)
					.and("foundertype", "=",0).groupBy("useridfrom").select("useridfrom").orderBy("max(timecreated)",true));
			list.clear();
			if (models != null && models.size() > 0) {
				intList.clear();
				for(int i=0;i<models.size();i++){
					int id = models.get(i).getInt("useridfrom");
					intList.add(id);
					// The row for this sender is their newest foundertype 0 message; this query
					// filters on sender and foundertype only.
					MessageResult mResult = MoodleApplication.db.findFirst(Selector.from(MessageResult.class).
							where("useridfrom","=",id).and("foundertype","=",0).orderBy("timecreated", true));
					if(mResult!=null){
						list.add(mResult);
					}
				}
			}
			// Must run after intList is filled, because getToData uses it to skip partners already
			// listed.
			getToData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one row per recipient of the current user's foundertype 0 messages who has no inbox
	 * row yet, in order of newest sent message, so these rows come after the inbox rows. Example:
	 * inbox senders 5 and 7 with recipients 7 and 9 give rows 5, 7, 9. A non-numeric userId makes
	 * parseInt throw; the outer catch absorbs it and ends the loop with only the rows added so
	 * far.
	 */
	private void getToData() {
		try {
			//发件箱处理
			List<DbModel> models = MoodleApplication.db.findDbModelAll(Selector.from(MessageResult.class).where("useridfrom","=",MoodleApplication.userId).
					and("foundertype","=",0).groupBy("useridto").select("useridto").orderBy("max(timecreated)", true));
			if(models!=null&&models.size()>0){
				for(int i=0;i<models.size();i++){
					isContain = false;
					int useridto = models.get(i).getInt("useridto");
					// Messages the user sent to themselves are dropped. Removing one shifts the
					// next element into index i, so i-- keeps that element from being skipped.
					if(MoodleApplication.userId!=null&&useridto == Integer.parseInt(MoodleApplication.userId)){
						models.remove(i);
						i--;
					}else{
						if(intList!=null&&intList.size()>0){
							for(int j=0;j<intList.size();j++){
								if(intList.get(j).intValue() == useridto)
									isContain = true;
							}
							if(!isContain){
								MessageResult mResult = MoodleApplication.db.findFirst(Selector.from(MessageResult.class).
										where("useridto","=",useridto).and("foundertype","=",0).orderBy("timecreated", true));
								if(mResult!=null){
									list.add(mResult);
								}
							}
						}else{
							MessageResult mResult = MoodleApplication.db.findFirst(Selector.from(MessageResult.class).
									where("useridto","=",useridto).and("foundertype","=",0).orderBy("timecreated", true));
							if(mResult!=null){
								list.add(mResult);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	public void setAllListener() {
		mListView.setOnItemClickListener(this);
		// A pull-to-refresh fetches only the messages, not the unread counts; load-more is
		// disabled in onStart, so onLoadMore does nothing.
		mListView.setXListViewListener(new XCustomListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				Toast.makeText(getActivity(), "正在刷新数据", Toast.LENGTH_SHORT).show();
				getMessageInfo();
			}

			@Override
			public void onLoadMore() {}
		});
	}


	/**
	 * Merges downloaded messages into the database, keyed by server id. New messages are stored
	 * unread. Existing ones take the local _id, so saveOrUpdate overwrites that row, and keep
	 * their local read flag, so reads marked in onItemClick survive the server copy. A body that
	 * fails to parse leaves messageList null and nothing is saved, but the list is still reloaded
	 * and the refresh indicator stopped.
	 */
	RequestCallBack<String> messageInfoResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("message", responseInfo.result);
			//进行数据库处理
			MessageList messageList = null;
			try {
				messageList = gson.fromJson(responseInfo.result,
						MessageList.class);
			} catch (Exception e) {
			}
			if (messageList != null && messageList.getMessages() != null
					&& messageList.getMessages().size() > 0) {
				for (MessageResult m : messageList.getMessages()) {
					try {
						MessageResult mr = MoodleApplication.db
								.findFirst(Selector.from(MessageResult.class)
										.where("id", "=", m.getId()));
						if (mr == null) {
							m.setRead(0);
							MoodleApplication.db.save(m);
						} else {
							m.set_id(mr.get_id());
							m.setRead(mr.getRead());
							MoodleApplication.db.saveOrUpdate(m);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			getDbData();
			mListView.stop();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// getActivity() may return null once the fragment is detached, so the toast is
			// guarded; stop() must still run to end the refresh indicator.
			try {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}

			mListView.stop();
		}
	};


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 is the list header
		if (position > 0) {
			Intent intent = new Intent(getActivity(), SendMessageActivity.class);
			Bundle bundle = new Bundle();
			MessageResult  mrt = list.get(position - 1);
			try{
				// Marks every unread message from this row's sender to the current user as read
				// before the chat opens. For a sent-only row the sender is the current user, so
				// this matches only self-addressed messages.
				String sql = "update message set read = 1  where read = 0 and useridto = "+ MoodleApplication.userId
						+" and useridfrom = "+mrt.getUseridfrom();
				MoodleApplication.db.execNonQuery(sql);
			}catch(Exception e){
				e.printStackTrace();
			}
			// The chat partner is whichever side is not the current user: the sender when the row
			// was received, otherwise the recipient.
			if (mrt != null
					&& MoodleApplication.userId != null
					&& MoodleApplication.userId.equals(String.valueOf(mrt
							.getUseridto()))) {
				bundle.putInt("userid", mrt.getUseridfrom());
				bundle.putString("username", mrt.getUserfromfullname());
			} else {
				bundle.putInt("userid", mrt.getUseridto());
				bundle.putString("username", mrt.getUsertofullname());
			}
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Requests up to 1000 unread messages of both types addressed to the current user, newest
	 * first, from offset 0; messageInfoResult handles the reply.
	 */
	public void getMessageInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("type", "both");
		params.addBodyParameter("read", "0");
		params.addBodyParameter("useridto", MoodleApplication.userId);
		params.addBodyParameter("useridfrom", "0");
		params.addBodyParameter("newestfirst", "1");
		params.addBodyParameter("limitfrom", "0");
		params.addBodyParameter("limitnum", "1000");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_MESSAGE_GET_MESSAGES());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				messageInfoResult);
	}

	/**
	 * Turns the four unread counts into application-wide counters and two red-dot flags. The first
	 * flag is set when message is above zero; the second when any of teaching, class or homework
	 * is. Example: 3, 0, 0, 2 posts {true, true}. A null reply or non-numeric count throws before
	 * getMessageInfo, so the message download is skipped for that start.
	 */
	RequestCallBack<String> messageNumberInfoResult = new RequestCallBack<String>() {

		private MessageNumber number;

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			try {
				Log.d("message", responseInfo.result);
				number = gson.fromJson(responseInfo.result,
						MessageNumber.class);
				String message = number.getMessage();
				String teaching = number.getTeaching();
				String homework = number.getHomeworkremind();
				String calss = number.getCalss();
				MoodleApplication.msgcount = Integer.parseInt(message);
				MoodleApplication.teacount = Integer.parseInt(teaching);
				MoodleApplication.homecount = Integer.parseInt(homework);
				MoodleApplication.classcount = Integer.parseInt(calss);

				boolean center = Integer.valueOf(message)> 0;
				boolean helper = (Integer.valueOf(teaching)> 0)||(Integer.valueOf(calss) > 0)||(Integer.valueOf(homework) > 0);

				EventBus.getDefault().post(new DbSavedEvent(new boolean[]{  center, helper }, "reddot"));
				// Starting the download here makes it follow the count request on each start.
				getMessageInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			try {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
			}
		}
	};


	/**
	 * Requests unread counts for founder types 0 to 3 through a custom web-service function;
	 * messageNumberInfoResult handles the reply.
	 */
	public void getMessageNumberInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("read", "0");
		params.addBodyParameter("messages[0][founder_type]", "0");
		params.addBodyParameter("messages[1][founder_type]", "1");
		params.addBodyParameter("messages[2][founder_type]", "2");
		params.addBodyParameter("messages[3][founder_type]", "3");
		params.addBodyParameter("wsfunction",
				"local_founder_core_sel_instant_messages");
		http.send(HttpRequest.HttpMethod.POST, Constant.MESSAGE_NUMBER_INFO, params,
				messageNumberInfoResult);
	}


	/**
	 * Binds list directly, so each loader must call notifyDataSetChanged after changing it; item
	 * ids are just positions.
	 */
	class MessageResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.message_item, null);
			}
			TextView subject = (TextView) ViewHolder.get(convertView,
					R.id.messageName);
			TextView content = (TextView) ViewHolder.get(convertView,
					R.id.message_content);
			TextView time = (TextView) ViewHolder.get(convertView,
					R.id.messageTime);
			ImageView newMsg = (ImageView) ViewHolder.get(convertView,
					R.id.new_message);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			MessageResult mrl = list.get(position);
			// timecreated is in seconds and Date needs milliseconds. The 1000L makes the product a
			// long, so large values don't overflow int; for example, 1500 becomes 1,500,000 ms.
			Date date = new Date(mrl.getTimecreated() * 1000L);
			time.setText(sdf.format(date));
			subject.setText(mrl.getSubject());
			content.setText(mrl.getSmallmessage());
			// Only read == 1 hides the new-message marker; 0, which is set for newly saved
			// messages, or any other value shows it.
			if (mrl.getRead() == 1) {
				newMsg.setVisibility(View.GONE);
			} else {
				newMsg.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
}

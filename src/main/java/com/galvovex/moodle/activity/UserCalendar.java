/*
 * A monthly event list. month holds the first instant of the shown month: onCreate normalizes it,
 * the previous and next buttons shift it, and every change goes through showMonth. showMonth
 * relabels the header, empties events and posts a calendar-events request that covers exactly that
 * month. The callback appends parsed events only if month has not moved since the request.
 * EventAdapter reads the shared events list directly, so clearing or filling it and then calling
 * notifyDataSetChanged is all the screen needs.
 */
package com.galvovex.moodle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.entities.CalendarResult;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 个人日历：按月显示日历事件，上月/下月切换
 */
public class UserCalendar extends Activity implements View.OnClickListener {
	private TextView tvCurrentMonth;
	private ListView lv;
	/** 当前显示月份的第一天0点 */
	private Calendar month = Calendar.getInstance();
	private List<CalendarResult> events = new ArrayList<CalendarResult>();
	private EventAdapter adapter = new EventAdapter();
	/**
	 * One formatter shared by all rows, working in the device's default time zone, the same zone
	 * Calendar.getInstance uses.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_calendar);
		findViewById(R.id.user_calendar_return).setOnClickListener(this);
		findViewById(R.id.btnPreMonth).setOnClickListener(this);
		findViewById(R.id.btnNextMonth).setOnClickListener(this);
		tvCurrentMonth = (TextView) findViewById(R.id.tvCurrentMonth);
		lv = (ListView) findViewById(R.id.calendar_id);
		lv.setAdapter(adapter);
		// Zeroing the day and time of day makes month a month boundary. The request range and the
		// stale-response check in showMonth both rely on that.
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.set(Calendar.HOUR_OF_DAY, 0);
		month.set(Calendar.MINUTE, 0);
		month.set(Calendar.SECOND, 0);
		month.set(Calendar.MILLISECOND, 0);
		showMonth();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_calendar_return:
			finish();
			break;
		case R.id.btnPreMonth:
			// Calendar.add carries into the year, so going back one month from January gives
			// December of the year before.
			month.add(Calendar.MONTH, -1);
			showMonth();
			break;
		case R.id.btnNextMonth:
			month.add(Calendar.MONTH, 1);
			showMonth();
			break;
		}
	}

	/** 显示当前月份并向服务器请求该月的事件 */
	private void showMonth() {
		// Calendar.MONTH counts from zero, hence the +1 for display.
		tvCurrentMonth.setText(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
		// The list is cleared and redrawn before the request, so the old month's events never sit
		// under the new header while the request is pending.
		events.clear();
		adapter.notifyDataSetChanged();
		// Converted to seconds for the server. Being final, it also marks which month this request
		// belongs to when the reply arrives.
		final long start = month.getTimeInMillis() / 1000;
		Calendar next = (Calendar) month.clone();
		next.add(Calendar.MONTH, 1);
		RequestParams params = new RequestParams();
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_CALENDAR_GET_CALENDAR_EVENTS());
		params.addBodyParameter("options[userevents]", "1");
		params.addBodyParameter("options[siteevents]", "1");
		params.addBodyParameter("options[timestart]", String.valueOf(start));
		// Ends one second before the next month begins, so the range is inclusive at both ends: a
		// month starting at second S followed by one starting at N requests S to N-1.
		params.addBodyParameter("options[timeend]", String.valueOf(next.getTimeInMillis() / 1000 - 1));
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		new HttpUtils().send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// 已切换到其他月份时丢弃
						if (start != month.getTimeInMillis() / 1000) {
							return;
						}
						try {
							com.galvovex.moodle.beans.Calendar calendar = new Gson().fromJson(
									responseInfo.result, com.galvovex.moodle.beans.Calendar.class);
							if (calendar != null && calendar.getEvents() != null) {
								// Appends rather than replaces, relying on showMonth having
								// cleared the list. A reply without an events array leaves the
								// list empty.
								events.addAll(calendar.getEvents());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs even when parsing threw, so the list still redraws, showing
						// whatever it holds at that point.
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(UserCalendar.this, msg, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * An inner class so it can read the activity's events list and formatter directly. Row ids are
	 * just positions.
	 */
	class EventAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(UserCalendar.this).inflate(R.layout.calendar_item, null);
			}
			CalendarResult event = events.get(position);
			// timestart is in seconds, and multiplying by 1000L gives long milliseconds for Date.
			// The end shown is start plus duration, so a duration of 3600 ends one hour after the
			// start.
			long start = event.getTimestart() * 1000L;
			((TextView) convertView.findViewById(R.id.calendar_starttime))
					.setText(format.format(new Date(start)) + "  " + event.getName());
			((TextView) convertView.findViewById(R.id.calendar_endtime))
					.setText("至 " + format.format(new Date(start + event.getTimeduration() * 1000L)));
			return convertView;
		}
	}
}

/*
 * Shows the current user's class as a pull-to-refresh list of students, each with an avatar, a
 * name and a relative update time. onCreate injects the annotated views, binds the adapter to the
 * shared mStudentList, and calls getQueryData. getQueryData fills the list from the local
 * database, and it falls back to a network fetch when the table is empty or the query throws.
 * getStudentList fetches the class as JSON, saves or updates it in the database, and then reloads
 * the list from the database, so the screen shows the stored rows rather than the raw reply.
 * Tapping a student opens UserMessage with that student's id.
 */
package com.galvovex.moodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvovex.moodle.activity.UserMessage;
import com.galvovex.moodle.beans.StudentBean;
import com.galvovex.moodle.utils.BitmapHelp;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.HttpHelper;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.galvovex.moodle.view.CircleImageView;
import com.galvovex.moodle.view.XCustomListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 班级详细信息
 */
@ContentView(R.layout.activity_class_detail)
public class ClassDetailActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	@ViewInject(R.id.listView_class_detail)
	private XCustomListView classDetailListView;
	@ViewInject(R.id.imageView_back)
	private RelativeLayout backView;
	@ViewInject(R.id.textView_class_name)
	private TextView className;
	private Gson gson = new Gson();
	private HttpUtils http;
	private int userId;
	/**
	 * The adapter holds this same list, and both loaders clear and refill it in place before
	 * notifying.
	 */
	private List<StudentBean> mStudentList = new ArrayList<>();
	private ClassDetailAdapter adapter;
    /**
     * These are approximate units for getTimeFormatText: a month counts as 31 days and a year as
     * 12 such months, which is 372 days.
     */
    private static final long minute = 60 * 1000;// 1分钟
    private static final long hour = 60 * minute;// 1小时
    private static final long day = 24 * hour;// 1天
    private static final long month = 31 * day;// 月
    private static final long year = 12 * month;// 年

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initView();
		setListener();
		// Must run after initView, which creates http and the adapter that this loading path uses.
		getQueryData();
	}

	private void initView() {
		http = HttpHelper.getInstance(this);
		adapter = new ClassDetailAdapter(this, mStudentList);
		classDetailListView.setAdapter(adapter);
	}

	private void setListener() {
		// Only pull-to-refresh is wired; load-more is disabled and its callback does nothing.
		classDetailListView.setPullRefreshEnable(true);
		classDetailListView.setPullLoadEnable(false);
		backView.setOnClickListener(this);
		classDetailListView.setOnItemClickListener(this);
		classDetailListView.setXListViewListener(new XCustomListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// A refresh goes straight to the network and skips the database read.
				getStudentList();
			}

			@Override
			public void onLoadMore() {
			}
		});
	}

	/**
	 * 获取数据库的信息
	 */
	private void getQueryData() {
		// The progress dialog is dismissed either below on a cache hit or by the network callbacks
		// on the fallback path.
		MyAlertMessage.showProgressBar("正在获取学生信息。。。", this);
		try {
			List<StudentBean> stuList = MoodleApplication.db.findAll(Selector.from(StudentBean.class));
			// stuList.toString runs before the null check, so a null result throws into the catch,
			// which also falls back to the network.
			Log.i("text", "stuList=" + stuList.toString());
			if (stuList != null && stuList.size() > 0) {
				mStudentList.clear();
				mStudentList.addAll(stuList);
				adapter.notifyDataSetChanged();
				MyAlertMessage.dismissProgress();
			} else {
				getStudentList();
			}
		} catch (Exception e) {
			e.printStackTrace();
			getStudentList();
		}
	}

	/**
	 * 获取我的学生数据
	 */
	private void getStudentList() {
		// The request path combines MoodleApplication.userId and Constant.ID, and the reply is
		// parsed as a JSON array of students.
		http.send(HttpRequest.HttpMethod.GET, "http://school.example/course/class/" + MoodleApplication.userId + "/" + Constant.ID, getStudentListResult);
	}

	RequestCallBack<String> getStudentListResult = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> arg0) {
			String result = arg0.result;
			Log.i("text", "arg0.result=" + arg0.result);
			try {
				TypeToken<List<StudentBean>> typeToken = new TypeToken<List<StudentBean>>() {
				};
				// If parsing throws, the outer catch skips the update and the list keeps its
				// previous rows.
				List<StudentBean> list = gson.fromJson(result, typeToken.getType());
				List<StudentBean> dbList = null;
				try {
					// The reply is saved before the rows are read back, so it merges with the
					// stored rows; a database error leaves dbList null and the list unchanged.
					MoodleApplication.db.saveOrUpdateAll(list);
					dbList = MoodleApplication.db.findAll(Selector.from(StudentBean.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (dbList != null && dbList.size() > 0) {
					mStudentList.clear();
					mStudentList.addAll(dbList);
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks stop the refresh header and dismiss the dialog, so neither stays on
			// screen after either outcome.
			classDetailListView.stop();
			MyAlertMessage.dismissProgress();
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			classDetailListView.stop();
			MyAlertMessage.dismissProgress();
			Log.i("text", "访问网络失败");
		}
	};

	@Override
	public void onClick(View v) {
		if (v == backView) {
			finish();
		}
	}

	class ClassDetailAdapter extends BaseAdapter {

		private Context context;
		private List<StudentBean> list = new ArrayList<StudentBean>();
		private BitmapUtils bitmapUtils;
		private BitmapDisplayConfig config;
		private ViewHolder myHolder;

		/**
		 * Keeps the caller's list object, so notifyDataSetChanged reflects the activity's in-place
		 * updates.
		 */
		public ClassDetailAdapter(Context context, List<StudentBean> list) {
			super();
			this.context = context;
			this.list = list;
			if (bitmapUtils == null) {
				bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
			}
			// Avatars are decoded as RGB_565 and capped at the screen size, with the default
			// portrait shown while loading and on failure.
			config = new BitmapDisplayConfig();
			config.setBitmapConfig(Bitmap.Config.RGB_565);
			config.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(ClassDetailActivity.this));
			config.setLoadingDrawable(getResources().getDrawable(R.drawable.icon_head_portrait));
			config.setLoadFailedDrawable(getResources().getDrawable(R.drawable.icon_head_portrait));
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// myHolder is a field, but it is reset for every row and used only within this call.
			myHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_classdetail, null);
				myHolder = new ViewHolder();
				myHolder.headPortrait = (CircleImageView) convertView.findViewById(R.id.imageView_head_portrait);
				myHolder.studentName = (TextView) convertView.findViewById(R.id.textView_student_name);
				myHolder.textView_time = (TextView) convertView.findViewById(R.id.textView_time);
				convertView.setTag(myHolder);
			} else {
				myHolder = (ViewHolder) convertView.getTag();
			}
			// The avatar URL is built from DEFAULT_URL and the student id.
			bitmapUtils.display(myHolder.headPortrait, Constant.DEFAULT_URL + "userfile.php/" + list.get(position).getStudentid() + "/user/icon/", config);
			myHolder.studentName.setText(list.get(position).getName());
			try {
				// The time must be in yyyy-MM-dd HH:mm:ss form; an unparsable or null value is
				// caught, and a recycled row then keeps its previous time text.
				String str = list.get(position).getUpdated_at();//接口返回的时间
                Format f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			Date date = (Date)f.parseObject(str);
				myHolder.textView_time.setText(getTimeFormatText(date));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			private CircleImageView headPortrait;// 班级学生头像
			private TextView studentName;// 班级学生姓名
			private TextView textView_time;// 时间
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Intent intent = new Intent(ClassDetailActivity.this, UserMessage.class);
		// Subtracts one from the clicked position before indexing mStudentList, so list position 1
		// maps to the first student.
		intent.putExtra("id", mStudentList.get(position - 1).getStudentid());
		intent.putExtra("type", 2);
		startActivity(intent);
	}
    
    /**
     * 返回文字描述的日期
     */
    public static String getTimeFormatText(Date date) {
        if (date == null) {
            return null;
        }
        // diff is the number of milliseconds since date, and each threshold is strict. For
        // example, 90 minutes gives 5,400,000, which exceeds hour (3,600,000), and 5,400,000 /
        // 3,600,000 = 1, giving 1 with the hours suffix. A future date, or any diff up to one
        // minute, reaches the final text.
        long diff = new Date().getTime() - date.getTime();
        long r = 0;
        // Integer division truncates, so 400 days gives 1 year, because 400 / 372 = 1.
        if (diff > year) {
            r = (diff / year);
            return r + "年前";
        }
        if (diff > month) {
            r = (diff / month);
            return r + "个月前";
        }
        if (diff > day) {
            r = (diff / day);
            return r + "天前";
        }
        if (diff > hour) {
            r = (diff / hour);
            return r + "个小时前";
        }
        if (diff > minute) {
            r = (diff / minute);
            return r + "分钟前";
        }
        return "刚刚";
    }
}

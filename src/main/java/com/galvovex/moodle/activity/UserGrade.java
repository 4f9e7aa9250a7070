/*
 * Shows the signed-in user's overview grades per course, read from the local AllGrade table. When
 * that table has no rows for the user, or when the list is pulled to refresh, it posts a
 * grade-report request to the Moodle web service. The callback inserts or updates one row per
 * course for the user and then redisplays that user's rows from the database, so both the startup
 * path and the refresh path display from the table rather than from the response itself.
 */
package com.galvovex.moodle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.adapter.MyGradeAdapter;
import com.galvovex.moodle.entities.AllGrade;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.XCustomListView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

/*
 * description 我的成绩页面
 */
public class UserGrade extends Activity implements View.OnClickListener {
	private static Gson gson = new Gson();
	private XCustomListView lv;
	private List<AllGrade> allgrade_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_grade);
		findViewById(R.id.user_grade_return).setOnClickListener(this);

		lv = (XCustomListView) findViewById(R.id.grade_listview);
		lv.setPullRefreshEnable(true);
		// Loading more is off; only pull-to-refresh is enabled, and onLoadMore does nothing.
		lv.setPullLoadEnable(false);
		lv.setXListViewListener(new XCustomListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				dbRefresh();
				Toast.makeText(UserGrade.this, "正在刷新数据", Toast.LENGTH_SHORT)
						.show();
				// The request runs in the background, so the refresh header is stopped right away
				// rather than when the grades arrive.
				lv.stop();
			}

			@Override
			public void onLoadMore() {
			}

		});

		try {
			List<AllGrade> finallist = MoodleApplication.db.findAll(Selector
					.from(AllGrade.class).where("user_Id", "=",
							MoodleApplication.userId));
			if (finallist != null && finallist.size() >= 1) {
				MyGradeAdapter adapter = new MyGradeAdapter(UserGrade.this,
						finallist);
				lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				// Rows cached from an earlier fetch suppress the network call; only a
				// pull-to-refresh updates them.
				getAllgradeList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void dbRefresh() {
		getAllgradeList();
	}

	// 刷新成绩的接口
	private void getAllgradeList() {
		HttpUtils http = new HttpUtils();

		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getGRADEREPORT_OVERVIEW_VIEW_GRADE_REPORT());
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("userid", MoodleApplication.userId);
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				allgradeResult);

	}

	RequestCallBack<String> allgradeResult = new RequestCallBack<String>() {
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
		}

		private AllGrade[] datas;

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			try {
				// An error object instead of an array makes fromJson throw, and the catch leaves
				// the shown list unchanged.
				datas = gson
						.fromJson(responseInfo.result, AllGrade[].class);
		for(AllGrade grade:datas){
					 // An existing row is matched by courseid and the signed-in user. A match is
					 // overwritten with the current course name and grade.
					 AllGrade stored = MoodleApplication.db.findFirst(Selector.from(AllGrade.class).where("courseid", "=", grade.getCourseId()).and("user_Id", "=", MoodleApplication.userId));
				
							if(stored != null && !stored.equals("")){
								// Integer.valueOf throws on a non-numeric userId; the catch then
								// abandons the remaining courses and the redisplay.
								stored.setUserId(Integer.valueOf(MoodleApplication.userId));
								stored.setCourseName(grade.getCourseName());
								stored.setAllGrade(grade.getAllGrade());
								MoodleApplication.db.saveOrUpdate(stored);
							}else{
								grade.setUserId(Integer.valueOf(MoodleApplication.userId));
								// A new course row is stamped with the user id so the user_Id
								// queries at startup and below find it.
								MoodleApplication.db.save(grade);
							}
						}
				// Like the startup query, this reads only the signed-in user's rows.
				List<AllGrade> list = MoodleApplication.db.findAll(Selector
						.from(AllGrade.class).where("user_Id", "=", MoodleApplication.userId));
				MyGradeAdapter adapter = new MyGradeAdapter(UserGrade.this,
						list);
				// A fresh adapter replaces the old one, so rows saved by this response appear at
				// once.
				lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// A failed request is ignored: no message is shown and the cached grades stay in place.
		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_grade_return:
			finish();
		default:
			break;
		}
	}

}

/*
 * Shows the signed-in user's activity report for each course as swipeable tabs. Courses come from
 * the local database, and each one gets a VpSimpleFragment tab and an indicator title in the same
 * order. Report data is fetched by POST from the Moodle web service. Each parsed response is
 * stored in rData under its course id and written to a cache file named recordDIR/userId_courseId,
 * which the tab fragments read. onCreate fetches only courses that have no cache file, while the
 * refresh button refetches every course and rebuilds the tabs and the adapter.
 */
package com.galvovex.moodle.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.ViewPagerIndicator;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.Recard;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.FileHelper;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserRecard extends FragmentActivity implements OnClickListener {

	private ViewPager mViewPager;
	private FragmentPagerAdapter mAdapter;
	private List<Fragment> mTabContents = new ArrayList<Fragment>();
	private ViewPagerIndicator mIndicator;
	private List<Course> mDatas = new ArrayList<Course>();
	private RelativeLayout user_recard_return;
	private static Gson gson = new Gson();// 使用谷歌开源的Gson引擎
	@SuppressLint("UseSparseArrays")
	public static Map<Integer, Recard[]> rData = new HashMap<Integer, Recard[]>();
	private ImageView recard_refresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vp_indicator);

		initView();
		try {
			// If the query throws, mDatas keeps its value from the field initializer, an empty
			// list, so no tabs are built.
			mDatas = MoodleApplication.db.findAll(Selector.from(Course.class));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		mIndicator.setTabItemTitles(mDatas);
		for (Course cr : mDatas) {
			// Cache path: user 5 and course 12 give recordDIR/5_12. The callback and
			// VpSimpleFragment build the same path.
			String fileName = MoodleApplication.recordDIR + File.separator + MoodleApplication.userId + "_" + cr.getCourseId().toString();
			File f = new File(fileName);
			if (!f.exists()) {
				getRecardList(cr.getCourseId());
			}
		}

		// Tabs are built in mDatas order, so tab i and indicator title i belong to the same
		// course.
		initDatas();
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager, 0);
		user_recard_return.setOnClickListener(this);
		recard_refresh.setOnClickListener(this);
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.id_vp);
		mIndicator = (ViewPagerIndicator) findViewById(R.id.id_indicator);
		user_recard_return = (RelativeLayout) findViewById(R.id.user_recard_return);
		recard_refresh = (ImageView) findViewById(R.id.recard_refresh);
	}

	/**
	 * Builds one fragment per course and an adapter that serves them from mTabContents by
	 * position, so the list must be filled before the pager asks for pages.
	 */
	private void initDatas() {
		for (Course data : mDatas) {
			VpSimpleFragment fragment = VpSimpleFragment.newInstance(data.getCourseId());
			mTabContents.add(fragment);
		}

		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return mTabContents.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mTabContents.get(position);
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_recard_return:
			finish();
			break;
		case R.id.recard_refresh:
			try {
				AnimationSet animationSet = new AnimationSet(true);
				RotateAnimation rotateAnimation = new RotateAnimation( 0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,  Animation.RELATIVE_TO_SELF, 0.5f );
				rotateAnimation.setDuration(1000);
				animationSet.addAnimation(rotateAnimation);
				recard_refresh.startAnimation(animationSet);

				mDatas = MoodleApplication.db.findAll(Selector.from(Course.class));
				mIndicator.setTabItemTitles(mDatas);
				// The pager finds its fragments by position tag, so the old ones are removed
				// first; else it would attach them again instead of the new ones.
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				for (Fragment fragment : mTabContents) {
					transaction.remove(fragment);
				}
				transaction.commit();
				// commit() runs later on its own, so the removal is executed here to make sure the
				// old fragments are gone before the new adapter is set below.
				getSupportFragmentManager().executePendingTransactions();
				mTabContents.clear();
				for (Course data : mDatas) {
					// Unlike onCreate, every course is refetched whether or not its cache file
					// exists, and the new fragments can be created before the responses arrive.
					getRecardList(data.getCourseId());
					VpSimpleFragment fragment = VpSimpleFragment.newInstance(data.getCourseId());
					mTabContents.add(fragment);
				}
				mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

					@Override
					public int getCount() {
						return mTabContents.size();
					}

					@Override
					public Fragment getItem(int position) {
						return mTabContents.get(position);
					}
				};
				mViewPager.setAdapter(mAdapter);

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Posts the report request for one course with a 30 s connect timeout and a 60 s socket
	 * timeout (1000 * 30 and 1000 * 60 ms). The result arrives later in RecordRequestCallBack.
	 */
	private void getRecardList(int courseid) {
		HttpUtils http = new HttpUtils();
		http.configSoTimeout(1000 * 60);
		http.configTimeout(1000 * 30);
		RequestParams params = new RequestParams();
		params.addBodyParameter("courseid", String.valueOf(courseid));
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getGET_REPORT_BY_COURSE_ID());
		params.addBodyParameter("wstoken", MoodleApplication.token);
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, new RecordRequestCallBack(courseid));

	}

	/**
	 * Static, so it holds no reference to the activity. It carries the course id so that each
	 * response, even from requests running at the same time, is stored under its own course.
	 */
	private static class RecordRequestCallBack extends RequestCallBack<String> {
		private Integer courseId;

		public RecordRequestCallBack(Integer courseId) {
			this.courseId = courseId;
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Log.d("aaa", msg);
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("a", responseInfo.result);
			Recard[] recard = null;
			try {
				// A body that is not a JSON array of reports throws and is swallowed, leaving
				// recard null, so nothing is stored or cached.
				recard = gson.fromJson(responseInfo.result, Recard[].class);
			} catch (Exception e) {
			}
			if (recard != null) {
				rData.put(courseId, recard);
				String fileName = MoodleApplication.recordDIR + File.separator + MoodleApplication.userId + "_" + courseId.toString();
				// The raw response text is written, not the parsed array, so the file can later be
				// parsed the same way.
				FileHelper.writeSDJSONFile(fileName, responseInfo.result);
			}
		}
	}
}

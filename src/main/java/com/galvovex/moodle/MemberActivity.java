/*
 * Shows one course's members, first from locally stored course-member mappings and, when none are
 * stored, from the Moodle web service in pages. Each web page is parsed, written to the user and
 * mapping tables on a pool thread, then posted as a DbSavedEvent that onEventMainThread appends to
 * the adapter on the main thread. Pull-to-refresh empties the local list and re-requests from
 * offset 0. Load-more asks for the next page from mLimitfrom until it reaches the member count
 * passed in the intent. EventBus registration in onCreate is paired with unregistration in
 * onDestroy.
 */
package com.galvovex.moodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galvovex.moodle.adapter.MemberAdapter;
import com.galvovex.moodle.beans.MemberResult;
import com.galvovex.moodle.dao.impl.CourseDaoImpl;
import com.galvovex.moodle.dao.impl.CourseMemberMappingDaoImpl;
import com.galvovex.moodle.dao.impl.UserDaoImpl;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.CourseUserMapping;
import com.galvovex.moodle.entities.User;
import com.galvovex.moodle.eventbus.DbSavedEvent;
import com.galvovex.moodle.utils.BeanAdapter;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.GsonUtils;
import com.galvovex.moodle.utils.HttpMamager;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.galvovex.moodle.utils.ThreadManager;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.XCustomListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 成员列表页面
 * 
 */
@ContentView(R.layout.member_activity)
public class MemberActivity extends FragmentActivity {
	/**
	 * Used as the event tag, so onEventMainThread appends only lists that this screen posted.
	 */
	public static final String TAG = "MemberActivity";
	private Context mContext;
	private User user;
	private int courseId;
	/**
	 * Offset of the next page. It is set from the stored count at start and after each successful
	 * response.
	 */
	private int mLimitfrom;
	private boolean isRefresh;
	/**
	 * Page size sent as limitnumber with every request.
	 */
	private int mRequestNum = 30;
	/**
	 * Total member count from the intent; load-more stops once mLimitfrom reaches it.
	 */
	private int mMembers;
	private MemberAdapter mAdapter;
	@ViewInject(R.id.member_act_listview)
	private XCustomListView mListView;
	@ViewInject(R.id.member_info_name)
	private TextView infoUserName;
	private DisplayImageOptions options;
	/**
	 * Holds the members read from the database at start and is cleared on refresh.
	 */
	List<User> memberList = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		// Must run before initViews, because it sets the layout and binds mListView and
		// infoUserName, which initViews uses at once.
		ViewUtils.inject(this);
		mContext = this;

		initImageLoaderOption();
		initViews();
		// Must come before initMemberData, which queries by courseId and compares against
		// mMembers.
		getExtraIntent();
		initMemberData();
	}

	private void initImageLoaderOption() {
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void initViews() {
		// The header name shows only when a user id is stored and its row is found. Otherwise user
		// stays null and the label is left as the layout set it.
		if (MoodleApplication.userId != null) {
			int userId = Integer.parseInt(MoodleApplication.userId);
			user = UserDaoImpl.getInstance().queryById(userId);
		}
		if (user != null) {
			infoUserName.setText(user.fullname);
		}
		mAdapter = new MemberAdapter(mContext);
		mListView.setAdapter(mAdapter);
		// The adapter handles item clicks itself.
		mListView.setOnItemClickListener(mAdapter);
		mListView.setDivider(null);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(new XCustomListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// isRefresh blocks a second refresh while one is still running. onEventMainThread
				// clears it when a DbSavedEvent arrives, processData on an empty or error answer.
				if (!isRefresh) {
					memberList.clear();
					EventBus.getDefault().post(
							new DbSavedEvent(memberList, TAG));
					isRefresh = true;
					getSerMemberData(0, mRequestNum);
				} else {
					mListView.stop();
				}
			}

			@Override
			public void onLoadMore() {
				// With mMembers 45, the first page leaves mLimitfrom at 30, so offset 30 is
				// requested. The next success sets it to 60, which is not below 45, so the list
				// just stops.
				if (mLimitfrom < mMembers) {
					getSerMemberData(mLimitfrom, mRequestNum);
				} else {
					mListView.stop();
				}
			}
		});
	}

	/**
	 * 接收上个页面传过来的数据
	 */
	private void getExtraIntent() {
		if (getIntent() != null) {
			courseId = getIntent().getIntExtra("courseId", 0);
			mMembers = getIntent().getIntExtra("members", 0);
		}
	}
	
	/**
	 * 初始化成员列表数据
	 */
	private void initMemberData() {
		// The progress bar is dismissed here once local data is shown, or later by processData on
		// an empty or error answer, or by onEventMainThread after a save.
		MyAlertMessage.showProgressBar("\u6b63\u5728\u52a0\u8f7d...", MemberActivity.this);
		List<Integer> memberIds = CourseMemberMappingDaoImpl.getInstance().queryMemberByCourseId(
				courseId);
		for (Integer memberId : memberIds) {
			User member = UserDaoImpl.getInstance().queryById(memberId);
			memberList.add(member);
		}
		// Nothing stored for this course means the first page comes from the server instead.
		if (memberList.size() == 0) {
			getSerMemberData(0, mRequestNum);
		} else {
			mAdapter.addToLast(memberList);
			MyAlertMessage.dismissProgress();
			// The next offset is clamped to the total. With 12 stored of 40, load-more starts at
			// 12. With 50 stored of 40, it is 40 and load-more stops.
			if (memberList.size() < mMembers) {
				mLimitfrom = memberList.size();
			} else {
				mLimitfrom = mMembers;
			}
		}

	}
	/**
	 * 通过webservice获取成员列表数据
	 * 
	 * @param limitfrom
	 * @param limitnumber
	 */
	private void getSerMemberData(final int limitfrom, int limitnumber) {
		RequestParams params = new RequestParams();
		// Moodle REST form fields: the paging options go as indexed name/value pairs, and the page
		// size sent is mRequestNum.
		params.addBodyParameter("courseid",String.valueOf(courseId));
		params.addBodyParameter("options[0][name]","limitfrom");
		params.addBodyParameter("options[0][value]",String.valueOf(limitfrom));
		params.addBodyParameter("options[1][name]","limitnumber");
		params.addBodyParameter("options[1][value]",String.valueOf(mRequestNum));
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper
				.getMOODLE_USER_GET_USERS_BY_COURSEID());
		HttpMamager httpMamager = HttpMamager.getInstance();
		httpMamager.doPost(Constant.SITE_INFO_URL, params);
		httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {
			
			@Override
			public void onSuccess(String responseStr) {
				// The next offset is the requested one plus the page size, whatever number came
				// back. A request from 0 leaves 30.
				mLimitfrom = limitfrom + mRequestNum;
				if (mListView != null) {
					mListView.stop();
				}
				processData(responseStr);
			}
		});
	}
	
	/**
	 * 处理获得的数据
	 * 
	 * @param result
	 */
	private void processData(String result) {
		// An empty or error response returns before any database work, so it posts no
		// DbSavedEvent; it ends the refresh and the progress here instead.
		if (TextUtils.isEmpty(result) || result.contains("errorcode")) {
			isRefresh = false;
			MyAlertMessage.dismissProgress();
			return;
		}
		final List<MemberResult> memberLists = new ArrayList<MemberResult>();
		// The answer is a JSON array, parsed straight into MemberResult[].
		MemberResult[] members = GsonUtils.jsonTobean(result,
				MemberResult[].class);
		for (MemberResult member : members) {
			memberLists.add(member);
		}
		if (memberLists.size() > 0) {
			// Database work runs on a pool thread. On refresh, deleting comes before saving so this
			// course's mappings hold only the new page.
			ThreadManager.getShortPool().execute(new Runnable() {

				@Override
				public void run() {
					if (isRefresh) {
						deleteDataFromDB();
					}
					saveDataToDB(memberLists);
				}
			});
		}
	}
	
	/**
	 * 把解析的数据存到数据库，把消息返回到页面
	 * @param resultMemberList
	 */
	private void saveDataToDB(List<MemberResult> resultMemberList) {
		// Web beans become User rows first, so each mapping below can point at a stored user
		// re-read by id. The course is looked up once for all mappings.
		List<User> memberLists = BeanAdapter.getMemberUserList(resultMemberList);
		UserDaoImpl.getInstance().insertOrUpdate(memberLists);
		Course queryCourse = CourseDaoImpl.getInstance().query(courseId);
		List<CourseUserMapping> mappingList = new ArrayList<CourseUserMapping>();
		for (User member : memberLists) {
			User queryMember = UserDaoImpl.getInstance().queryById(member.userId);
			CourseUserMapping mapping = new CourseUserMapping();
			mapping.course = queryCourse;
			mapping.user = queryMember;
			mappingList.add(mapping);
		}
		CourseMemberMappingDaoImpl.getInstance().insertOrUpdate(mappingList);
		// Posted from the pool thread; EventBus hands it to onEventMainThread on the main thread.
		EventBus.getDefault().post(new DbSavedEvent(memberLists, TAG));
	}
	
	/**
	 * 删除数据
	 */
	private void deleteDataFromDB() {
		// Only this course's mappings are cleared; users stay, as other courses' mappings and the
		// signed-in user's own row point at them.
		CourseMemberMappingDaoImpl.getInstance().delete("course_id", String.valueOf(courseId));
	}
	
	/**
	 * 接收事件,更新添加数据
	 * @param event
	 */
	public void onEventMainThread(DbSavedEvent event) {
		// Events with any other tag still dismiss the progress and end a refresh.
		if (TAG.equals(event.tag)) {
			mAdapter.addToLast((List<User>) event.obj);
		}
		MyAlertMessage.dismissProgress();
		if (isRefresh) {
			isRefresh = false;
		}
	}
	
	/**
	 * 返回按钮的监听
	 */
	@OnClick(R.id.member_title_back)
	public void goBack(View view) {
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops events from reaching the finished activity.
		EventBus.getDefault().unregister(this);
	}
}

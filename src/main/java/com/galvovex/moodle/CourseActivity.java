/*
 * Shows one course: a header with its name, member count, teacher, grade and image, above a
 * four-tab ViewPager of course fragments. onCreate reads the launch extras and looks up the stored
 * Course row by courseId to get the image URL and grade. If course_item rows for the course
 * already exist, it builds the pager at once. Otherwise it POSTs a course-contents request, and
 * the callback replaces the stored sections, modules and contents before building the pager. The
 * tab labels, the page-change listener and the sliding cursor share currIndex, currentPage, offset
 * and bmpW, so InitImageView has to run before the pager's listener is created.
 */
package com.galvovex.moodle;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvovex.moodle.entities.Content;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.CourseItem;
import com.galvovex.moodle.fragment.CourseAllFragment;
import com.galvovex.moodle.fragment.CourseForumFragment;
import com.galvovex.moodle.fragment.CourseResFragment;
import com.galvovex.moodle.fragment.CourseTestFragment;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.course_activity)
public class CourseActivity extends FragmentActivity implements View.OnClickListener {
	// 课程名称
	@ViewInject(R.id.course_info_name)
	private TextView courseTitle;
	// 课程头像
	@ViewInject(R.id.imageView_title)
	private ImageView imageViewTitle;
	/**
	 * Cursor image that onPageSelected slides under the selected tab label.
	 */
	@ViewInject(R.id.cursor)
	private ImageView imageView;
	@ViewInject(R.id.id_viewpager)
	private ViewPager viewPager;
	@ViewInject(R.id.course_all)
	private TextView courseAll;
	@ViewInject(R.id.course_res)
	private TextView courseRes;
	@ViewInject(R.id.course_test)
	private TextView courseTest;
	@ViewInject(R.id.course_forum)
	private TextView courseForum;
	@ViewInject(R.id.relative_top_title)
	private RelativeLayout relative_top_title;
	@ViewInject(R.id.course_refresh)
	private ImageView refresh;

	/**
	 * These stay null until InitViewPager runs, which is why setFragmentStatus and the refresh
	 * click check each one before use.
	 */
	private CourseAllFragment allFragment;
	private CourseResFragment resFragment;
	private CourseTestFragment testFragment;
	private CourseForumFragment forumFragment;

	// 课程名字
	@ViewInject(R.id.textView_title)
	private TextView textViewTitle;
	// 课程人数
	@ViewInject(R.id.textView_people_number)
	private TextView peopleNumber;
	// 老师姓名
	@ViewInject(R.id.textView_techear)
	private TextView teacher;
	@ViewInject(R.id.tv_grade)
	private TextView tv_grade;
	// 课程ID
	private Integer id;
	// courseId
	private Integer courseId;
	/**
	 * Member count as text from the "number" extra. It is shown with a "人" suffix and passed to
	 * MemberActivity only when it is all digits.
	 */
	private String number;
	protected String courseName;
	private String teacherName;
	/**
	 * Comes only from the stored Course row, so no header image is loaded when that row is
	 * missing.
	 */
	private String imageUrl;

	/**
	 * Width of the tab_selected_bg drawable, read in InitImageView.
	 */
	private int bmpW;// 动画图片宽度
	/**
	 * Left margin that centres the cursor within one tab's quarter of the screen width.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * Page the cursor animation starts from. currentPage mirrors it for routing refresh and reload
	 * calls.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int selectedColor;
	private int unSelectedColor;
	private int currentPage = 0;

	/**
	 * Null until it is found in the database or created by the contents callback.
	 */
	private Course course = null;

	private List<Fragment> fragments;

	private static Gson gson = new Gson();
	/**
	 * Number of tabs; InitImageView divides the screen width by it.
	 */
	private static final int pageSize = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ViewUtils.inject sets the content view and fills the @ViewInject fields, so it must run
		// before any of them is touched, such as tv_grade a few lines below.
		ViewUtils.inject(this);

		Intent intent = getIntent();
		// Missing extras become 0 or null, so a missing courseId makes every later query and
		// request use course 0.
		id = intent.getIntExtra("id", 0);
		courseId = intent.getIntExtra("courseId", 0);
		courseName = intent.getStringExtra("courseName");
		number = intent.getStringExtra("number");
		teacherName = intent.getStringExtra("teacher");

		try {
			// findFirst yields null when there is no row. In that case tv_grade keeps its layout
			// text, and "0分" appears only for a stored row whose grade is null.
			course = MoodleApplication.db.findFirst(Selector.from(Course.class).where("course_id", "=", courseId));
			if (course != null) {
				imageUrl = course.getImageurl();

				if (course.getGrade() != null) {
					// For example, a stored grade of "85" shows as "85分".
					tv_grade.setText(course.getGrade() + "分");
				} else {
					tv_grade.setText("0分");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after the database lookup because initView reads the imageUrl set above.
		initView();
		setClickListener();

		try {
			// Zero stored sections means the course was never fetched, so the pager is built later
			// in the request callback. If this count throws, no pager is built at all.
			long count = MoodleApplication.db.count(Selector.from(CourseItem.class).where("course_id", "=", courseId));

			if (count < 1) {
				getCourseContents(courseId.toString(), null);// 第一次获取资源列表
			} else {
				InitViewPager();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a Moodle web-service POST body. A non-null type narrows the result to one module name
	 * through options[0]; this activity always passes null.
	 */
	private void getCourseContents(String id, String type) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
		params.addBodyParameter("courseid", id);
		if (type != null) {
			params.addBodyParameter("options[0][name]", "modname");
			params.addBodyParameter("options[0][value]", type);
		}
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		// 90 000 ms, that is, a 90-second socket timeout.
		http.configSoTimeout(90000);
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, courseContentsResult);
	}

	/**
	 * Shows the progress bar on start and dismisses it on a parse failure, on success and on a
	 * network failure. Only the success path builds the pager.
	 */
	RequestCallBack<String> courseContentsResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
			MyAlertMessage.showProgressBar(getString(R.string.loading), CourseActivity.this);
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("aaa", responseInfo.result);

			CourseItem[] data;
			// 解析GSON
			try {
				// The body must be a JSON array of sections; anything else makes Gson throw, and
				// the method returns without a pager.
				data = gson.fromJson(responseInfo.result, CourseItem[].class);
			} catch (Exception e) {
				e.printStackTrace();
				MyAlertMessage.dismissProgress();
				return;
			}

			try {
				// Without a local course row, a bare one carries the course id that the rows
				// below are stored under.
				if (course == null) {
					course = new Course();
					course.setCourseId(courseId);
				}

				// All stored sections of this course are removed first, so a fetch that runs again
				// does not duplicate them.
				MoodleApplication.db.execNonQuery("delete from course_item where course_id = " + course.getCourseId());

				for (CourseItem c : data) {

					c.setCourse(course);
					// Copies the server-side section id into itemId before saving.
					c.setItemId(c.getId());
					MoodleApplication.db.save(c);

					// Modules stored under this section's id are removed before the fresh ones are
					// saved.
					MoodleApplication.db.execNonQuery("delete from module where course_item_id = " + c.getId());

					for (com.galvovex.moodle.entities.Module m : c.getModules()) {

						m.setModuleId(m.getId());
						m.setCourseItem(c);
						MoodleApplication.db.save(m);

						if (m.getContents() != null) {
							for (Content file : m.getContents()) {
								file.setModule(m);
								// Every content gets the same starting values on each fetch:
								// progress -1, isDelete 0 and no file path. It is tied to the
								// course and takes its module's icon URL as its type icon.
								file.setProgress(-1);
								file.setIsDelete(0);
								file.setFilePath(null);
								file.setCourse(course);
								file.setTypeIconUrl(m.getIcon());
								MoodleApplication.db.save(file);
							}
						}

					}
				}
			} catch (Exception e) {
				// A database error stops the saving midway, but the pager below is still built
				// from whatever rows were saved.
				e.printStackTrace();
			}

			// Built only after the rows are saved, so the fragments read the fresh data.
			InitViewPager();
			MyAlertMessage.dismissProgress();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("aaa", "ccccccccccccccc");
	}

	/**
	 * Each header text is set only when its value is non-empty; otherwise the layout's text stays.
	 */
	private void initView() {
		selectedColor = getResources().getColor(R.color.tv_pre);
		unSelectedColor = getResources().getColor(R.color.tv_normal);
		if (!TextUtils.isEmpty(courseName)) {
			textViewTitle.setText(courseName);
		}
		if (!TextUtils.isEmpty(number)) {
			// For example, "30" shows as "30人".
			peopleNumber.setText(number + "人");
		}
		if (!TextUtils.isEmpty(teacherName)) {
			teacher.setText("教师：" + teacherName);
		}

		if (!TextUtils.isEmpty(imageUrl)) {
			ImageLoader.getInstance().displayImage(imageUrl, imageViewTitle);
		}
		Log.i("text", "imageUrl=" + imageUrl);

		// InitImageView sets bmpW and offset, which MyOnPageChangeListener reads when
		// InitViewPager constructs it.
		InitImageView();
		InitTextView();
	}

	private void setClickListener() {
		peopleNumber.setOnClickListener(this);
		tv_grade.setOnClickListener(this);
		refresh.setOnClickListener(this);
	}

	/**
	 * The list order fixes the page indexes 0–3. These match the tab click indexes, the cases in
	 * changeBackground and the currentPage checks.
	 */
	private void InitViewPager() {
		fragments = new ArrayList<Fragment>();

		// Reusing a restored fragment keeps these fields pointing at the instance the pager
		// actually shows, so refresh and reload calls reach it.
		allFragment = restored(0, new CourseAllFragment(courseId, this));

		resFragment = restored(1, new CourseResFragment(courseId, this));

		testFragment = restored(2, new CourseTestFragment(courseId, this));

		forumFragment = restored(3, new CourseForumFragment(courseId, this));

		fragments.add(allFragment);
		fragments.add(resFragment);
		fragments.add(testFragment);
		fragments.add(forumFragment);
		viewPager.setAdapter(new myPagerAdapter(getSupportFragmentManager(), fragments));
		viewPager.setCurrentItem(0);
		// The listener is constructed here, so its one and two fields take the offset and bmpW
		// values current at this moment.
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * The tab fragment that the system restored after a recreation, which the pager shows again,
	 * or else the new one.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T restored(int index, T fragment) {
		// FragmentPagerAdapter tags each fragment as "android:switcher:<viewId>:<position>", using
		// the position as the default item id. The cast assumes the fragment found at that index
		// is of the same class as the one passed in.
		Fragment kept = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.id_viewpager + ":" + index);
		return kept != null ? (T) kept : fragment;
	}

	private class myPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragmentList;

		public myPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {
			super(fm);
			this.fragmentList = fragmentList;
		}

		@Override
		public Fragment getItem(int arg0) {

			// Returns null for an empty list; getCount is then 0.
			return fragmentList == null || fragmentList.size() == 0 ? null : fragmentList.get(arg0);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// No titles, because the tab labels are separate TextViews.
			return null;
		}

		@Override
		public int getCount() {
			return fragmentList == null ? 0 : fragmentList.size();
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Distance between the cursor positions of adjacent tabs, about one quarter of the screen
		 * width. For example, with a screen 1080 wide and bmpW 200: offset = (270 − 200) / 2 = 35,
		 * and one = 70 + 200 = 270.
		 */
		int one = offset * 2 + bmpW;// 页卡2个
		int two = one * 2;// 页卡3个

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			// Slides from the old tab's position to the new one. For example, going from page 1 to
			// page 3 with one = 270 moves it from 270 to 810; setFillAfter keeps it there.
			Animation animation = new TranslateAnimation(one * currIndex, one * index, 0, 0);
			currIndex = index;

			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			imageView.startAnimation(animation);
			changeBackground(index);
			currentPage = index;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * Calls reloadFromDb on every built fragment except the one on the current page.
	 */
	public void setFragmentStatus() {
		// The indexes compared with currentPage are the pager positions set in InitViewPager.
		if (allFragment != null && currentPage != 0) {
			allFragment.reloadFromDb();
		}
		if (resFragment != null && currentPage != 1) {
			resFragment.reloadFromDb();
		}
		if (testFragment != null && currentPage != 2) {
			testFragment.reloadFromDb();
		}
		if (forumFragment != null && currentPage != 3) {
			forumFragment.reloadFromDb();
		}
	}

	private void InitTextView() {
		courseAll.setTextColor(selectedColor);
		courseRes.setTextColor(unSelectedColor);
		courseTest.setTextColor(unSelectedColor);
		courseForum.setTextColor(unSelectedColor);

		courseAll.setText("学习内容");
		courseRes.setText("资料");
		courseTest.setText("形考");
		courseForum.setText("讨论");

		// The indexes passed here are the pager positions, not the order of the calls.
		courseAll.setOnClickListener(new MyOnClickListener(0));
		courseTest.setOnClickListener(new MyOnClickListener(2));
		courseRes.setOnClickListener(new MyOnClickListener(1));
		courseForum.setOnClickListener(new MyOnClickListener(3));
	}

	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			// Colours the labels at once. setCurrentItem then fires onPageSelected when the page
			// actually changes, which animates the cursor and updates currentPage.
			changeBackground(index);
			viewPager.setCurrentItem(index);
		}
	}

	private void InitImageView() {

		// Decodes the whole drawable only to read its width.
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.tab_selected_bg).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// With 1080 pixels and 4 tabs, each tab is 270 wide; a 200-wide cursor gives offset 35. A
		// cursor wider than one tab makes offset negative.
		offset = (screenW / pageSize - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		// Puts the cursor image at offset as the first tab's starting position.
		imageView.setImageMatrix(matrix);// 设置动画初始位置
	}

	private void changeBackground(int index) {
		// Only indexes 0–3 change the colours; any other index leaves them as they are.
		switch (index) {
		case 0:
			courseAll.setTextColor(selectedColor);
			courseTest.setTextColor(unSelectedColor);
			courseRes.setTextColor(unSelectedColor);
			courseForum.setTextColor(unSelectedColor);
			break;
		case 1:
			courseRes.setTextColor(selectedColor);
			courseAll.setTextColor(unSelectedColor);
			courseTest.setTextColor(unSelectedColor);
			courseForum.setTextColor(unSelectedColor);
			break;
		case 2:
			courseTest.setTextColor(selectedColor);
			courseAll.setTextColor(unSelectedColor);
			courseRes.setTextColor(unSelectedColor);
			courseForum.setTextColor(unSelectedColor);
			break;
		case 3:
			courseRes.setTextColor(unSelectedColor);
			courseAll.setTextColor(unSelectedColor);
			courseTest.setTextColor(unSelectedColor);
			courseForum.setTextColor(selectedColor);
			break;
		default:
			break;
		}
	}

	@OnClick(R.id.topbar_left_view)
	public void goBack(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView_people_number:
			Log.d("aaa", "kkkkkkkkkkkkkkkkk");
			Intent intent = new Intent(this, MemberActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("courseId", courseId);
			// Only a decimal member count is passed on; otherwise MemberActivity keeps its default.
			if (!TextUtils.isEmpty(number) && TextUtils.isDigitsOnly(number)) {
				// For example, "30" is passed as the Integer 30.
				intent.putExtra("members", Integer.valueOf(number));
			}
			this.startActivity(intent);
			break;
		case R.id.tv_grade:
			Intent intent1 = new Intent(this, GradeActivity.class);
			intent1.putExtra("id", id);
			intent1.putExtra("courseId", courseId);
			// Passes the stored grade, or the string "0" when there is no row or the grade is
			// null.
			if (course != null && course.getGrade() != null) {
				intent1.putExtra("grade", course.getGrade());
			} else {
				intent1.putExtra("grade", "0");
			}
			this.startActivity(intent1);
			break;
		case R.id.course_refresh:
			// Spins the refresh icon once around its centre for one second, then asks only the
			// current page's fragment to refresh.
			AnimationSet animationSet = new AnimationSet(true);
			RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(1000);
			animationSet.addAnimation(rotateAnimation);
			refresh.startAnimation(animationSet);
			if (currentPage == 0 && allFragment != null) {
				allFragment.getRefreshData();
			} else if (currentPage == 1 && resFragment != null) {
				resFragment.getRefreshData();
			} else if (currentPage == 2 && testFragment != null) {
				testFragment.getRefreshData();
			} else if (currentPage == 3 && forumFragment != null) {
				forumFragment.getRefreshData();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Blurs the bg_cursorbg drawable into the background of the top title area.
	 */
	@SuppressWarnings("unused")
	private void applyBlur() {
		WallpaperManager.getInstance(this);
		Drawable wallpaperDrawable = CourseActivity.this.getResources().getDrawable(R.drawable.bg_cursorbg);
		Bitmap bmp = ((BitmapDrawable) wallpaperDrawable).getBitmap();

		blur(bmp);
	}

	/**
	 * 高斯模糊方法
	 * 
	 * @param bkg
	 *            原图
	 */
	@SuppressLint("NewApi")
	private void blur(Bitmap bkg) {
		// Shrinks the bitmap to a quarter, blurs it with radius 20, then scales it back up four
		// times, which widens the blur on screen. For example, 400×200 becomes 100×50 and then
		// 400×200 again; sizes that are not multiples of 4 round off.
		long startMs = System.currentTimeMillis();
		float radius = 20;

		Bitmap bitmap = small(bkg);
		// A mutable copy with the same config receives the blurred pixels from output.
		Bitmap bitmap1 = bitmap.copy(bitmap.getConfig(), true);

		RenderScript rs = RenderScript.create(this);
		Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		Allocation output = Allocation.createTyped(rs, input.getType());

		// U8_4 expects four 8-bit channels per pixel, which matches an ARGB_8888 input.
		ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

		script.setRadius(radius);
		script.setInput(input);

		script.forEach(output);

		output.copyTo(bitmap1);

		bitmap1 = big(bitmap1);
		relative_top_title.setBackground(new BitmapDrawable(getResources(), bitmap1));

		// The context is destroyed only after the output has been copied back into bitmap1.
		rs.destroy();
		Log.d("zhangle", "blur take away:" + (System.currentTimeMillis() - startMs) + "ms");
	}

	/**
	 * Scales both sides by 4 with filtering, reversing small.
	 */
	private static Bitmap big(Bitmap bitmap) { // 这个函数实现对图片的放大
		Matrix matrix = new Matrix();
		matrix.postScale(4, 4); // 长和宽放大缩小的的比例
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizeBmp;
	}

	/**
	 * Scales both sides by 0.25 with filtering before the blur.
	 */
	private static Bitmap small(Bitmap bitmap) { // 这个函数实现对图片的缩小
		Matrix matrix = new Matrix();
		matrix.postScale((float) 0.25, (float) 0.25); // 长和宽放大缩小的的比例
		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizeBmp;
	}
}

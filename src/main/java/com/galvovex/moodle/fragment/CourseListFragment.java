/*
 * Shows the signed-in user's enrolled courses in a pull-to-refresh list and checks for a newer app
 * build. Each course request is merged into the local Course table by course_id, rows the response
 * lacks are deleted, and the list is reloaded from the table. Rows without a stored image URL
 * fetch one, save it in the table and draw it only if the row still shows that course. On each
 * resume the latest version info is fetched, and a newer version posts message 1 to handler, which
 * opens the upgrade dialog while MoodleApplication.flag is set. That dialog installs an already
 * downloaded APK or downloads one on a worker thread, installing it only when its signatures match
 * the installed app's.
 */
package com.galvovex.moodle.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.CourseActivity;
import com.galvovex.moodle.GradeActivity;
import com.galvovex.moodle.MemberActivity;
import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.HomeActivity;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.Version;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.GsonUtils;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.AlertDialog;
import com.galvovex.moodle.view.XCustomListView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseListFragment extends Fragment {
	@ViewInject(R.id.course_list)
	private XCustomListView courseListView;
	private CourseListAdapter courseListAdapter;
	/**
	 * The adapter reads this field directly, so each successful load only needs to reassign it to
	 * all stored Course rows and call notifyDataSetChanged.
	 */
	private List<Course> courseList = new ArrayList<Course>();
	private static Gson gson = new Gson();
	private DisplayImageOptions options;
	private ProgressDialog pd;
	/**
	 * The last downloaded APK; the download thread clears it when the signature check fails, and
	 * the upgrade dialog reuses it to skip a second download.
	 */
	private File file;
	private static int pos = 0;
	

	/**
	 * A failed image load shows the default course drawable, and RGB_565 uses 2 bytes per pixel
	 * instead of ARGB_8888's 4.
	 */
	private void initImageLoaderOption() {
		this.options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.course_normal).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	private String nowVersion;
	private Version ver;
	private String versionName;
	/**
	 * Set from each version response and handed to HomeActivity.getFileFromServer when
	 * downloading.
	 */
	public static String fileName;
	private Handler handler;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.course_list_fragment, container,
				false);
		ViewUtils.inject(this, view);
		initImageLoaderOption();
		pd = new ProgressDialog(getActivity());
		// The first load shows a progress dialog; later pull-to-refresh loads pass false because
		// the list header already shows progress.
		getCourseList(true);
		courseListAdapter = new CourseListAdapter(inflater.getContext());
		courseListView.setAdapter(courseListAdapter);
		courseListView.setPullRefreshEnable(true);
		// Only pull-to-refresh is enabled, which is why onLoadMore does nothing.
		courseListView.setPullLoadEnable(false);
		courseListView.startRefresh();
		courseListView
				.setXListViewListener(new XCustomListView.IXListViewListener() {

					@Override
					public void onRefresh() {
						getCourseList(false);
					}

					@Override
					public void onLoadMore() {
					}
				});
		// Message 1 comes from versionResult and opens the dialog only while
		// MoodleApplication.flag is true, then clears it, so later resumes do not reopen it unless
		// other code sets the flag again; message 0 comes from the download thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					if (MoodleApplication.flag) {
						showUpdataDialog();
					}
					MoodleApplication.flag = false;
					break;
				case 0:
					Toast.makeText(getActivity(), "下载新版本失败", Toast.LENGTH_LONG)
							.show();
					break;

				default:
					break;
				}
			}
		};
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Runs on every resume, so the version check repeats; nowVersion is set before the
			// request is sent, and any failure is only printed.
			nowVersion = getVersionName();
			getVersionNameList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getVersionName() throws Exception {
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getActivity()
				.getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * Returns true only when the APK parses, has at least one signature, has the installed package
	 * name, and has the same set of signatures; a null file, a detached fragment or any exception
	 * gives false.
	 */
	private boolean hasSameSignature(File apk) {
		if (apk == null || getActivity() == null) {
			return false;
		}
		try {
			PackageManager pm = getActivity().getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getActivity()
					.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null
					|| !installed.packageName.equals(archive.packageName)) {
				return false;
			}
			// Comparing as sets ignores order: installed {A,B} and archive {B,A} match, but
			// archive {A,B} against installed {A} does not.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays
							.asList(archive.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void getVersionNameList() {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				"http://courses.example/course/napp/student/phone",
				versionResult);
	}

	/**
	 * Parses the Version JSON, keeps its file name and version, and posts message 1 only when
	 * HomeActivity.isNew reports the server version as newer than nowVersion; parse errors are
	 * printed and no message is sent.
	 */
	RequestCallBack<String> versionResult = new RequestCallBack<String>() {
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("i", responseInfo.result);
			try {
				ver = GsonUtils.jsonTobean(responseInfo.result, Version.class);
				fileName = ver.getFile();
				versionName = ver.getVersion();
				if (HomeActivity.isNew(nowVersion, versionName)) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Log.i("i", "error");
		}
	};

	/**
	 * Shared by the member and grade views of every row; getView stores the row's Course as each
	 * view's tag, which is how a click finds its course.
	 */
	private View.OnClickListener MyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Course c = (Course) v.getTag();
			switch (v.getId()) {
			case R.id.course_member: {
				Log.d("aaa", "kkkkkkkkkkkkkkkkk");
				Intent intent = new Intent(getActivity(), MemberActivity.class);
				intent.putExtra("id", c.getId());
				intent.putExtra("courseId", c.getCourseId());
				intent.putExtra("members", Integer.valueOf(c.getNum()));
				getActivity().startActivity(intent);
				break;
			}
			case R.id.course_grade: {
				Log.d("aaa", "ssssssssssssss");
				Intent intent = new Intent(getActivity(), GradeActivity.class);
				intent.putExtra("id", c.getId());
				intent.putExtra("courseId", c.getCourseId());
				// A course without a grade passes "0".
				intent.putExtra("grade", c.getGrade() != null ? c.getGrade() : "0");
				getActivity().startActivity(intent);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * The dialog cannot be dismissed by cancelling; "yes" installs a kept APK that still passes
	 * the signature check or else downloads, and "no" does nothing, while the cleared flag keeps
	 * the dialog from reappearing.
	 */
	protected void showUpdataDialog() {
		new AlertDialog(getActivity()).builder().setTitle("有新版本")
				.setMsg("是否升级到最新版本？").setCancelable(false)
				.setPositiveButton("是", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (file != null && hasSameSignature(file)) {
								Toast.makeText(getActivity(),
										"已下载在" + file, Toast.LENGTH_LONG)
										.show();
								installApk(file);
							} else {
								downLoadApk();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton("否", new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				}).show();
	}

	/**
	 * Starts the install intent, then ends this app's own process, so nothing after this call in
	 * the same process runs.
	 */
	protected void installApk(File file) {
		Intent intent = HomeActivity.getApkFileIntent(file);
		startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The dialog is made non-cancelable so the user cannot close it while the download thread is
	 * still using it.
	 */
	protected void downLoadApk() {
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		pd.setCancelable(false);
		// Downloads off the main thread; any exception, including a signature mismatch, closes the
		// progress dialog and is reported as message 0.
		new Thread() {
			public void run() {
				try {
					file = HomeActivity.getFileFromServer(fileName, pd);
					sleep(3000);
					// On a mismatch the file is deleted and the field cleared so the dialog cannot
					// reuse it; the throw routes to the catch, which reports message 0.
					if (!hasSameSignature(file)) {
						if (file != null) {
							file.delete();
						}
						file = null;
						pd.dismiss();
						throw new IllegalStateException();
					}
					installApk(file);
					pd.dismiss();
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	@OnItemClick(R.id.course_list)
	public void onCourseItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		// The code treats position 0 as not a course, so position n opens courseList item n-1;
		// e.g. tapping position 3 opens courseList.get(2), and tapping 0 does nothing.
		if (position > 0) {
			startCourseInfo(position - 1);
		}
	}

	/**
	 * The position has already had the header offset removed; the extra keys, including
	 * "iamgeUrl", are read by name on the receiving side and must keep this spelling.
	 */
	protected void startCourseInfo(int position) {
		Intent intent = new Intent(getActivity(), CourseActivity.class);
		intent.putExtra("id", courseList.get(position).getId());
		intent.putExtra("courseId", courseList.get(position).getCourseId());
		intent.putExtra("courseName", courseList.get(position).getFullName());
		intent.putExtra("iamgeUrl", courseList.get(position).getImageurl());
		intent.putExtra("number", courseList.get(position).getNum());
		intent.putExtra("teacher", courseList.get(position).getTeachers());
		getActivity().startActivity(intent);

	}

	/**
	 * ViewUtils fills these fields once per inflated row, and the holder is kept as the row's tag
	 * for reuse.
	 */
	private class CourseItemHolder {
		@ViewInject(R.id.course_img)
		private ImageView courseIcon;
		@ViewInject(R.id.course_name)
		private TextView name;
		@ViewInject(R.id.course_teacher)
		private TextView teacher;
		@ViewInject(R.id.course_member)
		private TextView member;
		@ViewInject(R.id.course_grade)
		private TextView grade;
	}

	private class CourseListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		public CourseListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return courseList.size();
		}

		@Override
		public Object getItem(int position) {
			return courseList.get(position);
		}

		@Override
		public long getItemId(int i) {
			// Ids are just positions, so an id is not stable across reloads.
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			CourseItemHolder holder;
			// A recycled row keeps its holder, so inflation and injection happen once per row
			// view.
			if (view == null) {
				view = mInflater.inflate(R.layout.course_item2, null);
				holder = new CourseItemHolder();
				ViewUtils.inject(holder, view);
				view.setTag(holder);
			} else {
				holder = (CourseItemHolder) view.getTag();
			}

			Log.i("course", ((Course) getItem(position)).getCourseId() + "");
			if ("".equals(((Course) getItem(position)).getTeachers())) {
				holder.teacher.setText("教师:未设置");
			} else {
				holder.teacher.setText("教师:"
						+ ((Course) getItem(position)).getTeachers());
			}

			holder.member.setText("已有" + ((Course) getItem(position)).getNum() + "人在学习");
			holder.name.setText(((Course) getItem(position)).getFullName());
			// Tags and listeners are reset on every bind because a recycled row may now show a
			// different course.
			holder.grade.setTag(getItem(position));
			holder.member.setTag(getItem(position));
			holder.grade.setOnClickListener(MyClickListener);
			holder.member.setOnClickListener(MyClickListener);
			String imageUrl = ((Course) getItem(position)).getImageurl();
			Integer courseId = courseList.get(position).getCourseId();

			// A course with no stored image URL asks the server for one each time its row is
			// bound. The tag names the course the row shows, so a late answer for a recycled row
			// is not drawn into it.
			holder.courseIcon.setTag(courseId);
			if (TextUtils.isEmpty(imageUrl)) {
				getCourseImageUrl(courseId.toString(), holder.courseIcon);
			} else {
				ImageLoader.getInstance().displayImage(
						imageUrl, holder.courseIcon, options);
			}

			return view;
		}

	}
	
	/**
	 * Requests the image URL for one course; the answer is a JSON object keyed by the course id
	 * string, and a value not starting with "http" is ignored.
	 */
	private void getCourseImageUrl(final String id,
			final ImageView imageView) {
		HttpUtils http = new HttpUtils();
		// 获取课程图片的路径
		String baseUrl = "http://courses.example/course/image/"
				+ id + "/" + Constant.ID;
		
		http.send(HttpRequest.HttpMethod.GET, baseUrl, new RequestCallBack<String>() {

					@Override
					public void onSuccess(
						ResponseInfo<String> responseInfo) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(
								responseInfo.result);
						String url = jsonObject.getString(id);
						Log.i("url",url.startsWith("http")+"");
						try {
							//如果不是以http开头的不是url地址
							if (url.startsWith("http")) {
								// The row tag is the Integer courseId, so String.valueOf gives
								// e.g. "42", matching id "42" only while the row still shows that
								// course.
								if (id.equals(String.valueOf(imageView.getTag()))) {
									ImageLoader.getInstance().displayImage(url,
											imageView, options);
								}
								
								// Saving the URL on the stored row lets later binds load the image
								// directly, without another request.
								Course course = MoodleApplication.db.findFirst(Selector.from(Course.class).where("course_id", "=", id));
								course.setImageurl(url);
								MoodleApplication.db.update(course);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error,
						String msg) {
						Log.i("imageurl-error",error.toString()+"---"+msg);
					}
				});
	}

	/**
	 * For each server course, the server's id becomes courseId and the local primary key is either
	 * null, so the database assigns one, or the existing row's key; e.g. server id 7 with a stored
	 * row {id 3, course_id 7} becomes {id 3, courseId 7} and overwrites that row.
	 */
	RequestCallBack<String> courseListResult = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("aaa", "courselist=" + responseInfo.result);
			try {
				Course[] data = gson.fromJson(responseInfo.result,
						Course[].class);
				List<Integer> ids = new ArrayList<Integer>();
				for(Course c:data){
					ids.add(c.getId());
					Course cc = MoodleApplication.db.findFirst(Selector.from(Course.class).where("course_id", "=", c.getId()));
					if(cc==null){

						c.setCourseId(c.getId());
						c.setId(null);
						MoodleApplication.db.save(c);
					}else{
						
						c.setCourseId(c.getId());
						c.setId(cc.getId());
						MoodleApplication.db.saveOrUpdate(c);
					}
				}
				// Rows of courses the server no longer lists (unenrolled, or another user's) are dropped.
				List<Course> stored = MoodleApplication.db.findAll(Selector.from(Course.class));
				for (Course old : stored) {
					if (!ids.contains(old.getCourseId())) {
						MoodleApplication.db.delete(old);
					}
				}
				List<Course> coursedata = MoodleApplication.db.findAll(Selector.from(Course.class));
				// If the query returns null, the previous list stays on screen.
				if(coursedata!=null){
					courseList = coursedata;
				}
				courseListAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Log.i("aaa", "eeeeeeeeeeeeeeeecourselist>>>>>>>>>>>>>>>>>>>>>>");
				e.printStackTrace();
			}
			// Runs even when parsing fails, so the dialog closes and the refresh header always stops.
			// 控制RefreshDialog的关闭
			MyAlertMessage.dismissProgress();
			courseListView.stop();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Log.i("aaa", "aaaaaaaaaaaacourselist>>>>>>>>>>>>>>>>>>>>>>");
			MyAlertMessage.dismissProgress();
			courseListView.stop();
		}
	};

	/**
	 * Sends a POST to Constant.SITE_INFO_URL with the user id, token and enrolled-courses function
	 * name, asking for a JSON reply that courseListResult handles.
	 */
	private void getCourseList(boolean isShowDialog) {
		if(isShowDialog){
			MyAlertMessage.showProgressBar("加载中。。", getActivity());
		}
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		Log.i("aaa", "MoodleApplication.userId=" + MoodleApplication.userId);
		params.addBodyParameter("userid", MoodleApplication.userId);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);

		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getMOODLE_ENROL_GET_USERS_COURSES());
		Constant.log("courselist 518");
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				courseListResult);
	}
}

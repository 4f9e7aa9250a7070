/*
 * Shows the signed-in user's profile page and lets the user replace their avatar. On view creation
 * it reads the User row for MoodleApplication.userId from the local database, then shows its small
 * image and name. Menu taps open other activities. A tap on the avatar offers gallery or camera.
 * Either result goes through the system crop action (request code 2); the cropped bitmap is shown,
 * saved to a file and uploaded on a new thread. The image URLs from the upload response are
 * written back to the User row, and the image loader caches are cleared.
 */
package com.galvovex.moodle.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.gensee.utils.FileUtil;
import com.galvovex.gensee.view.Tools;
import com.galvovex.moodle.ClassDetailActivity;
import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.activity.SettingActivity;
import com.galvovex.moodle.activity.UserCalendar;
import com.galvovex.moodle.activity.UserGrade;
import com.galvovex.moodle.activity.UserMessage;
import com.galvovex.moodle.activity.UserRecard;
import com.galvovex.moodle.entities.Upload;
import com.galvovex.moodle.entities.User;
import com.galvovex.moodle.entities.Version;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.view.AlertDialog;
import com.galvovex.moodle.view.CircleImageView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * 我的
 */
public class MineFragment extends Fragment implements View.OnClickListener {
	/**
	 * Avatar view; it is also registered for clicks, and a tap opens the gallery/camera chooser.
	 */
	private CircleImageView menu_user_img;
	Intent intent;
	/**
	 * Built by initImageLoaderOption, which must run before displayImage uses it in onCreateView.
	 */
	private DisplayImageOptions options;
	private ImageLoaderConfiguration config;
	private User user, u, us;
	private TextView fullname;
	private String name;
	ProgressDialog pd;
	private Version ver;
	private String nowVersion;
	private String versionName;
	/**
	 * User row for the current userId; loaded in onCreateView and reloaded then rewritten by the
	 * upload callback.
	 */
	private User users;
	private String small_Img;
	private String img; // 图片
	private static Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine, null);
		// Must come before the database lookup below, because displayImage reads options.
		initImageLoaderOption();
		pd = new ProgressDialog(getActivity());
		menu_user_img = (CircleImageView) view.findViewById(R.id.menu_user_img);
		fullname = (TextView) view.findViewById(R.id.fullname);
		view.findViewById(R.id.user_message).setOnClickListener(this);
		view.findViewById(R.id.user_class).setOnClickListener(this);
		view.findViewById(R.id.user_record).setOnClickListener(this);
		view.findViewById(R.id.user_calendar).setOnClickListener(this);
		view.findViewById(R.id.user_grade).setOnClickListener(this);
		view.findViewById(R.id.local_papers).setOnClickListener(this);
		view.findViewById(R.id.mine_setting).setOnClickListener(this);
		view.findViewById(R.id.menu_user_img).setOnClickListener(this);
		// 数据库获取用户数据
		try {
			// findFirst gives null when no row matches; getSmallImageUrl then throws
			// NullPointerException, the catch absorbs it, and the avatar keeps its layout image.
			users = MoodleApplication.db.findFirst(Selector
					.from(User.class)
					.where("user_id", "==", MoodleApplication.userId));
			ImageLoader.getInstance().displayImage(users.getSmallImageUrl(),
					 menu_user_img, options);
		} catch (Exception e1) {
			e1.printStackTrace();
			
		}
		if(users!=null){
			// Example: a fullname of "A" is shown as "A的空间"; with no row the text is left unset.
			fullname.setText(users.fullname+"的空间");
		}

		return view;
	}

	/**
	 * 初始化图片下载器
	 */
	private void initImageLoaderOption() {
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.showImageForEmptyUri(R.drawable.person)
				.showImageOnFail(R.drawable.person).build();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_message:
			// 个人信息
			intent = new Intent(getActivity(), UserMessage.class);
			// userId is held as a String, so a non-numeric value makes parseInt throw
			// NumberFormatException, which nothing here catches.
			intent.putExtra("id", Integer.parseInt(MoodleApplication.userId));
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.menu_user_img:
			// 修改照片

			showDialog();
			break;
		case R.id.user_class:
			// 我的课程
			intent = new Intent(getActivity(), ClassDetailActivity.class);
			startActivity(intent);
			break;
		case R.id.user_record:
			// 学习纪录
			intent = new Intent(getActivity(), UserRecard.class);
			startActivity(intent);
			break;
		case R.id.user_calendar:
			// 个人日历
			intent = new Intent(getActivity(), UserCalendar.class);
			startActivity(intent);
			break;
		case R.id.user_grade:
			// 成绩浏览
			intent = new Intent(getActivity(), UserGrade.class);
			startActivity(intent);
			break;
		case R.id.local_papers:
			// 本地
			intent = new Intent(getActivity(), LocalFragment.class);
			startActivity(intent);
			break;
		case R.id.mine_setting:
			// 设置
			intent = new Intent(getActivity(), SettingActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	private String[] items = new String[] { "选择本地图片", "拍照" };
	/**
	 * The camera writes to this name in the external storage root, and the CAMERA_REQUEST_CODE
	 * branch rebuilds the same path, so the two must agree.
	 */
	private static final String IMAGE_FILE_NAME = "user_photo.jpg";
	public static String fileName;
	/* 请求码 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;

	/**
	 * 显示选择对话框
	 */
	private void showDialog() {
		new AlertDialog(getActivity()).builder().setTitle("设置头像")
				.setItem1("选择本地图片", new View.OnClickListener() {
					public void onClick(View v) {
						Intent intentFromGallery = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intentFromGallery.setType("image/*"); // 设置文件类型
						startActivityForResult(intentFromGallery,
								IMAGE_REQUEST_CODE);
					}
				})
				.setItem2("拍照", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intentFromCapture = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// 判断存储卡是否可用，存储照片文件
						if (Tools.hasSdcard()) {

							// Without a storage card no EXTRA_OUTPUT is set; the result branch
							// then shows a toast instead of cropping.
							intentFromCapture.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Environment
											.getExternalStorageDirectory(),
											IMAGE_FILE_NAME)));
						}

						startActivityForResult(intentFromCapture,
								CAMERA_REQUEST_CODE);
					}
				}).setNegativeButton("取消", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				}).show();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the camera branch checks resultCode. In the gallery branch a null data makes
		// getData() throw, and the catch absorbs it, so a cancelled pick does nothing.
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			try {
				startPhotoZoom(data.getData());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case CAMERA_REQUEST_CODE:
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			if (Tools.hasSdcard()) {
				File tempFile = new File(Environment
						.getExternalStorageDirectory()+"/"
						+IMAGE_FILE_NAME);
				startPhotoZoom(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(getActivity(), "未找到存储卡，无法存储照片！",
						Toast.LENGTH_LONG).show();
			}
			break;
		// The crop step returns here; getImageToView reads the bitmap from the extras.
		case RESULT_REQUEST_CODE:
			if (data != null) {
				getImageToView(data);
			}
			break;
		}
	}
/**
 * Written by getImageToView on the main thread and read by httppost on the upload thread.
 */
private String urlpath;
	/**
	 * Asks for a square 1:1 crop scaled to 320×320. With return-data true the bitmap comes back
	 * inside the result Intent rather than as a file.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		// This is what makes getImageToView find the bitmap under the "data" extra.
		intent.putExtra("return-data", true);

		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();

		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(null, photo);
			menu_user_img.setImageDrawable(drawable);

			// 保存图片文件
			urlpath = FileUtil.saveFile(getActivity(), "temphead.jpg", photo);
			// The upload is started off the main thread, because Android rejects network I/O on
			// the UI thread.
			new Thread() {
				public void run() {
					httppost();
				};
			}.start();
		}
	}
	private File file;
	File files;
	/**
	 * Builds the multipart body from the session token and the saved avatar file. files is a
	 * field, so when urlpath is null or empty the previous upload's file is sent, or null on the
	 * first upload.
	 */
	public void httppost() {
		String uploadHost = Constant.UPLOAD_URL;
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", MoodleApplication.token);
		if (urlpath != null && urlpath != "") {
			files = new File(urlpath);
		}
		params.addBodyParameter("repo_upload_file", files);
		uploadMethod(params, uploadHost);

	}

	/**
	 * Posts asynchronously through HttpUtils. Only onSuccess does any work; failures and progress
	 * are ignored.
	 */
	public void uploadMethod(final RequestParams params,
			final String uploadHost) {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				uploadHost, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {

					}


					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
							Log.i("0000",responseInfo.result);
						if (responseInfo.result != null) {

							// The response JSON is mapped onto Upload, whose data carries the new
							// small and full profile image URLs.
							Upload upload = new Gson().fromJson(
									responseInfo.result, Upload.class);
							 small_Img = upload.getData()
									.getProfileimageurlsmall();
							 img = upload.getData()
										.getProfileimageurl();

							try {
								users = MoodleApplication.db.findFirst(Selector
										.from(User.class)
										.where("user_id", "=",MoodleApplication.userId));
								

							} catch (Exception e2) {
								e2.printStackTrace();
								
							}
							// When no row exists a fresh User is created, so the URLs are still
							// stored.
							if (users == null || users.equals("")) {
								users = new User();
							}
							users.setSmallImageUrl(small_Img);
							users.setImageUrl(img);
							// Keeps the name already on the row; a freshly created User carries a
							// null name.
							users.setFullname(users.fullname);
							// Sets user_id so the row matches the query used in onCreateView.
							users.setUserId(Integer.parseInt(MoodleApplication.userId));
							try {
								MoodleApplication.db.saveOrUpdate(users);
							} catch (Exception e1) {
								e1.printStackTrace();
								
							}
							// Both caches are cleared so the next displayImage fetches the new
							// avatar instead of a cached copy.
							ImageLoader.getInstance().clearMemoryCache();
							ImageLoader.getInstance().clearDiskCache();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						
					}
				});

	}
	
}

/*
 * Sets up process-wide state at start-up: preferences, server URL and version, storage
 * directories, the xUtils database, the download manager, the crash handler and the image loader.
 * Most of it lives in public static fields that screens read directly, such as token, userId, db
 * and the directory paths. A root directory is chosen once, saved under the "moodle" preference
 * and reused on later starts while it still exists, and the record and file subfolders are made
 * under it. A change of database version drops and recreates every table in Constant.dbClass.
 */
package com.galvovex.moodle;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galvovex.moodle.download.DownloadManager;
import com.galvovex.moodle.download.DownloadService;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.SdcardUtils;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.lidroid.xutils.DbUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class MoodleApplication extends Application {
	// 判断SD卡是否存在
	public static boolean hasSD = false;
	// 数据库版本
	public static final int dbVersion = 6;
	// 数据库实例
	public static DbUtils db;
	// 授权信息
	public static String token;
	// 文件下载管理
	public static DownloadManager downloadManager;
	/**
	 * Filled by initConfig.
	 */
	public static String rootDIR = "", recordDIR = "", fileDIR = "";
	public static String RECORD = "record", FILE = "file";
	public SharedPreferences mySharedPreferences;
	public SharedPreferences myShare;
	/**
	 * Read from the "autologin" preferences in initURL; empty when none is stored.
	 */
	public static String userId;
	public static boolean flag = true;
	// 版本
	public static int version = 2;
	public static boolean isbackground = false;
	public static boolean isNotify = false;// 是否有消息提醒
	public static boolean isQuickLogin = false;// 是否快速登陆
	public static int notifyType;
	public static int classcount = 0;// 课程界面刷新次数
	public static int homecount = 0;
	public static int notifyTypeLarge;// 0，1，2，分别代表 全提示，显示提示铃声不显示提示
	// 3，显示提示不显示提示铃声
	public static int teacount = 0;// 老师界面刷新次数

	public static int msgcount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// initConfig must run first because it sets up the preferences that initURL and the
		// directory setup read.
		initConfig();
		initData();
		downloadManager = DownloadService
				.getDownloadManager(getApplicationContext());
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
		initImageLoader(getApplicationContext());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	private void initConfig() {
		mySharedPreferences = this.getSharedPreferences(
				"moodle", Context.MODE_PRIVATE);
		myShare = this.getSharedPreferences("autologin", Context.MODE_PRIVATE);
		// An empty value means no root directory has been saved yet.
		String tempdir = mySharedPreferences.getString("moodle", "");
		// 根据存储的版本号切换接口
		initURL();
		// A saved path is reused unless it has since been deleted, in which case a new one is
		// chosen.
		if ("".equals(tempdir)) {
			initDir();
		} else {
			rootDIR = tempdir;
			File file = new File(rootDIR);
			if (!file.exists()) {
				initDir();
			}
		}
		// With root ".../moodle" these become ".../moodle/record" and ".../moodle/file".
		recordDIR = rootDIR + File.separator + RECORD;
		File record = new File(recordDIR);
		if (!record.exists()) {
			record.mkdirs();
		}
		fileDIR = rootDIR + File.separator + FILE;
		File file = new File(fileDIR);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	/**
	 * 版本切换
	 */
	private void initURL() {
		String username = myShare.getString("userName", "");
		String password = myShare.getString("password", "");
		userId = myShare.getString("userId", "");

		// urlversion defaults to 2 and moodleid to 0. The site URL is empty when none is stored.
		Integer version = myShare.getInt("urlversion", 2);
		String site = mySharedPreferences.getString("urlmoodle", "");
		WsfunctionUrlHelper.editVersion(version);
		Log.i("aaa", "application reset");
		Constant.resetUrl(site, myShare.getInt("moodleid", 0) + "");
		HtmlActivity.changeServer(username, password);
		
	}
	/**
	 * sd卡的路径选择，优先选择存外存
	 */
	private void initDir() {
		SharedPreferences.Editor editor;
		// 获取第一个存储的路径
		String firstPath = SdcardUtils.getFirstExterPath();
		// 获取第二个存储的路径
		String secondPath = SdcardUtils.getSecondExterPath();
		// 首先使用第二个路径
		switch (1) {
		case 1:
			if (!"".equals(secondPath)) {
				rootDIR = secondPath + File.separator + "moodle";
				if (isCreated(rootDIR)) {
					editor = mySharedPreferences.edit();
					editor.putString("moodle", rootDIR);
					editor.commit();
					return;
				}
			}
		case 2:
			if (!"".equals(firstPath)) {
				rootDIR = firstPath + File.separator + "moodle";
				if (isCreated(rootDIR)) {
					editor = mySharedPreferences.edit();
					editor.putString("moodle", rootDIR);
					editor.commit();
					return;
				}
			}
		}
		// Reached only when neither external path was usable.
		rootDIR = this.getFilesDir().getAbsolutePath() + File.separator
				+ "moodle";
		if (isCreated(rootDIR)) {

		}
		editor = mySharedPreferences.edit();
		editor.putString("moodle", rootDIR);
		editor.commit();
	}
	/**
	 * 创建文件夹
	 * @param dir
	 * @return
	 */
	private boolean isCreated(String dir) {
		// An existing directory counts as created; otherwise the result of mkdirs is returned.
		File file = new File(dir);
		if (file.exists()) {
			return true;
		} else {
			return file.mkdirs();
		}
	}
	/**
	 * 初始数据库
	 */
	private void initData() {
		// Opens moodle.db at dbVersion. On a version change all data is discarded through clean.
		db = DbUtils.create(this, "moodle.db", dbVersion,
				new DbUtils.DbUpgradeListener() {

					@Override
					public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
						Log.i("bbb", "upgrade clean");
						clean();
					}

				});
		db.configAllowTransaction(true);
		db.configDebug(true);
	}

	/**
	 * 清空数据库
	 */
	public void clean() {
		// Dropping first matters, because createTableIfNotExist would otherwise keep an old table
		// as it is.
		dropTable();
		createTable();
		Log.i("bbb", "clean");
	}
	/**
	 * 创建表
	 * createTableIfNotExist(Class<?>
	 * entityType),创建数据表,首先检测数据表是否存在,若数据表存在,则不创建,若不存在,则创建
	 */
	private void createTable() {
		for (Class<?> cl : Constant.dbClass) {
			// A failure on one class is printed and the loop goes on to the rest.
			try {
				db.createTableIfNotExist(cl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * 删除表
	 */
	private void dropTable() {
		for (Class<?> cl : Constant.dbClass) {
			try {
				db.dropTable(cl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * 初始化图片加载器
	 * @param context
	 */
	private void initImageLoader(Context context) {
		// Threads run below normal priority, disk files get MD5 names in a 50 MB cache, memory
		// uses an LRU cache, and LIFO order loads the newest request first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024).memoryCache(new LruMemoryCache(5 * 1024 * 1024))
				.memoryCacheSize(10 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}
}

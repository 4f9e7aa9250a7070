/*
 * Lists the downloaded files of one course, chosen by the "course_id" and "course_name" extras, by
 * querying Content rows of that course with is_delete 0 and progress of at least 0. When that
 * query is empty, it fetches the course contents from the Moodle web service through HttpMamager.
 * It then parses them with Gson, stores chapters and offline files on a ThreadManager pool thread
 * and signals a main-thread Handler that reloads the list. Tapping a row opens its file, and
 * returning from the viewer sends a log entry for that file's module. The top image alternates
 * modes, setting the adapter's display mode and saving its checked items.
 */
package com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.adapter.LocalCourseAdapter;
import com.galvovex.moodle.beans.ChapterResult;
import com.galvovex.moodle.dao.impl.ChapterDaoImpl;
import com.galvovex.moodle.dao.impl.CourseDaoImpl;
import com.galvovex.moodle.dao.impl.OfflineFileDaoImpl;
import com.galvovex.moodle.entities.Chapter;
import com.galvovex.moodle.entities.Content;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.Module;
import com.galvovex.moodle.entities.OfflineFile;
import com.galvovex.moodle.utils.BeanAdapter;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.FileHelper;
import com.galvovex.moodle.utils.GsonUtils;
import com.galvovex.moodle.utils.HttpMamager;
import com.galvovex.moodle.utils.LogAxe;
import com.galvovex.moodle.utils.ThreadManager;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/***
 * 已下载课程的activity
 */
public class LocalCourse extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private TextView name;
	private String fullname;
	private String course_id;
	/**
	 * Rows currently shown; replaced by each query and indexed by position in onItemClick.
	 */
	private List<Content> list = new ArrayList<Content>();
	private List<Course> list1 = new ArrayList<Course>();
	private RelativeLayout local_course_return;
	private ImageView local_course_img;
	private ListView lv;
	private LocalCourseAdapter adapter;
	private ImageView local_exit;
	/**
	 * Created in init on the UI thread, so refreshView runs there even when saveDataToDB sends
	 * from a pool thread.
	 */
	private Handler handler;//用来更新ui
	/**
	 * Module of the file last opened from the list; postLog reads it when the viewer returns.
	 */
	private Module mModule;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.local_course);
		// init binds the views and creates the adapter and Handler, so it has to run before
		// name.setText and the query below use them.
		init();
		//接收传过来的课程的名字
		fullname = getIntent().getExtras().getString("course_name");
		course_id = getIntent().getExtras().getString("course_id");
		name.setText(fullname);
		//从数据库中查询相应的课程
		try {
			// An empty result hides the mode image and starts a network fetch; a non-numeric
			// course_id makes Integer.valueOf throw, which the catch below absorbs.
			list = MoodleApplication.db.findAll(Selector.from(Content.class).
					where("course_id","=",course_id)
					.and("is_delete","=",0).and("progress",">=",0));//这里只显示下载终点但是没有删除的课程
			//更新适配器
			if(null == list || list.size() < 1){
				local_course_img.setVisibility(View.INVISIBLE);
				//需要发送一个请求，拿到content的列表
				getData(Integer.valueOf(course_id));
			}else{
				refreshView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		local_course_return.setOnClickListener(this);
		local_course_img.setOnClickListener(this);
		lv.setOnItemClickListener(this);

	}

	/**
	 * Re-queries with the same filter; only a non-empty result shows the mode image and hands the
	 * rows to the adapter, so an empty result leaves the adapter with its previous list. A query
	 * exception leaves list unchanged.
	 */
	private void refreshView() {
		try {
			list = MoodleApplication.db.findAll(Selector.from(Content.class).
					where("course_id","=",course_id)
					.and("is_delete","=",0).and("progress",">=",0));//这里只显示下载终点但是没有删除的课程
		} catch (Exception e) {
			e.printStackTrace();
		}
		//更新适配器
		if(null == list || list.size() < 1) {
			local_course_img.setVisibility(View.INVISIBLE);
		}else{
			local_course_img.setVisibility(View.VISIBLE);
			adapter.setList(list);
			lv.setAdapter(adapter);
			adapter.notifyDataSetInvalidated();
		}
	}

	/**从网络请求数据
	 * */
	private void getData(final int courseId) {
		// Moodle web service parameters: course id, an option pair modname=resource, the session
		// token, JSON output, setting filter and the function name from WsfunctionUrlHelper.
		RequestParams params = new RequestParams();
		params.addBodyParameter("courseid",String.valueOf(courseId));
		params.addBodyParameter("options[0][name]","modname");
		params.addBodyParameter("options[0][value]","resource");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewsrestformat","json");
		params.addBodyParameter("moodlewssettingfilter","true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
		HttpMamager httpMamager = HttpMamager.getInstance();
		httpMamager.doPost(Constant.SITE_INFO_URL, params);
		httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {
			@Override
			public void onSuccess(String response) {
				List<String> stringList = LogAxe.cutLog(response);
				for(String s : stringList){
				}
				processData(response, courseId);
			}
		});
	}

	/**根据请求的数据的要求,创建实体类存储
	 * */
	private void processData(String response, final int courseId) {
		// Wrapping gives Gson an object with an items field matching ChapterResult.items; e.g.
		// [a,b] becomes {"items":[a,b]}.
		response = "{\"items\":"+response+"}";
		final ChapterResult chapterResult = GsonUtils.jsonTobean(response, ChapterResult.class);
		// Parsing runs on the calling thread, while the database writes go to the short pool; the
		// list refresh comes back through handler.
		ThreadManager.getShortPool().execute(new Runnable() {
			@Override
			public void run() {
				saveDataToDB(chapterResult,courseId);
			}
		});
	}

	/**数据保存到数据库
	 * */
	private void saveDataToDB(final ChapterResult chapterResult, int courseId) {
		// The locally stored course is looked up once and passed into every Chapter and
		// OfflineFile that BeanAdapter builds.
		Course course = CourseDaoImpl.getInstance().query(courseId);
		List<Chapter> chapterList = BeanAdapter.getChapterList(chapterResult.items, course);
		// Chapters are saved first because each item's Chapter is then read back by id and
		// attached to that item's offline files.
		ChapterDaoImpl.getInstance().insertOrUpdate(chapterList);
		for (ChapterResult.ChapterItem chapterItem : chapterResult.items) {
			Chapter chapter = ChapterDaoImpl.getInstance().queryById(chapterItem.id);
			List<OfflineFile> offlineFileList = BeanAdapter.getOfflineFileList(chapterItem.modules, chapter, course);
			OfflineFileDaoImpl.getInstance().insertOrUpdate(offlineFileList);
		}
		// What 0 is never read; any message makes handleMessage run refreshView on the main
		// thread.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.local_course_return:
			// The same result code 22 is set by a back key press in onKeyDown, so the caller sees
			// it on either way out.
			setResult(22);
			finish();
			break;
		case R.id.local_course_img:
			// Starting with editMode and checkAll both true, taps alternate. The first shows the
			// delete image, sets display mode false and leaves both flags false. The second shows
			// the editor image, sets display mode true, sets both flags true, then saves the
			// checked items and rebuilds the adapter.
			if(editMode){//如果是编辑模式
				local_course_img.setImageResource(R.drawable.delete);
				editMode = false;
				//此时且跳转为删除模式
				if(checkAll){
					adapter.setDisplayMode(false);
					checkAll = false;
					adapter.notifyDataSetInvalidated();
				}else{
					adapter.setDisplayMode(false);
					checkAll = true;
					adapter.notifyDataSetInvalidated();
				}
			}else{//此时是删除模式的时候
				local_course_img.setImageResource(R.drawable.editor);
				editMode = true;
				//如果此时已经全选了
				if(checkAll){
					adapter.setDisplayMode(false);
					checkAll = false;
					adapter.notifyDataSetInvalidated();
				}else{//没有全选
					adapter.setDisplayMode(true);
					checkAll = true;
					adapter.notifyDataSetInvalidated();
				}
				
				//将选中的证明是我想要删除的
				List<Content> checks = adapter.getChecks();//获得我选中的并且被删除的list
				// The items returned by getChecks are written back with saveOrUpdateAll; that list
				// is then cleared.
				try {
					//取消选中的项将该字段修改为false
					MoodleApplication.db.saveOrUpdateAll(checks);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				checks.clear();

				
				//好，到这里，我的删除集合里面存着我选择的并且被删除的item
				
				try {
					// Reloading with the list filter drops rows whose stored is_delete is no
					// longer 0; a new LocalCourseAdapter replaces the field, so later taps act on
					// that instance.
					list = MoodleApplication.db.findAll(Selector.from(Content.class).
							where("course_id","=",course_id)
							.and("is_delete","=",0).and("progress",">=",0));//这里只显示下载终点但是没有删除的课程
					adapter = new LocalCourseAdapter(LocalCourse.this,list);
					lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
		
	}
	/**
	 * Both flags start true and each tap changes them together, so after every tap they hold the
	 * same value.
	 */
	boolean editMode = true;//编辑模式
	boolean checkAll = true;//初始为全选模式
	public void init() {
		name = (TextView) findViewById(R.id.local_course_name);
		local_course_return = (RelativeLayout) findViewById(R.id.local_course_return);
		local_course_img = (ImageView) findViewById(R.id.local_course_img);
		lv = (ListView) findViewById(R.id.local_course_lv);
		local_exit = (ImageView) findViewById(R.id.local_exit);
		// Built over the still-empty list field; refreshView hands it the queried rows later.
		adapter = new LocalCourseAdapter(LocalCourse.this,list);
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				refreshView();
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) sets result 22; the default key handling
		// still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			setResult(22);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Rows without a file path are ignored. openFile is called twice: once as an existence
		// check, where null means the file is gone and a toast is shown, and once for the Intent
		// to launch.
		if(!TextUtils.isEmpty(list.get(position).getFilePath())){
			if(null == FileHelper.openFile(list.get(position).getFilePath())){
				Toast.makeText(LocalCourse.this, "该文件已不存在", Toast.LENGTH_SHORT).show();
			}else{
				// mModule must be set before launching, because onActivityResult calls postLog,
				// which reads it.
				mModule = list.get(position).getModule();
				Intent intent = FileHelper.openFile(list.get(position).getFilePath());
				startActivityForResult(intent,0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every request and result code, so a log entry is sent each time the viewer
		// returns.
		super.onActivityResult(requestCode, resultCode, data);
		//从打开的文件返回时,将日志发送至服务器
		postLog();
	}

	/**
	 * 此方法用于提交日志
	 * */
	private void postLog() {
		// Sends course id, mModule's name and its module id as contentid, with the token and JSON
		// format, as a GET through xUtils HttpUtils.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("courseid",course_id);// 课程id
		params.addBodyParameter("module",mModule.getModName());
		params.addBodyParameter("contentid",String.valueOf(mModule.getModuleId()));
		params.addBodyParameter("wsfunction",WsfunctionUrlHelper.getCOURSE_ADD_LOG());
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter","true");
		http.send(HttpRequest.HttpMethod.GET, Constant.SITE_INFO_URL, params, postLogResult);
	}
	
	/**
	 * Each stage only writes to Log under the "wqs" tag; nothing updates the UI or retries on
	 * failure.
	 */
	RequestCallBack<String> postLogResult = new RequestCallBack<String>() {
		
		@Override
		public void onStart() {
			Log.i("wqs","onStart................");
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			Log.i("wqs","onLoading............");
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("wqs","onSuccess.............");
		}

		@Override
		public void onFailure(HttpException exception, String msg) {
			Log.i("wqs","onFailure...........");
		}
	};
}

package com.galvovex.moodle.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.activity.LocalCourse;
import com.galvovex.moodle.adapter.LocalAdapter;
import com.galvovex.moodle.beans.ChapterResult;
import com.galvovex.moodle.dao.impl.ChapterDaoImpl;
import com.galvovex.moodle.dao.impl.CourseDaoImpl;
import com.galvovex.moodle.dao.impl.OfflineFileDaoImpl;
import com.galvovex.moodle.entities.Chapter;
import com.galvovex.moodle.entities.Content;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.OfflineFile;
import com.galvovex.moodle.utils.BeanAdapter;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.GsonUtils;
import com.galvovex.moodle.utils.HttpMamager;
import com.galvovex.moodle.utils.LogAxe;
import com.galvovex.moodle.utils.ThreadManager;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.XCustomListView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地课程列表
 */
public class LocalFragment extends Activity implements View.OnClickListener{
    private static final String TAG="LocalFragment";

    protected Context mContext = null;
    protected Activity mActivity = null;
    /**
     * 本地课程列表
     */
    public XCustomListView lv;
    /**
     * 课程列表
     */
    private List<Course> list;
    private List<Content> content;
    private LocalAdapter adapter;
    /**
     * 返回键
     */
    private ImageView local_exit;

    /**
     * 该课程下离线文件的数量
     */
    private long offlineCount;
    /**
     * 每门课程下离线文件的数量
     */
    private List<Long> offline_list_num = new ArrayList<Long>();
    /**
     * 统计文件总大小的中间变量
     */
    private List<Long> offline_list_size = new ArrayList<Long>();
    /**
     * 统计离线课程下所有文件大小
     */
    long totalSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_local);

        findViewById(R.id.local_exit).setOnClickListener(this);

        try{
            list=MoodleApplication.db.findAll(Course.class);

            offline_list_num.clear();
            //页面显示+离线提醒
            for (Course course:list){
                offlineCount= MoodleApplication.db.count(Selector.from(Content.class).where("course_id","=",course.getCourseId()).and("is_delete","=",0).and("progress",">=",0));
                offline_list_num.add(offlineCount);
            }
            for (int i = 0; i < list.size(); i++) {
                content = MoodleApplication.db.findAll(Selector.from(Content.class)
                        .where("course_id", "=", list.get(i).getCourseId()).and("is_delete", "=", 0).and("progress",">=",0));
                for (Content c : content) {
                    totalSize = totalSize + c.getFileSize();
                }
            }

            offline_list_size.add(totalSize);

            lv= (XCustomListView) findViewById(R.id.local_lv);
            lv.setPullRefreshEnable(true);
            lv.setPullLoadEnable(false);
            lv.setXListViewListener(new XCustomListView.IXListViewListener() {
                @Override
                public void onRefresh() {
                    Toast.makeText(LocalFragment.this,"正在刷新数据",Toast.LENGTH_SHORT).show();
                    //刷新处理
                    dbRefresh();
                    lv.stop();
                }

                @Override
                public void onLoadMore() {
                }
            });
            adapter = new LocalAdapter(this, list,offline_list_num);
            lv.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if ( arg2 > 0) {
                        // 跳转到离线章节列表
                        Intent intent = new Intent(LocalFragment.this, LocalCourse.class);
                        intent.putExtra("course_name", list.get(arg2 - 1).getFullName());
                        intent.putExtra("course_id", list.get(arg2 - 1).getCourseId() + "");
                        startActivityForResult(intent, 11);

                    }

                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==11&&resultCode==22){
            dbRefresh();
        }
    }

    public void dbRefresh(){
        try {
            list=MoodleApplication.db.findAll(Course.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //页面显示+离线提醒
        offline_list_num.clear();
        for (Course course:list){
            try {
                offlineCount= MoodleApplication.db.count(Selector.from(Content.class).where("course_id","=",course.getCourseId()).and("is_delete","=",0).and("progress",">=",0));

            } catch (Exception e) {
                e.printStackTrace();
            }
            offline_list_num.add(offlineCount);
        }
        adapter=new LocalAdapter(this, list, offline_list_num);
        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void initEvents() {

    }

    /**
     * 获取该课程下所有资源列表
     */
    private void getResByCourseId(){
        List<Integer> allId = CourseDaoImpl.getInstance().queryAllId();
        if (allId == null || allId.size() == 0) {
            Toast.makeText(mContext, "当前没有任何科目信息", Toast.LENGTH_LONG).show();
            return;
        }
        for (final Integer courseId : allId) {
            getData(courseId);
        }

    }

    private void getData(final int courseId) {
        RequestParams params=new RequestParams();
        params.addBodyParameter("courseid",String.valueOf(courseId));
        params.addBodyParameter("options[0][name]","modname");
        params.addBodyParameter("options[0][value]","resource");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewsrestformat","json");//返回JSON格式
        params.addBodyParameter("moodlewssettingfilter","true");
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());

        HttpMamager httpMamager=HttpMamager.getInstance();
        httpMamager.doPost(Constant.SITE_INFO_URL,params);
        httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {
            @Override
            public void onSuccess(String response) {
                List<String> strings = LogAxe.cutLog(response);
                for (String s : strings) {
                    Log.i(TAG, s);
                }
                processData(response, courseId);
            }
        });
    }

    private void processData(String response, final int courseId) {
        String json = "{\"items\":" + response + "}";
        final ChapterResult chapterResult = GsonUtils.jsonTobean(json, ChapterResult.class);
        ThreadManager.getShortPool().execute(new Runnable() {
            @Override
            public void run() {
                saveDataToDB(chapterResult, courseId);
            }
        });
    }

    private void saveDataToDB(ChapterResult chapterResult, int courseId) {
        Course course = CourseDaoImpl.getInstance().query(courseId);
        List<Chapter> chapterList = BeanAdapter.getChapterList(chapterResult.items, course);
        ChapterDaoImpl.getInstance().insertOrUpdate(chapterList);

        List<ChapterResult.ChapterItem> items = chapterResult.items;
        for (ChapterResult.ChapterItem chapterItem : items) {
            Chapter chapter = ChapterDaoImpl.getInstance().queryById(chapterItem.id);
            List<OfflineFile> offlineFileList =
                    BeanAdapter.getOfflineFileList(chapterItem.modules, chapter, course);
            OfflineFileDaoImpl.getInstance().insertOrUpdate(offlineFileList);
        }
    }

    public String getFragmentName(){
        return "LocalFragment";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.local_exit:
                finish();
                break;
        }
    }
}

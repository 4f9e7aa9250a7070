/*
 * Shows one course's name, an animated round progress indicator and its list of grade items.
 * onCreate reads courseId and the grade text from the intent before initViews builds the adapter,
 * and initGradeData needs that adapter. Grade items come from the local database; if there are
 * none, a web service request is posted and its reply is parsed and stored on a pool thread. For
 * each stored table, saveDataToDB posts a DbSavedEvent, which onEventMainThread receives to append
 * the rows and animate progress from the stored grade percentage.
 */
package com.galvovex.moodle;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovex.moodle.adapter.GradeAdapter;
import com.galvovex.moodle.beans.GradeResult;
import com.galvovex.moodle.dao.impl.CourseDaoImpl;
import com.galvovex.moodle.dao.impl.GradeDaoImpl;
import com.galvovex.moodle.dao.impl.GradeItemDaoImpl;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.Grade;
import com.galvovex.moodle.entities.GradeItem;
import com.galvovex.moodle.eventbus.DbSavedEvent;
import com.galvovex.moodle.utils.BeanAdapter;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.GsonUtils;
import com.galvovex.moodle.utils.HttpMamager;
import com.galvovex.moodle.utils.ThreadManager;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.RoundProgressBar;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.List;

@ContentView(R.layout.grade_activity2)
public class GradeActivity extends FragmentActivity {
    /**
     * Tags the DbSavedEvent posted by saveDataToDB, so onEventMainThread reacts only to events
     * this screen produced.
     */
    public static final String TAG = "GradeActivity";

    @ViewInject(R.id.course_info_name)
    private TextView courseName;
    @ViewInject(R.id.rp_course_progress)
    private RoundProgressBar courseProgress;
    @ViewInject(R.id.grade_act_listview)
    private ListView mListView;
    private GradeAdapter mAdapter;

    private Context mContext;
    /**
     * Stays 0 when the intent carries no "courseId" extra, and every lookup and request then uses
     * course 0.
     */
    private int courseId;
    /**
     * May be null; it is passed to the adapter and the progress bar as is.
     */
    private String sumGrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // Registration happens before initGradeData starts a request, so a DbSavedEvent from a
        // fast save is not missed; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        mContext = this;
        // courseId must be read first, since both following steps look up data by it.
        getExtraIntent();
        initViews();
        initGradeData();
    }

    private void initViews() {
        Course course = CourseDaoImpl.getInstance().query(courseId);
        courseName.setText(course.getFullName());
        mAdapter = new GradeAdapter(mContext, sumGrade);
        mListView.setAdapter(mAdapter);
    }

    private void getExtraIntent() {
        if (getIntent() != null) {
            courseId = getIntent().getIntExtra("courseId", 0);
            sumGrade = getIntent().getStringExtra("grade");
        }
    }

    private void initGradeData() {
        try {
            final Course course = MoodleApplication.db.findFirst(Selector.from(Course.class)
                    .where("course_id", "=", courseId));
            if (null != sumGrade) {
                courseProgress.setGrade(sumGrade);
            }
            if (null != course) {
                // The stored progress is text; a non-numeric value throws here and is caught
                // below, which skips the animation but still lets the grade list load.
                final int progress = Integer.valueOf(course.getProgress()).intValue();
                courseProgress.setGrade(sumGrade);
                // Steps the bar up by 1 every 50 ms until it reaches the stored value; for
                // example, progress 40 takes about 2 seconds.
                new Thread(new Runnable() {
                    int i = 0;

                    @Override
                    public void run() {
                        while (i < progress) {
                            i++;
                            courseProgress.setProgress(i);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<GradeItem> chapterList = GradeItemDaoImpl.getInstance().query(courseId);
        // Only an empty cache triggers a network fetch; cached rows are shown directly and nothing
        // is refetched.
        if (null == chapterList || chapterList.size() == 0) {

            RequestParams params = new RequestParams();
            params.addBodyParameter("courseid", String.valueOf(courseId));
            params.addBodyParameter("userid", MoodleApplication.userId);
            params.addBodyParameter("wstoken", MoodleApplication.token);
            params.addBodyParameter("moodlewsrestformat", "json");
            params.addBodyParameter("moodlewssettingfilter", "true");
            params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getGRADEREPORT_USER_GET_GRADES_TABLE());
            HttpMamager httpMamager = HttpMamager.getInstance();
            httpMamager.doPost(Constant.SITE_INFO_URL, params);
            // The success callback only hands the raw body to processData; list rows arrive later
            // through the event bus.
            httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {
                @Override
                public void onSuccess(String result) {
                    processData(result);
                }
            });
            // Returns with an empty list, which the DbSavedEvent handler fills once saving
            // finishes.
            return;

        } else {
            mAdapter.addToLast(chapterList);
        }

    }

    // 将api转入数据库
    private void processData(String result) {
        // An empty body, or any body containing "errorcode", is dropped silently and the list
        // stays empty.
        if (TextUtils.isEmpty(result) || result.contains("errorcode")) {
            // 出错了
            return;
        } else {
            // Parsing runs on the callback's thread, and only the database writes move to the
            // short pool.
            final GradeResult gradeResult = GsonUtils.jsonTobean(result, GradeResult.class);
            ThreadManager.getShortPool().execute(new Runnable() {
                @Override
                public void run() {
                    saveDataToDB(gradeResult);
                }
            });
        }

    }

    private void saveDataToDB(GradeResult gradeResult) {

        List<Grade> gradeList = BeanAdapter.getGradeList(gradeResult);
        // Grades are stored first so the user's grade row for this course can be read back and
        // attached to each grade item.
        GradeDaoImpl.getInstance().insertOrUpdate(gradeList);
        Grade grade = GradeDaoImpl.getInstance().query(MoodleApplication.userId, courseId);

        Course course = CourseDaoImpl.getInstance().query(courseId);
        // Each table in the reply is inserted and announced separately, so the adapter appends one
        // batch per table.
        int j = gradeResult.data.size();
        for (int i = 0; i < j; i++) {

            List<GradeItem> chapterList = BeanAdapter.getGradeChapterList(gradeResult.data.get(i).tabledata, grade,
                    course);

            GradeItemDaoImpl.getInstance().insert(chapterList);
            EventBus.getDefault().post(new DbSavedEvent(chapterList, TAG));
        }
    }

    public void onEventMainThread(DbSavedEvent event) {
        if (TAG.equals(event.tag)) {
            // The cast relies on saveDataToDB posting a list of GradeItem under this TAG.
            mAdapter.addToLast((List<GradeItem>) event.obj);

            try {
                final Grade grade = MoodleApplication.db.findFirst(Selector.from(Grade.class)
                        .where("course_id", "=", courseId));
                if (null != grade) {
                    // Here the bar animates to the grade's percentage, unlike initGradeData, which
                    // uses the course's progress field.
                    final int progress = grade.getPercentage();
                    new Thread(new Runnable() {
                        int i = 0;

                        @Override
                        public void run() {
                            while (i < progress) {
                                i++;
                                courseProgress.setProgress(i);
                                courseProgress.setGrade(sumGrade);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @OnClick(R.id.title_back_btn)
    public void goBack(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }
}

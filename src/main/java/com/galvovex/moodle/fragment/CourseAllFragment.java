/*
 * Shows one course's sections as groups of an expandable list, with each section's modules as its
 * children, all read from rows in the local database. The list data lives in mAllListView. The
 * constructor, getListData and the refresh callback rebuild it from CourseItem and Module rows.
 * The adapter reads it directly, so every change must be followed by notifyDataSetChanged.
 * getRefreshData fetches the course contents from the web service, writes them into the database
 * keyed by server ids, then rebuilds the list. Tapping a module opens a forum screen, downloads or
 * opens a resource file, or opens the module URL in HtmlActivity.
 */
package com.galvovex.moodle.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.CourseActivity;
import com.galvovex.moodle.HtmlActivity;
import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.TalkActivity;
import com.galvovex.moodle.entities.Content;
import com.galvovex.moodle.entities.Course;
import com.galvovex.moodle.entities.CourseItem;
import com.galvovex.moodle.entities.Module;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.FileHelper;
import com.galvovex.moodle.utils.MyAlertMessage;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 课程全部资料界面的Fragment
 */
public class CourseAllFragment extends Fragment implements ExpandableListView.OnChildClickListener {

    /**
     * Popup that holds the WebView built by initBrowser; onCreateView creates it only while it is
     * still null.
     */
    protected PopupWindow mBrowserPopupWindow;
    /**
     * WebView inside the popup; the popup's dismiss listener resets it to a blank white page.
     */
    protected WebView webView;

    /**
     * Hosting activity, set by the constructor or by onCreateView for a recreated fragment; a
     * successful refresh calls its setFragmentStatus.
     */
    protected CourseActivity activity;

    /**
     * Groups the adapter shows: only items with at least one module, each carrying its modules.
     * getGroupCount, getChildView and startOnClick all index into this list, so positions from the
     * list view are positions here.
     */
    protected List<CourseItem> mAllListView = new ArrayList<CourseItem>();
    /**
     * initListView makes this the same list object as mAllListView.
     */
    protected List<CourseItem> mListView = new ArrayList<CourseItem>();
    /**
     * Server id of the course; matched against the course_id column and sent as courseid in the
     * refresh request.
     */
    protected Integer courseId = 0;

    /**
     * Every CourseItem row of the course as last read from the database, including rows without
     * modules that mAllListView leaves out.
     */
    protected List<CourseItem> courseItemList;


    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday.
     */
    protected static String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    /**
     * URL the browser popup loads first; onPageFinished blanks the page whenever a load of this
     * same URL finishes.
     */
    public static String login = "";
    /**
     * Created in onCreateView and null before that; refreshData checks for null, the refresh
     * callback does not.
     */
    protected CourseItemListAdapter courseItemListAdapter;
    @ViewInject(R.id.course_item_list)
    public ExpandableListView courseItemListView;

    /**
     * Binds courseItemListView through the annotation injector before anything uses it. The
     * adapter is built only after the data is loaded, because its constructor sizes its per-child
     * flags from mAllListView as it is at that moment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.course_all_fragment, container,
                false);
        // The @ViewInject field stays null until this call binds it to the inflated layout.
        ViewUtils.inject(this, view);

        // Recreated by the system: the course id comes back from the arguments, and the items
        // are loaded here instead of in the constructor.
        if (activity == null && getArguments() != null) {
            courseId = getArguments().getInt("courseId");
            activity = (CourseActivity) getActivity();
            getListData();
        }

        // Sets type to 3 before the adapter draws any child, so children show the read marker
        // rather than the type icon.
        initListView(view);
        courseItemListAdapter = new CourseItemListAdapter(inflater.getContext());
        courseItemListView.setAdapter(courseItemListAdapter);
        courseItemListView.setOnChildClickListener(this);

        // The popup belongs to the fragment instance and outlives its views, so a second
        // onCreateView reuses the browser built the first time.
        if (mBrowserPopupWindow == null) {
            initBrowser();
        }
        return view;
    }

    /**
     * Used when the system recreates the fragment; onCreateView then loads the items.
     */
    public CourseAllFragment() {
    }

    /**
     * Loads the course's items from the local database while the fragment is constructed, so the
     * list exists before onCreateView. Items without any module are left out. The course id is
     * kept in the arguments for a recreated fragment.
     */
    public CourseAllFragment(Integer courseId, CourseActivity activity) {

        if (this.courseId != courseId) {
            try {
                courseItemList = MoodleApplication.db.findAll(Selector.from(
                        CourseItem.class).where("course_id", "=", courseId));
                if (courseItemList != null && courseItemList.size() > 0) {
                    for (CourseItem item : courseItemList) {
                        if (item != null) {
                            // Modules are found by the item's server id (itemId) in the
                            // course_item_id column, not by the item's local primary key.
                            List<Module> modules = MoodleApplication.db.findAll(Selector
                                    .from(Module.class)
                                    .where("course_item_id", "=", item.getItemId()));
                            if (modules != null && modules.size() > 0) {
                                mAllListView.add(item);
                                item.setModules(modules);

                            }
                        }

                    }

                }
            } catch (Exception e) {
                // A database failure leaves mAllListView empty or partly filled; the fragment is
                // still built.
                e.printStackTrace();

            }

        }

        // Assigned only after the load, so the guard above compared against the field's starting
        // value of 0.
        this.courseId = courseId;
        this.activity = activity;
        // The arguments let onCreateView find the course id again when the fragment is recreated
        // through the empty constructor.
        Bundle args = new Bundle();
        args.putInt("courseId", courseId);
        setArguments(args);
    }


    protected void initListView(View view) {

        // Keeps every module, as a refresh does, and sets type 3, so getChildView takes its default
        // read-status branch. mListView becomes the same list object, not a copy.
        this.type = 3;
        mListView = mAllListView;
    }

    /**
     * Filters mAllListView in place, keeping only modules whose modName matches ignoring case, and
     * records type for getChildView; type 0 also keeps videofile modules. Each item's module list
     * is replaced, so dropped modules are gone until the next reload. Example: for modName
     * "resource" and type 1, an item with resource, forum and quiz keeps only the resource; an
     * item with only a forum ends up empty and is removed.
     */
    protected void initData(String modName, int type) {

        this.type = type;
        for (CourseItem item : mAllListView) {
            if (item != null) {
                List<Module> temp = new ArrayList<Module>();
                for (Module m : item.getModules()) {
                    if (modName.equalsIgnoreCase(m.getModName())
                            || (type == 0
                            && "videofile".equalsIgnoreCase(m.getModName()))) {
                        if (type == 0
                                && "videofile".equalsIgnoreCase(m.getModName())) {
                            Log.i("vd", "videofile被调用");
                        }
                        temp.add(m);
                    }
                }
                item.setModules(temp);
            }

        }

        // Walks backwards so removing index i does not shift items that are still to be checked.
        for (int i = mAllListView.size() - 1; i >= 0; i--) {
            if (mAllListView.get(i).getModules() == null
                    || mAllListView.get(i).getModules().size() == 0) {
                mAllListView.remove(i);

            }
        }

    }

    /**
     * Hook that runs after a refresh rebuilds mAllListView and before the adapter is notified; it
     * does nothing here.
     */
    protected void refreshInitData() {
    }

    /**
     * Redraws from the current mAllListView; before onCreateView has created the adapter, it does
     * nothing.
     */
    public void refreshData() {
        if (courseItemListAdapter != null)
            courseItemListAdapter.notifyDataSetChanged();
    }

    /**
     * Posts a form request for the course contents, asking for JSON output and sending the user
     * token and the function name from WsfunctionUrlHelper. The reply goes to getAllDataCallBack,
     * so this method returns before any data changes.
     */
    public void getRefreshData() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("courseid", courseId + "");
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("wsfunction",
                WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
                getAllDataCallBack);

    }

    /**
     * Toasts mark the start, success and failure of a refresh; on success the callback also writes
     * the reply to the database and rebuilds the list.
     */
    RequestCallBack<String> getAllDataCallBack = new RequestCallBack<String>() {

        public void onStart() {

            Toast.makeText(getActivity(), "开始刷新", Toast.LENGTH_SHORT).show();
        }

        public void onSuccess(ResponseInfo<String> responseInfo) {

            // The anonymous TypeToken keeps the generic element type, so Gson builds CourseItem
            // objects rather than plain maps.
            TypeToken<List<CourseItem>> typeToken = new TypeToken<List<CourseItem>>() {
            };
            List<CourseItem> itemList = gson.fromJson(responseInfo.result,
                    typeToken.getType());
            Course course = null;
            try {
                course = MoodleApplication.db.findFirst(Selector.from(Course.class)
                        .where("course_id", "=", courseId));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Without a local course row, a bare one keeps the rows under this course id.
            if (course == null) {
                course = new Course();
                course.setCourseId(courseId);
            }
            try {
                // Each server item is upserted. The server id moves into itemId, and id becomes
                // the primary key of the local row with that itemId, or null so saveOrUpdate
                // inserts a new row. Example: server item 57 whose local row has id 3 is saved
                // with id 3 and itemId 57, which updates that row.
                for (CourseItem c : itemList) {

                    c.setCourse(course);

                    CourseItem cItem = MoodleApplication.db
                            .findFirst(Selector.from(CourseItem.class).where(
                                    "item_id", "=", c.getId()));
                    c.setItemId(c.getId());
                    if (cItem == null)
                        c.setId(null);
                    else
                        c.setId(cItem.getId());
                    MoodleApplication.db.saveOrUpdate(c);

                    // Modules follow the same scheme, matched on module_id, and are linked to
                    // their item, which already holds its local id, before saving.
                    for (Module m : c.getModules()) {
                        m.setModuleId(m.getId());
                        m.setCourseItem(c);
                        Module cModule = MoodleApplication.db.findFirst(Selector
                                .from(Module.class).where("module_id", "=",
                                        m.getId()));
                        if (cModule == null)
                            m.setId(null);
                        else
                            m.setId(cModule.getId());

                        MoodleApplication.db.saveOrUpdate(m);

                        // Each file row is matched by its URL within the module. Every refreshed
                        // file is stored with progress -1, isDelete 0 and no path, so download()
                        // treats it as not downloaded and picks a new file name.
                        if (m.getContents() != null) {
                            for (Content file : m.getContents()) {
                                file.setModule(m);
                                file.setProgress(-1);
                                file.setIsDelete(0);
                                file.setFilePath(null);
                                file.setTypeIconUrl(m.getIcon());
                                Content cFile = MoodleApplication.db.findFirst(Selector
                                        .from(Content.class)
                                        .where("fileurl", "=", file.getFileUrl())
                                        .and("module_id", "=", m.getModuleId()));
                                if (cFile == null)
                                    file.setId(null);
                                else
                                    file.setId(cFile.getId());
                                MoodleApplication.db.saveOrUpdate(file);

                            }

                        }
                    }

                }
            } catch (Exception e) {
                // An exception stops the saving partway, but the list below is still rebuilt from
                // whatever the database holds.
                e.printStackTrace();
            }

            // Same rebuild as getListData, followed by the hook, the adapter refresh and the
            // notice to the activity. If the database returns no items, the old list stays and no
            // success toast appears.
            try {
                courseItemList = MoodleApplication.db.findAll(Selector.from(
                        CourseItem.class).where("course_id", "=", courseId));
                if (courseItemList != null && courseItemList.size() > 0) {

                    mAllListView.clear();

                    for (CourseItem item : courseItemList) {
                        if (item != null) {
                            List<Module> modules = MoodleApplication.db.findAll(Selector
                                    .from(Module.class)
                                    .where("course_item_id", "=", item.getItemId()));
                            if (modules != null && modules.size() > 0) {
                                mAllListView.add(item);
                                item.setModules(modules);
                            }
                        }

                    }
                    refreshInitData();
                    courseItemListAdapter.notifyDataSetChanged();

                    if (activity != null) {
                        activity.setFragmentStatus();
                    }

                    Toast.makeText(getActivity(), "刷新成功", Toast.LENGTH_SHORT)
                            .show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Only shows a toast; the database and the list stay as they were.
        public void onFailure(HttpException arg0, String arg1) {
            Toast.makeText(getActivity(), "刷新失败", Toast.LENGTH_SHORT).show();

        }

        ;

    };

    /**
     * 从本地数据库重新加载课程条目
     */
    public void getListData() {

        try {
            courseItemList = MoodleApplication.db.findAll(Selector.from(
                    CourseItem.class).where("course_id", "=", courseId));
            // An empty or missing result leaves the current list in place rather than clearing it.
            if (courseItemList != null && courseItemList.size() > 0) {

                mAllListView.clear();

                for (CourseItem item : courseItemList) {
                    if (item != null) {
                        List<Module> modules = MoodleApplication.db.findAll(Selector
                                .from(Module.class)
                                .where("course_item_id", "=", item.getItemId()));
                        if (modules != null && modules.size() > 0) {
                            mAllListView.add(item);
                            item.setModules(modules);
                        }
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds from the database and redraws; the adapter's per-child flags, built in its
     * constructor, are not resized.
     */
    public void reloadFromDb() {
        getListData();
        refreshData();
    }

    /**
     * Gson解析器
     */
    private Gson gson = new Gson();

    /**
     * Dispatches on the modName of the module at the tapped position, ignoring case. A forum opens
     * TalkActivity with the forum instance id, name, summary and reply count. A resource starts a
     * download or opens the saved file. Any other module opens its URL in HtmlActivity, or shows a
     * toast when it has no URL.
     */
    private void startOnClick(int groupPosition, int childPosition) {
        Module m = mAllListView.get(groupPosition).getModules()
                .get(childPosition);
        String modName = m.getModName();

        if ("forum".equalsIgnoreCase(modName)) {
            Intent intent = new Intent(getActivity(), TalkActivity.class);
            Bundle bundle = new Bundle();

            bundle.putInt("id", m.getInstance());
            bundle.putString("title", m.getName());
            bundle.putString("summary", m.getSummary());
            bundle.putString("numreplies", m.getNumreplies());

            intent.putExtras(bundle);
            startActivity(intent);
        } else if ("resource".equalsIgnoreCase(modName)) {
            // The progress bar is dismissed when the download ends, a downloaded file opens or
            // nothing is queued.
            MyAlertMessage.showProgressBar(getString(R.string.uploading),
                    getActivity());
            download(m);
        } else {
            if (TextUtils.isEmpty(m.getUrl())) {
                Toast.makeText(getActivity(), "链接无效", Toast.LENGTH_SHORT).show();
            } else
                startBrowser(m.getUrl());
        }

    }

    /**
     * 下载文件
     *
     * @param item
     */
    private void download(Module item) {
        // Only resource modules are downloaded; whatever is not queued below closes the progress
        // bar at the end.
        if ("resource".equalsIgnoreCase(item.getModName())) {
            // The Content row is found by module id alone, so for a module with several files the
            // first row the query returns decides.
            Content content = null;
            try {
                // 判断下载过这个文件
                content = MoodleApplication.db.findFirst(Selector
                        .from(Content.class)
                        .where("module_id", "=", item.getModuleId()));
            } catch (Exception e) {
                e.printStackTrace();

            }
            if (content == null || content.isDelete == 1)// 被手动删除的允许下载
            {

            } else {
                // 已下载完成的直接打开，未完成的允许重下载
                if (100 == content.getProgress()) {
                    MyAlertMessage.dismissProgress();
                    open(content.getFilePath());
                    return;
                } else if (content.getProgress() >= 0
                        && 100 > content.getProgress()) {
                }
            }
            // Looks up the same row again. Without any row for the module nothing is queued, and
            // the method ends with the failure toast.
            Content file = null;
            try {
                // 判断下载过这个文件
                file = MoodleApplication.db.findFirst(Selector.from(Content.class)
                        .where("module_id", "=", item.getModuleId()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != file) {
                try {
                    String filePath = file.getFilePath();
                    String fileName;
                    // A new file name keeps the extension from the last dot, dot included, behind
                    // a random UUID, so files with the same name don't collide. Example:
                    // slides.pptx becomes <uuid>.pptx under MoodleApplication.fileDIR. A name
                    // without a dot makes substring throw; the catch then leads to the failure
                    // toast. With a stored path, the name is the part after the last separator,
                    // and the file is fetched again to that place.
                    if (filePath == null) {
                        String extend = file.getFileName().substring(
                                file.getFileName().lastIndexOf("."));
                        fileName = UUID.randomUUID().toString() + extend;
                        filePath = MoodleApplication.fileDIR + File.separator
                                + fileName;
                    } else {
                        fileName = filePath.substring(filePath
                                .lastIndexOf(File.separator) + 1);
                    }
                    // The user token is appended as a query parameter to the stored file URL.
                    String url = file.getFileUrl() + "&token="
                            + MoodleApplication.token;
                    // The row is saved with progress 0 and the target path before the download is
                    // queued, because the success callback finds the row again by this path.
                    file.setProgress(0);
                    file.setIsDelete(0);
                    file.setFilePath(filePath);
                    MoodleApplication.db.saveOrUpdate(file);
                    MoodleApplication.downloadManager.addNewDownload(url,
                            fileName, filePath, true, false,
                            new RequestCallBack<File>() {

                                public void onStart() {

                                }

                                // Marks the row whose path equals the downloaded file's absolute
                                // path as complete and records its size, so the next tap opens the
                                // file directly instead of downloading it again.
                                public void onSuccess(ResponseInfo<File> response) {
                                    File file = response.result;
                                    if (file != null) {
                                        try {
                                            Content cFile = MoodleApplication.db.findFirst(Selector
                                                    .from(Content.class)
                                                    .where("filepath",
                                                            "=",
                                                            file.getAbsolutePath()));
                                            long size = FileHelper
                                                    .getFileSize(file
                                                            .getAbsoluteFile());
                                            cFile.setFileSize(size);
                                            cFile.setProgress(100);
                                            MoodleApplication.db.saveOrUpdate(cFile);
                                            MyAlertMessage.dismissProgress();

                                            open(file.getAbsolutePath());

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }

                                public void onFailure(HttpException arg0,
                                                      String arg1) {
                                    MyAlertMessage.dismissProgress();
                                    Toast.makeText(getActivity(), "下载失败",
                                            Toast.LENGTH_SHORT).show();

                                }

                                public void onLoading(long total, long current,
                                                      boolean isUploading) {

                                }

                            });
                    // Returning skips the failure toast below; the progress bar stays up until a
                    // callback dismisses it.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        // Reached when the module is not a resource, has no Content row, or building the download
        // threw.
        MyAlertMessage.dismissProgress();
        Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * A null result from FileHelper.openFile is reported as a file that no longer exists;
     * otherwise the intent it builds is started. openFile is called twice, once to test and once
     * to get the intent. A null or empty path does nothing.
     */
    private void open(String file) {
        if (!TextUtils.isEmpty(file)) {
            if (FileHelper.openFile(file) == null) {
                Toast.makeText(getActivity(), "该文件已不存在", Toast.LENGTH_SHORT)
                        .show();
            } else {
                Intent intent = FileHelper.openFile(file);
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Replaces whatever the WebView shows with an empty white page.
     */
    protected void clearBrowser() {
        String html = "<!DOCTYPE html><html><body bgcolor='white'></body></html>";
        webView.loadData(html, "text/html", "utf-8");
    }

    /**
     * 初始化浏览器
     */
    @SuppressWarnings("deprecation")
    protected void initBrowser() {
        LayoutInflater mLayoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = (LinearLayout) mLayoutInflater.inflate(R.layout.html,
                null);
        // The inflated layout supplies the WebView and a return icon that dismisses the popup.
        webView = (WebView) ll.findViewById(R.id.html);
        ll.findViewById(R.id.return_icon).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mBrowserPopupWindow.dismiss();
                    }
                });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(params);
        WebSettings setting = webView.getSettings();
        // JavaScript and plugins are turned on for pages loaded in the popup.
        setting.setJavaScriptEnabled(true);
        setting.setPluginState(WebSettings.PluginState.ON);
        // Links load inside this same WebView instead of being handed to another app; returning
        // true tells the WebView the load was handled here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Finishing a load of the login URL blanks the page.
                if (login.equals(url))
                    clearBrowser();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

        });

        // The final false makes the popup not focusable when it is created; showPopWindow turns
        // focus on when it is shown.
        mBrowserPopupWindow = new PopupWindow(ll,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, false);
        mBrowserPopupWindow.setOnDismissListener(onDismissListener);

        webView.loadUrl(login);
    }

    /**
     * On dismiss the page is blanked and cleared, so reopening the popup does not show the last
     * page.
     */
    PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            clearBrowser();
            webView.clearView();
        }
    };

    /**
     * 显示PopWindow
     */
    @SuppressWarnings("deprecation")
    protected void showPopWindow() {
        // A background is set and outside touches and focus are enabled, so a touch outside or the
        // back key can close the popup; update applies the flags changed after showAtLocation to
        // the window already on screen.
        mBrowserPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mBrowserPopupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        mBrowserPopupWindow.setOutsideTouchable(true);
        mBrowserPopupWindow.setFocusable(true);
        mBrowserPopupWindow.getContentView().requestFocus();
        mBrowserPopupWindow.update();
    }

    /**
     * Opens the module link in HtmlActivity, passed as the url extra.
     */
    private void startBrowser(String url) {
        Intent intent = new Intent(getActivity(), HtmlActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * -1 until initListView or initData sets it. In getChildView, 0 to 2 show the resource-type icon and any other
     * value shows the read-status marker.
     */
    private int type = -1;

    /**
     * Returning false lets the list view still run its own default click handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {

        startOnClick(groupPosition, childPosition);
        Log.d("aaa", "child=" + groupPosition);
        return false;
    }

    /**
     * Reads mAllListView directly: groups are course items and children are their modules.
     * getGroup and getChild return null and every id is 0, so callers must look items up in
     * mAllListView by position.
     */
    public class CourseItemListAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater mInflater;

        public CourseItemListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            if (mAllListView == null || mAllListView.size() <= 0) {
                return;
            }
            // isLoadingList gets one list of false flags per group, with one flag per module,
            // sized to the data at construction.
            for (int i = 0; i < mAllListView.size(); i++) {
                List<Boolean> list = new ArrayList<Boolean>();
                for (int j = 0; j < mAllListView.get(i).getModules().size(); j++) {
                    list.add(false);
                }
                isLoadingList.add(list);
            }
        }

        @Override
        public int getGroupCount() {
            return mAllListView.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mAllListView.get(groupPosition).getModules().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Reuses the holder kept in the row's tag; a row is inflated and injected only when no
         * recycled view is passed in. The arrow image follows isExpanded.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            CourseItemHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.course_first_item,
                        null);
                holder = new CourseItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            }

            holder = (CourseItemHolder) convertView.getTag();
            holder.name.setText(mAllListView.get(groupPosition).getName());
            if (isExpanded) {
                holder.extend.setImageResource(R.drawable.narrow_up);
            } else {
                holder.extend.setImageResource(R.drawable.narrow_down);
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            CourseModuleItemHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.course_second_item,
                        null);
                holder = new CourseModuleItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            }
            holder = (CourseModuleItemHolder) convertView.getTag();

            Module m = mAllListView.get(groupPosition).getModules()
                    .get(childPosition);
            // A viewtime of 0 hides the date label, though its text is still set below.
            if (0 == m.getViewtime()) {
                holder.viewTime.setVisibility(View.INVISIBLE);
            } else {
                holder.viewTime.setVisibility(View.VISIBLE);
            }
            // Types 0 to 2 show the type icon. Any other value, including the 3 set by
            // initListView, shows the read marker: a blue circle and course colour when viewtime
            // is above 0, otherwise a plain circle and grey text. The connecting lines are hidden
            // above the first child and below the last child of the group.
            switch (type) {
                case 0:
                case 1:
                case 2:
                    holder.resType.setVisibility(View.VISIBLE);
                    holder.readStatus.setVisibility(View.INVISIBLE);
                    break;
                default:
                    holder.resType.setVisibility(View.INVISIBLE);
                    holder.readStatus.setVisibility(View.VISIBLE);
                    if (m.getViewtime() > 0) {
                        holder.ivReadStatus.setImageResource(R.drawable.icon_circle_blue);
                        holder.name.setTextColor(getResources().getColor(R.color.course_num));
                    } else {
                        holder.ivReadStatus.setImageResource(R.drawable.icon_circle);
                        holder.name.setTextColor(getResources().getColor(R.color.text_gray));
                    }

                    if (childPosition == 0) {
                        holder.line_above.setVisibility(View.INVISIBLE);
                    } else {
                        holder.line_above.setVisibility(View.VISIBLE);
                    }

                    if (childPosition == mAllListView.get(groupPosition)
                            .getModules().size() - 1) {
                        holder.line_below.setVisibility(View.INVISIBLE);
                    } else {
                        holder.line_below.setVisibility(View.VISIBLE);
                    }

                    break;
            }
            holder.name.setText(m.getName());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd ");
            // viewtime is taken as seconds and multiplied by the long 1000L, so the product is
            // computed as a long. Example: 1,000,000,000 seconds becomes 1,000,000,000,000
            // milliseconds.
            Date date = new Date(m.getViewtime() * 1000L);
            holder.viewTime.setText(sdf.format(date));

            // Icon and counters follow modName. A resource picks its icon from the file extension,
            // a quiz shows its grade, a forum shows its reply count as the topic count, and an
            // assignment shows the submit label; any other type gets the generic icon.
            if ("resource".equalsIgnoreCase(m.getModName())) {
                setResBackground(holder.resType, m);
                holder.topicNum.setVisibility(View.GONE);
                holder.submit.setVisibility(View.GONE);
            } else if ("quiz".equalsIgnoreCase(m.getModName())) {
                holder.resType.setBackgroundResource(R.drawable.ic_test);
                holder.topicNum.setVisibility(View.VISIBLE);
                holder.submit.setVisibility(View.GONE);
                holder.topicNum.setText("得分：" + m.getGrade());
            } else if ("forum".equalsIgnoreCase(m.getModName())) {
                holder.resType.setBackgroundResource(R.drawable.ic_talk);
                holder.topicNum.setVisibility(View.VISIBLE);
                holder.submit.setVisibility(View.GONE);
                holder.topicNum.setText("话题数量：" + m.getNumreplies() + "个");
            } else if ("assign".equalsIgnoreCase(m.getModName())) {
                holder.topicNum.setVisibility(View.GONE);
                holder.resType.setBackgroundResource(R.drawable.ic_hw);
                holder.submit.setVisibility(View.VISIBLE);
            } else {
                holder.submit.setVisibility(View.GONE);
                holder.topicNum.setVisibility(View.GONE);
                holder.resType.setBackgroundResource(R.drawable.icon_data);
            }
            // Status codes 0, 1 and 2 map to not submitted, not graded and graded. Any other value
            // leaves the label's earlier text, which a recycled row may still carry.
            if (m.getAssiginstatus() != null) {
                if ("0".equals(m.getAssiginstatus())) {
                    holder.submit.setText("未提交");
                } else if ("1".equals(m.getAssiginstatus())) {
                    holder.submit.setText("未评分");
                } else if ("2".equals(m.getAssiginstatus())) {
                    holder.submit.setText("已评分");
                }
            }

            // The download button is tagged with the child position only, not the group position.
            holder.download.setTag(childPosition);

            return convertView;

        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * One flag list per group, filled by the adapter constructor.
         */
        List<List<Boolean>> isLoadingList = new ArrayList<List<Boolean>>();


        /**
         * Extension found by the last setResBackground call, kept between calls.
         */
        private String sub;

        /**
         * Looks up the module's first Content row by module id and picks an icon from the text
         * after the last dot, ignoring case. Example: in notes.v2.pdf the last dot is at index 8,
         * so sub is pdf and the pdf icon is used. A name without a dot gives the whole name as
         * sub. A name ending in a dot returns early. A missing row throws inside the try, and the
         * view keeps its previous background.
         */
        private void setResBackground(ImageView view, Module m) {
            Content file;
            try {
                file = MoodleApplication.db.findFirst(Selector.from(Content.class)
                        .where("module_id", "=", m.getModuleId()));
                int of = file.getFileName().lastIndexOf(".");

                sub = file.getFileName().substring(of + 1);
                if (TextUtils.isEmpty(sub))
                    return;
                if ("doc".equalsIgnoreCase(sub) || "wps".equalsIgnoreCase(sub)
                        || "docx".equalsIgnoreCase(sub)) {
                    view.setBackgroundResource(R.drawable.word);
                } else if ("pdf".equalsIgnoreCase(sub)) {
                    view.setBackgroundResource(R.drawable.pdf);
                } else if ("ppt".equalsIgnoreCase(sub)) {
                    view.setBackgroundResource(R.drawable.ppt);
                } else if ("mp4".equalsIgnoreCase(sub)) {
                    view.setBackgroundResource(R.drawable.video);
                } else if ("rar".equalsIgnoreCase(sub)
                        || "zip".equalsIgnoreCase(sub)) {
                    view.setBackgroundResource(R.drawable.word);
                } else if ("jpg".equalsIgnoreCase(sub)
                        || "gif".equalsIgnoreCase(sub)
                        || "png".equalsIgnoreCase(sub)
                        || "jpeg".equalsIgnoreCase(sub)) {
                    view.setBackgroundResource(R.drawable.word);
                } else if ("txt".equalsIgnoreCase(sub)) {
                    view.setBackgroundResource(R.drawable.word);
                } else {
                    view.setBackgroundResource(R.drawable.word);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Views of a group row, bound by ViewUtils.inject and kept in the row's tag.
     */
    private class CourseItemHolder {
        @ViewInject(R.id.course_item_name)
        private TextView name;
        @ViewInject(R.id.course_item_img)
        private ImageView extend;
    }

    /**
     * Views of a module row, bound the same way and reused through the row's tag.
     */
    private class CourseModuleItemHolder {
        @ViewInject(R.id.course_item_name)
        private TextView name;
        @ViewInject(R.id.textView_viewtime)
        private TextView viewTime;
        @ViewInject(R.id.course_item_second_img)
        private ImageView resType;
        @ViewInject(R.id.course_item_download)
        private Button download;
        @ViewInject(R.id.textView_topic_number)
        private TextView topicNum;
        @ViewInject(R.id.textView_submit)
        private TextView submit;
        @ViewInject(R.id.layout_read_status)
        private LinearLayout readStatus;
        @ViewInject(R.id.iv_read_status)
        private ImageView ivReadStatus;
        @ViewInject(R.id.line_below)
        private View line_below;
        @ViewInject(R.id.line_above)
        private View line_above;
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives the
     * WEEK index. Example: a Monday gives 2 and WEEK[1]. The weekday is taken in the time zone of
     * Calendar.getInstance.
     */
    public static String DateToWeek(Date datetime) {
        Calendar cal = Calendar.getInstance(); // 获得一个日历
        cal.setTime(datetime);
        int w = cal.get(Calendar.DAY_OF_WEEK); // 指示一个星期中的某天。
        if (w >= 1 && w <= 7) {
            return WEEK[w - 1];
        } else {
            return null;

        }

    }

}

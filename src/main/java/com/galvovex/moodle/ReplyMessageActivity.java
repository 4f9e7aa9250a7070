/*
 * Shows one forum discussion, its opening post in a header and the replies in a list, and lets the
 * user refresh it or reply to it. onCreate takes the discussion id from the extras and asks the
 * Moodle web service for the discussion's posts. replyInfoResult writes the returned description
 * and posts into the local database, matched on their server ids. It then calls dbfind to read
 * them back and ui to fill the header. The adapter reads the list field on every call, so dbfind
 * only has to swap that field and notify. A reply made in ReplyActivity comes back through
 * onActivityResult, which reloads the discussion and marks this screen's result for its caller.
 */
package com.galvovex.moodle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.adapter.viewholder.ViewHolder;
import com.galvovex.moodle.beans.ReplyList;
import com.galvovex.moodle.entities.ReplyDescription;
import com.galvovex.moodle.entities.ReplyPosts;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.NoScrollListView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The header views are filled only from desc, and the reply rows only from list; both are set by
 * dbfind.
 */
public class ReplyMessageActivity extends FragmentActivity implements View.OnClickListener {
    private ScrollView mScrollView;
    private NoScrollListView mListView;
    private RListViewAdapter adapter;
    private RelativeLayout back;
    private TextView title, reply, qtime, topTitle;
    private Intent intent;
    private ImageView refresh;

    private ImageView publishHead;
    private TextView publishPeople;
    private TextView publishContent;
    private ReplyDescription desc;
    private DisplayImageOptions options;
    private Gson gson = new Gson();
    /**
     * Starts empty so the adapter can report zero rows before the first server response arrives.
     */
    private List<ReplyPosts> list = new ArrayList<ReplyPosts>();
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1 and Saturday
     * as 7.
     */
    private static String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private int id;
    private int userid;
    private String titleName;
    /**
     * Formats post timestamps once they have been turned into milliseconds, for example as
     * 2017-07-14 02:40.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        Bundle bundle = intent.getExtras();
        // This id is used both as the discussionid request parameter and as the discussion filter
        // for the local rows.
        id = bundle.getInt("id");
        titleName = bundle.getString("title");
        userid = bundle.getInt("userid");
        setContentView(R.layout.activity_reply_message);
        initImageLoaderOption();
        initView();
        // The request answers through replyInfoResult, which uses the adapter; the adapter is
        // created right after this call, before that callback reaches it.
        getReplyInfo();
        adapter = new RListViewAdapter();
        mListView.setAdapter(adapter);
    }

    /**
     * Loads the discussion from the local store. It falls back to a new server request when the
     * description or the post list is missing. A database exception is only printed, which leaves
     * list and desc as they were.
     */
    public void dbfind() {
        try {
            // The second argument of orderBy is xUtils' descending flag, so the newest posts come
            // first.
            List<ReplyPosts> dbfind = MoodleApplication.db.findAll(Selector.from(ReplyPosts.class).where("discussion",
                    "=", id).orderBy("created", true));
            desc = MoodleApplication.db.findFirst(Selector.from(ReplyDescription.class).where("discussion", "=", id));
            if (desc == null || dbfind == null) {
                getReplyInfo();
            } else {
                // Replacing the field is enough for the adapter, because getCount and getView read
                // list on each call.
                list = dbfind;
                ui();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initView() {
        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        // Starts the page at the top, above the header, rather than at the embedded list.
        mScrollView.smoothScrollTo(0, 0);
        publishPeople = (TextView) findViewById(R.id.reply_people);
        publishContent = (TextView) findViewById(R.id.reply_content);
        publishHead = (ImageView) findViewById(R.id.iv_head);
        mListView = (NoScrollListView) findViewById(R.id.reply_message);
        back = (RelativeLayout) findViewById(R.id.reply_back);
        reply = (TextView) findViewById(R.id.reply_reply);
        qtime = (TextView) findViewById(R.id.reply_time);
        title = (TextView) findViewById(R.id.reply_name);
        refresh = (ImageView) findViewById(R.id.refresh);
        topTitle = (TextView) findViewById(R.id.reply_title);
        topTitle.setText("讨论详情");
        setAllListener();
    }

    public void setAllListener() {
        back.setOnClickListener(this);
        reply.setOnClickListener(this);
        refresh.setOnClickListener(this);
    }

    /**
     * Posts the request as a form body. Every reply arrives in replyInfoResult.
     */
    public void getReplyInfo() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("discussionid", String.valueOf(id));
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getMOD_FORUM_GET_FORUM_DISCUSSION_POSTS());
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, replyInfoResult);
    }

    /**
     * Gson parses the whole body into a ReplyList. Nothing is stored or shown unless that
     * ReplyList has a description.
     */
    RequestCallBack<String> replyInfoResult = new RequestCallBack<String>() {

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            Log.i("rrr", responseInfo.result);
            ReplyList mReplyList = gson.fromJson(responseInfo.result, ReplyList.class);
            if (mReplyList != null) {
                desc = mReplyList.getDescription();
                List<ReplyPosts> data = mReplyList.getPosts();
                if (desc != null) {
                    try {
                        // Local rows have their own _id, separate from the server id. Copying the
                        // stored _id onto the fresh object makes saveOrUpdate overwrite that row
                        // instead of adding a duplicate.
                        ReplyDescription rdp = MoodleApplication.db.findFirst(Selector.from(ReplyDescription.class)
                                .where("id", "=", desc.getId()));
                        if (rdp == null) {
                            MoodleApplication.db.save(desc);
                        } else {
                            desc.set_id(rdp.get_id());
                            MoodleApplication.db.saveOrUpdate(desc);
                        }
                        // Each post is upserted the same way. If the posts list is null, the loop
                        // throws and the catch below ends the saving.
                        for (ReplyPosts r : data) {
                            ReplyPosts rp = MoodleApplication.db.findFirst(Selector.from(ReplyPosts.class).where("id",
                                    "=", r.getId()));
                            if (rp == null) {
                                MoodleApplication.db.save(r);
                            } else {
                                r.set_id(rp.get_id());
                                MoodleApplication.db.saveOrUpdate(r);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The rows are read back from the database, not taken from the response, so
                    // the list shows whatever is stored for this discussion.
                    dbfind();
                    adapter.notifyDataSetChanged();
                    adapter.notifyDataSetInvalidated();
                    ui();
                }
            }
            // Stops the spin started by the refresh button. Without a refresh it is a no-op.
            refresh.clearAnimation();
        }

        @Override
        public void onFailure(HttpException error, String arg1) {
            refresh.clearAnimation();
            Toast.makeText(ReplyMessageActivity.this, arg1, Toast.LENGTH_LONG).show();
            // A failed request closes the screen after showing the error text.
            finish();
        }
    };

    /**
     * For example, a date falling on a Monday gives DAY_OF_WEEK 2 and returns WEEK[1]. Any value
     * outside 1 to 7 gives null.
     */
    public static String DateToWeek(Date datetime) {
        Calendar cal = Calendar.getInstance(); // 获得一个日历
        cal.setTime(datetime);
        int w = cal.get(Calendar.DAY_OF_WEEK); // 指示一个星期中的某天。
        if (w >= 1 && w <= 7)
            return WEEK[w - 1];
        else
            return null;
    }

    /**
     * Needs desc and its message to be non-null. created is in seconds, so it is multiplied by
     * 1000 for the milliseconds Date takes: 1500000000 becomes 1500000000000 ms.
     */
    public void ui() {
        ImageLoader.getInstance().displayImage(desc.getUserpictureurl(), publishHead, options);
        publishPeople.setText(desc.getUserfullname());
        // Trimming removes surrounding whitespace before the HTML is parsed into styled text.
        publishContent.setText(Html.fromHtml(desc.getMessage().trim()));
        title.setText(desc.getSubject());
        Date date = new Date(desc.getCreated() * 1000L);
        qtime.setText(sdf.format(date));
    }

    /**
     * Rows come from the shared list field, one row per post in dbfind's order.
     */
    private class RListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as is; only a missing one is inflated.
                convertView = LayoutInflater.from(ReplyMessageActivity.this).inflate(R.layout.reply_message_item, null);
            }
            TextView name = ViewHolder.get(convertView, R.id.reply_name);
            TextView message = ViewHolder.get(convertView, R.id.reply_message);
            TextView time = ViewHolder.get(convertView, R.id.reply_time);
            ImageView circleImage = ViewHolder.get(convertView, R.id.reply_circleimage);
            ReplyPosts ps = list.get(position);
            Date date = new Date(ps.getCreated() * 1000L);
            time.setText(sdf.format(date));
            // Converting to a plain String drops HTML styling. The trim removes the trailing
            // newlines that paragraph tags leave.
            message.setText(Html.fromHtml(ps.getMessage()).toString().trim());
            name.setText(ps.getUserfullname());
            ImageLoader.getInstance().displayImage(ps.getUserpictureurl(), circleImage, options);
            return convertView;
        }
    }

    private void initImageLoaderOption() {
        // Images are kept in memory only. RGB_565 uses two bytes per pixel instead of four. A
        // missing or failing picture URL shows the placeholder drawable.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(R.drawable.menu_class)
                .showImageOnFail(R.drawable.menu_class).build();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reply_back:
                finish();
                break;
            case R.id.reply_reply:
                // Replying needs the loaded description, so a tap before the first load does
                // nothing.
                if (desc != null) {
                    Intent it = new Intent(this, ReplyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("message", Html.fromHtml(desc.getMessage()).toString());
                    bundle.putString("subject", desc.getSubject());
                    bundle.putString("titleName", titleName);
                    bundle.putInt("discussion", desc.getDiscussion());
                    // The opening post's id is passed as the parent, so the new reply is attached
                    // under it.
                    bundle.putInt("parent", desc.getId());
                    it.putExtras(bundle);
                    // 12534 is the request code that onActivityResult checks.
                    startActivityForResult(it, 12534);
                }
                break;
            case R.id.refresh:
                Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.refresh);
                // A linear interpolator keeps the refresh icon spinning at a steady speed.
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                if (operatingAnim != null) {
                    Toast.makeText(this, "正在刷新数据", Toast.LENGTH_SHORT).show();
                    refresh.startAnimation(operatingAnim);
                    getReplyInfo();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code 6871 from the reply screen counts as a posted reply; any other
        // result leaves the view unchanged.
        if (requestCode == 12534 && resultCode == 6871) {
            getReplyInfo();
            // Returns 8479 with the original intent, so whoever opened this screen can tell that
            // the discussion changed.
            setResult(8479, intent);
        }
    }
}

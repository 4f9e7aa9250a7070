/*
 * Lists the discussions of one forum, chosen by the "id" extra, in a pull-to-refresh list. Rows
 * come first from the local MoodleApplication.db cache, filtered by forum. The forum-discussions
 * web service is called when the cache is empty, on pull-to-refresh, and after the add-topic or
 * reply screens report a change. Each server row is upserted into the database by its server id,
 * and then dataLoad re-reads the cache, so the list always shows database contents. Tapping a row
 * opens ReplyMessageActivity and the add button opens AddTitleActivity.
 */
package com.galvovex.moodle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.adapter.viewholder.ViewHolder;
import com.galvovex.moodle.entities.TalkList;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
import com.galvovex.moodle.view.MyTextView;
import com.galvovex.moodle.view.XCustomListView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TalkActivity extends FragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private XCustomListView mListView;
    private MyTextView mTvNumreplies;
    private TextView mTvSummary;
    private LinearLayout mLayoutSummary;
    private TalkAdapter adapter;
    /**
     * The forum id; it is -1 when the launching intent did not supply one.
     */
    private int id;
    private String summary;
    private String numreplies;
    private String titles;
    private RelativeLayout mImageView;
    private List<TalkList> list;
    private Intent intent;
    private Gson gson = new Gson();
    private TextView title;
    private ImageView addTopic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        Bundle bundle = intent.getExtras();
        id = bundle.getInt("id", -1);
        titles = bundle.getString("title");
        summary = bundle.getString("summary");
        numreplies = bundle.getString("numreplies");

        setContentView(R.layout.activity_talk);
        initview();
        process();
        setAllListener();
    }

    public void initview() {

        mLayoutSummary = (LinearLayout) findViewById(R.id.layout_summary);
        mTvSummary = (TextView) findViewById(R.id.tv_summary);
        // An empty or null summary shows placeholder text instead.
        if (!TextUtils.isEmpty(summary)) {
            mTvSummary.setText(summary.trim());
        } else {
            mTvSummary.setText("无内容");
        }
        mTvNumreplies = (MyTextView) findViewById(R.id.tv_numreplies);
        TextPaint tPaint = mTvNumreplies.getPaint();
        tPaint.setFakeBoldText(true);
        // numreplies arrives as a string and is shown after a fixed label.
        mTvNumreplies.setText("话题 " + numreplies);
        mListView = (XCustomListView) findViewById(R.id.talk_listview);
        mImageView = (RelativeLayout) findViewById(R.id.talk_back);
        title = (TextView) findViewById(R.id.talk_title);
        addTopic = (ImageView) findViewById(R.id.add_topic);
        title.setText("课程讨论");

        // Only pull-to-refresh is enabled; loading more is turned off, so onLoadMore has nothing
        // to do.
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
    }

    public void process() {
        // The list must exist before the adapter is attached, because getCount reads list.size().
        list = new ArrayList<TalkList>();
        adapter = new TalkAdapter();
        mListView.setAdapter(adapter);
        dataLoad();
    }

    /**
     * Reads the cached discussions for this forum. A non-empty result replaces list; an empty
     * result starts a network fetch whose success saves the rows and calls back into dataLoad. The
     * adapter is notified in both cases, so an empty cache shows an empty list until the response
     * arrives.
     */
    public void dataLoad() {
        try {
            List<TalkList> data = MoodleApplication.db.findAll(Selector.from(
                    TalkList.class).where("forum", "=", id));
            if (data != null && data.size() > 0) {
                // This assigns a new list object, which the adapter sees because it reads the
                // field on every call.
                list = data;
            } else {
                getTalkInfo(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    public void setAllListener() {
        mImageView.setOnClickListener(this);
        addTopic.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setXListViewListener(new XCustomListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(TalkActivity.this, "正在刷新数据", Toast.LENGTH_SHORT).show();
                getTalkInfo(id);
            }

            @Override
            public void onLoadMore() {

            }
        });
    }

    /**
     * Builds a POST with the token, the forum id as forumids[0] and the wsfunction name, and sends
     * it with a new HttpUtils to SITE_INFO_URL; talkInfoResult handles the reply.
     */
    public void getTalkInfo(int id) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("forumids[0]", String.valueOf(id));
        params.addBodyParameter("wsfunction",
                WsfunctionUrlHelper.getMOD_FORUM_GET_FORUM_DISCUSSIONS());
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
                talkInfoResult);

    }

    RequestCallBack<String> talkInfoResult = new RequestCallBack<String>() {
        public void onSuccess(ResponseInfo<String> responseInfo) {
            String s = responseInfo.result;
            Log.d("ttt", s);
            // A body starting with '[' is an array of discussions; anything else is parsed as a
            // single object whose message is shown to the user.
            if ("[".equals(s.substring(0, 1))) {
                TalkList[] talkList = gson.fromJson(s, TalkList[].class);
                try {
                    if (talkList.length > 0) {
                        for (TalkList talk : talkList) {
                            // Upsert by server id. For an existing row, its local _id is copied
                            // onto the new object so saveOrUpdate overwrites that row instead of
                            // inserting a duplicate. For example, server id 42 already stored as
                            // _id 7 is written back as _id 7.
                            TalkList tl = MoodleApplication.db
                                    .findFirst(Selector.from(TalkList.class)
                                            .where("id", "=", talk.getId()));
                            if (tl == null) {
                                MoodleApplication.db.save(talk);
                            } else {
                                talk.set_id(tl.get_id());
                                MoodleApplication.db.saveOrUpdate(talk);
                            }
                        }
                        // Re-reads from the database so the list reflects what was just saved.
                        dataLoad();
                    } else {
                        // An empty array means the forum has no topics yet; the cache is left
                        // untouched.
                        Toast.makeText(TalkActivity.this, "暂无话题，请点击右上角添加话题", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                TalkList talk = gson.fromJson(s, TalkList.class);
                Toast.makeText(TalkActivity.this, talk.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Ends the refresh indicator after any response; onFailure does the same.
            mListView.stop();
        }

        public void onFailure(HttpException error, String msg) {
            mListView.stop();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
                            long rowId) {
        // Position 0 is treated as a header row, so position p maps to list index p - 1; a tap at
        // position 3 opens list item 2.
        if (position > 0) {
            Intent it = new Intent(this, ReplyMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("id", list.get(position - 1).getId());
            bundle.putString("title", titles);
            bundle.putInt("userid", list.get(position - 1).getUserid());
            it.putExtras(bundle);
            // Request code 5468 pairs with result code 8479 in onActivityResult.
            startActivityForResult(it, 5468);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.talk_back:
                finish();
                break;
            case R.id.add_topic:
                Intent intent = new Intent(this, AddTitleActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("forumid", id);
                bundle.putString("forumname", titles);
                intent.putExtras(bundle);
                // Request code 12587 pairs with result code 24586 in onActivityResult.
                startActivityForResult(intent, 12587);
                break;
            default:
                break;
        }
    }

    private class TalkAdapter extends BaseAdapter {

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
            // A new row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(TalkActivity.this).inflate(
                        R.layout.talk_item, null);
            }
            TextView question = ViewHolder.get(convertView, R.id.talk_question);
            TextView reply = ViewHolder.get(convertView, R.id.talk_reply);
            TextView people = ViewHolder.get(convertView, R.id.talk_people);
            TextView time = ViewHolder.get(convertView, R.id.talk_time);
            TalkList pt = list.get(position);
            question.setText(pt.getName());
            reply.setText(" " + pt.getNumreplies());
            people.setText(pt.getFirstuserfullname());
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            // timemodified is in seconds, so it is multiplied by 1000L to get milliseconds. The
            // long literal avoids int overflow: 1,500,000,000 × 1000 does not fit in an int.
            Date date = new Date(pt.getTimemodified() * 1000L);
            time.setText(sdf.format(date));
            return convertView;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either matching pair of codes refetches the discussions; other results are ignored.
        if (requestCode == 12587 && resultCode == 24586) {
            getTalkInfo(id);
        }
        if (requestCode == 5468 && resultCode == 8479) {
            getTalkInfo(id);
        }
    }


}

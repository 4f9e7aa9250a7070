/*
 * Runs a private message conversation with one user: it lists the stored messages and sends new
 * ones. onCreate reads the other user's id and name from the extras and loads both users' records
 * from the local database for avatars. dbFind then shows the stored conversation. Sending posts
 * the text to Moodle's instant-message function. sendResult stores a local copy when the server
 * returns a message id, then reloads through dbFind. The text watcher and the send callbacks
 * together keep the send button enabled only when there is text and no request is in flight.
 */
package com.galvovex.moodle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.adapter.viewholder.ViewHolder;
import com.galvovex.moodle.beans.MessageList;
import com.galvovex.moodle.entities.MessageResult;
import com.galvovex.moodle.entities.User;
import com.galvovex.moodle.utils.Constant;
import com.galvovex.moodle.utils.DateTimeUtils;
import com.galvovex.moodle.utils.WsfunctionUrlHelper;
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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageActivity extends FragmentActivity implements View.OnClickListener {
    private ListView listview;
    private LayoutInflater inflater;
    private EditText mEditText;
    private RelativeLayout back;
    private TextView send, name;
    /**
     * Replaced on every dbFind. The adapter reads it directly, so it has to be non-null before an
     * adapter is attached.
     */
    private List<MessageResult> list;
    private Gson gson = new Gson();
    private int touserid;
    private String userName = "";
    private String fullname;
    private String textformat;
    private String message;
    private Intent intent;
    private Bundle bundle;
    private DisplayImageOptions options;
    /**
     * Loaded once in onCreate and used only for avatars. A missing record leaves that side's
     * avatar unset.
     */
    private  User userself,userto;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);
        intent = getIntent();
        bundle = intent.getExtras();
        if (bundle != null) {
            // Without a userid extra the id is -1, which then matches no stored user or message.
            touserid = bundle.getInt("userid", -1);
            userName = bundle.getString("username");
            fullname = bundle.getString("fullname");
        }

        try {
            // SQLite accepts == as equality, so these match on user_id like =.
            userself=MoodleApplication.db.findFirst(Selector.from(User.class).where("user_id", "==", MoodleApplication.userId));
            userto=MoodleApplication.db.findFirst(Selector.from(User.class).where("user_id", "==",touserid));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        initImageLoaderOption();
        initView();
        dbFind();
        setAllListener();
        setName();

    }

    private void initImageLoaderOption() {
        options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(R.drawable.person)
                .showImageOnFail(R.drawable.person).build();
    }

    public void initView() {
        inflater = LayoutInflater.from(this);
        listview = (ListView) findViewById(R.id.chatMessage);
        mEditText = (EditText) findViewById(R.id.messageContent);
        name = (TextView) findViewById(R.id.sendName);
        send = (TextView) findViewById(R.id.sendMessage);
        back = (RelativeLayout) findViewById(R.id.messageBack);
    }

    public void dbFind() {
        try {
            // The chain is built as one SQL condition, and AND binds tighter than OR. It keeps
            // messages from this user to the other one, plus messages from the other user with
            // foundertype 0. Ascending time puts the newest message last.
            list = MoodleApplication.db.findAll(Selector.from(MessageResult.class)
                    .where("useridfrom", "=", MoodleApplication.userId).and("useridto", "=", touserid)
                    .or("useridfrom", "=", touserid).and("foundertype", "=", 0).orderBy("timecreated", false));
            // An empty result attaches no adapter, so the list keeps whatever it showed before.
            if (list != null && list.size() > 0) {
                MessageAdapter adapter = new MessageAdapter();
                listview.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // Scrolls to the last, newest message.
                listview.setSelection(list.size() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setName() {
        if (!TextUtils.isEmpty(userName)) {
            name.setText(userName);
        }
    }

    public void setAllListener() {
        back.setOnClickListener(this);
        send.setOnClickListener(this);
        mEditText.addTextChangedListener(textWatcher);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messageBack:
                finish();
                break;
            case R.id.sendMessage:
                message = mEditText.getText().toString();
                if (!TextUtils.isEmpty(message)) {
                    // Disabling the button blocks a second send while this request is pending;
                    // both send callbacks set it again.
                    send.setEnabled(false);
                    getMessageInfo();
                } else {
                    Toast.makeText(this, "发送消息不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Sends a single message as element 0 of Moodle's messages array. Textformat 1 is Moodle's
     * HTML format.
     */
    public void getMessageInfo() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("messages[0][touserid]", String.valueOf(touserid));
        params.addBodyParameter("messages[0][text]", message);
        params.addBodyParameter("messages[0][textformat]", "1");
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_MESSAGE_SEND_INSTANT_MESSAGES());
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, sendResult);
    }

    /**
     * The server answers with an array holding one result per message sent; only the first is
     * read.
     */
    RequestCallBack<String> sendResult = new RequestCallBack<String>() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            Log.d("ddd", responseInfo.result);
            String result = responseInfo.result;

            try {
                JSONArray array = new JSONArray(result);
                JSONObject object = array.getJSONObject(0);
                // optInt gives 0 when msgid is absent, so a positive id is the only sign that the
                // message was accepted.
                int msgId = object.optInt("msgid");
                String errormessage = object.optString("errormessage");
                // The input is cleared only once the server accepted the message; a rejection
                // keeps the text and shows the server's reason.
                if (msgId > 0) {
                    mEditText.setText("");
                    // The local copy lets the conversation show the message without fetching it
                    // back. Its sender is this user, so dbFind's first branch matches it even
                    // though foundertype is never set.
                    MessageResult sendMessage = new MessageResult();
                    sendMessage.setSmallmessage(message);
                    sendMessage.setUseridfrom(Integer.parseInt(MoodleApplication.userId));
                    sendMessage.setUseridto(touserid);
                    // Stored in seconds like server timestamps, because the adapter multiplies by
                    // 1000.
                    sendMessage.setTimecreated(System.currentTimeMillis() / 1000L);
                    sendMessage.setSubject("发给" + userName + "的新消息");
                    sendMessage.setRead(1);
                    sendMessage.setUsertofullname(userName);
                    MoodleApplication.db.save(sendMessage);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    Toast.makeText(SendMessageActivity.this, "消息已发送", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SendMessageActivity.this, errormessage, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reloads whatever the outcome, including after a JSON parse failure. Text that was
            // not sent stays and can be sent again.
            dbFind();
            // After a successful send the field is empty, so the button ends up disabled; a
            // rejected text keeps it enabled.
            send.setEnabled(mEditText.length() > 0);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // A network failure leaves the typed text in place and makes the button usable again
            // for a retry.
            send.setEnabled(true);
        }
    };

    /**
     * Also fires for the setText("") in sendResult, which greys the button out after a successful
     * send.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!TextUtils.isEmpty(mEditText.getText().toString())) {
                send.setEnabled(true);
                // The colour follows the enabled state: white when there is text to send, grey
                // when there is none.
                send.setTextColor(Color.WHITE);
            } else {
                send.setEnabled(false);
                send.setTextColor(Color.GRAY);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Fetches the contact list. The callback parses it and reports only success or failure in a
     * toast.
     */
    public void getUserState() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_MESSAGE_GET_CONTACTS());
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, userstateResult);
    }

    private RequestCallBack<String> userstateResult = new RequestCallBack<String>() {

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            Log.d("fff", responseInfo.result);
            MessageList list = gson.fromJson(responseInfo.result, MessageList.class);
            Toast.makeText(SendMessageActivity.this, "获取用户信息成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(HttpException arg0, String arg1) {
            Toast.makeText(SendMessageActivity.this, "获取用户信息失败", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The layout depends on who sent each message: this user's messages use one layout and the
     * other user's use another.
     */
    class MessageAdapter extends BaseAdapter {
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
            // Every row is inflated fresh and convertView is ignored, so a recycled row of the
            // other sender's layout is never reused.
            MessageResult mrl = list.get(position);
            View view;
            // MoodleApplication.userId is a String, so it is parsed each time to compare it with
            // the stored sender id.
            if (mrl.getUseridfrom() == Integer.parseInt(MoodleApplication.userId)) {
                view = inflater.inflate(R.layout.message_list_item_userid, null);
            } else {
                view = inflater.inflate(R.layout.message_list_item, null);
            }
            TextView subject = ViewHolder.get(view, R.id.message_list_title);
            TextView timecreated = ViewHolder.get(view, R.id.message_list_time);
            CircleImageView cv_user_img = ViewHolder.get(view, R.id.cv_user_img);
            if (mrl.getUseridfrom() == Integer.parseInt(MoodleApplication.userId)) {
            	if(userself!=null){
                    ImageLoader.getInstance().displayImage(userself.getSmallImageUrl(),cv_user_img,options);
                }
            } else {
            	if(userto!=null){
                    ImageLoader.getInstance().displayImage(userto.getSmallImageUrl(),cv_user_img,options);
                }
            }
            subject.setText(mrl.getSmallmessage());
            // timecreated is in seconds, so 1500000000 becomes 1500000000000 ms before formatting.
            String formatTime = DateTimeUtils.getDateForSendMessageFormat(mrl.getTimecreated() * 1000L);
            timecreated.setText(formatTime);
            return view;
        }
    }
}

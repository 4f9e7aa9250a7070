/*
 * Shows the activity_feed layout without a title bar and closes itself when the feed_return view
 * is tapped; the activity is its own click listener and picks the action by view id.
 */
package com.galvovex.moodle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.galvovex.moodle.R;

public class FeedActivity extends Activity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feed);
        findViewById(R.id.feed_return).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.feed_return:
                finish();
            default:
                break;
        }
    }
}

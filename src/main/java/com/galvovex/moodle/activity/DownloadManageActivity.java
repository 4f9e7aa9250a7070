/*
 * Lets the user choose which storage root downloads go under: the phone's first external path or a
 * second one. The choice is kept both in MoodleApplication.rootDIR and in the private "moodle"
 * preferences under the key "moodle". onCreate reads both paths from SdcardUtils. When a second
 * path exists, it marks the stored choice with the down_true and download_false images and wires
 * both images to one shared toggle flag, so each tap rewrites rootDIR and commits the preference.
 * With no second path, the root is fixed to the first path and the selector row is hidden.
 */
package com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.R;
import com.galvovex.moodle.utils.SdcardUtils;

import java.io.File;

/***
 * 下载管理的activity
 *
 */
public class DownloadManageActivity extends Activity {
    /**
     * Private preferences file named "moodle"; the chosen root is saved there under the key
     * "moodle" and read back the next time this screen opens.
     */
    private SharedPreferences mySharedPreferences;
    private SharedPreferences.Editor edit;
    /**
     * Storage roots from SdcardUtils; each one gets File.separator plus "moodle" appended before
     * it is compared, assigned to rootDIR or saved.
     */
    private String defaultSdPath;
    private String secondSdPath;
    private ImageView phone_img;
    private ImageView sd_img;
    private RelativeLayout downloadmanage_return;
    private LinearLayout ll;
    private View line;

    /**
     * true while the second storage is selected, false while the phone is. A tap on either image
     * switches the selection to the other storage.
     */
    boolean toggle = true;
    private SharedPreferences sp;
    private SharedPreferences.Editor ed;
    private String savedPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.downloadmanage);
        phone_img = (ImageView)findViewById(R.id.phone_img);
        sd_img = (ImageView)findViewById(R.id.sd_img);
        ll = (LinearLayout)findViewById(R.id.all);
        line = findViewById(R.id.line);
        downloadmanage_return = (RelativeLayout)findViewById(R.id.downloadmanage_return);
        downloadmanage_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mySharedPreferences = getSharedPreferences("moodle", Activity.MODE_PRIVATE);
        defaultSdPath = SdcardUtils.getFirstExterPath();
        secondSdPath = SdcardUtils.getSecondExterPath();
        // One editor is shared by both tap listeners, and each tap calls commit, so the new path
        // is written synchronously before the listener returns.
        edit = mySharedPreferences.edit();
        //如果手机插入sd卡
        if(!"".equals(secondSdPath)){
            //            多张sd卡
            savedPath = mySharedPreferences.getString("moodle","");
            // Only an exact match with the phone path selects the phone and clears toggle; any
            // other stored value, including the "" default when nothing was saved, shows the
            // second storage as selected with toggle left true. Opening the screen changes neither
            // rootDIR nor the preference; only a tap does.
            if(savedPath.equals(defaultSdPath+File.separator+"moodle")){
                phone_img.setImageResource(R.drawable.down_true);
                sd_img.setImageResource(R.drawable.download_false);
                toggle = false;
            }else{
                phone_img.setImageResource(R.drawable.download_false);
                sd_img.setImageResource(R.drawable.down_true);
            }
            // Worked case: with toggle true, a tap marks phone_img, sets rootDIR to the first path
            // plus separator plus "moodle", commits that value and leaves toggle false, so the
            // next tap takes the else branch.
            phone_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(toggle){
                        phone_img.setImageResource(R.drawable.down_true);
                        sd_img.setImageResource(R.drawable.download_false);
                        MoodleApplication.rootDIR = defaultSdPath+ File.separator+"moodle";
                        edit.putString("moodle",MoodleApplication.rootDIR);
                        edit.commit();
                        toggle = false;
                    }else{
                        phone_img.setImageResource(R.drawable.download_false);
                        sd_img.setImageResource(R.drawable.down_true);
                        MoodleApplication.rootDIR = secondSdPath+ File.separator+"moodle";
                        edit.putString("moodle",MoodleApplication.rootDIR);
                        edit.commit();
                        toggle = true;
                    }
                }
            });
            // Same steps as the phone listener with the branches swapped on !toggle, so both
            // listeners update images, rootDIR and the committed preference in the same order.
            sd_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!toggle){
                        phone_img.setImageResource(R.drawable.download_false);
                        sd_img.setImageResource(R.drawable.down_true);
                        MoodleApplication.rootDIR = secondSdPath+ File.separator+"moodle";
                        edit.putString("moodle",MoodleApplication.rootDIR);
                        edit.commit();
                        toggle = true;
                    }else{
                        phone_img.setImageResource(R.drawable.down_true);
                        sd_img.setImageResource(R.drawable.download_false);
                        MoodleApplication.rootDIR = defaultSdPath+ File.separator+"moodle";
                        edit.putString("moodle",MoodleApplication.rootDIR);
                        edit.commit();
                        toggle = false;
                    }
                }
            });
        }else{
            // Single storage: the first path becomes the root without being written to
            // preferences, and INVISIBLE hides the choice row and its divider while keeping their
            // layout space.
            MoodleApplication.rootDIR = defaultSdPath+ File.separator+"moodle";
            ll.setVisibility(View.INVISIBLE);
            line.setVisibility(View.INVISIBLE);
        }
    }
}

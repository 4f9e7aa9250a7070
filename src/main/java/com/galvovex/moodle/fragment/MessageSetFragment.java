/*
 * Lets the user switch six message-notification categories on and off, storing each as a boolean
 * in the private "message" SharedPreferences file. onCreateView finds the rows and icons;
 * changeState loads every flag (true when never stored) and draws its icon. setAllListener wires
 * the rows to onClick, which flips one flag, swaps its icon and commits. changeState must run
 * before any click, because it creates the editor that onClick writes through.
 */
package com.galvovex.moodle.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvovex.moodle.R;

/**
 * @Description:   消息设置
 */
public class MessageSetFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout push;
    private RelativeLayout remind;
    private RelativeLayout grade;
    private RelativeLayout system;
    private RelativeLayout textbook;
    private RelativeLayout teacher;
    private ImageView imagepush;
    private ImageView imageremind;
    private ImageView imagegrade;
    private ImageView imagesystem;
    private ImageView imagetextbook;
    private ImageView imageteacher;

    private SharedPreferences share;
    private SharedPreferences.Editor editor;
    /**
     * Cached copies of the stored flags, one per row. onClick flips these rather than rereading
     * preferences, so they must match the stored values, which changeState ensures.
     */
    private boolean flag_p;
    private boolean flag_r;
    private boolean flag_g;
    private boolean flag_s;
    private boolean flag_t;
    /**
     * This initial true is overwritten by changeState before it is ever read.
     */
    private boolean flag_th = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view must be found before changeState, which sets their images, and before
        // setAllListener.
        View view = inflater.inflate(R.layout.message_set, null);
        push = (RelativeLayout) view.findViewById(R.id.message_push);
        remind = (RelativeLayout) view.findViewById(R.id.message_remind);
        grade = (RelativeLayout) view.findViewById(R.id.message_grade);
        system = (RelativeLayout) view.findViewById(R.id.message_system);
        textbook = (RelativeLayout) view.findViewById(R.id.message_textbook);
        teacher = (RelativeLayout) view.findViewById(R.id.message_teacher);

        imagepush = (ImageView) view.findViewById(R.id.message_push_image);
        imageremind = (ImageView) view.findViewById(R.id.message_remind_image);
        imagegrade = (ImageView) view.findViewById(R.id.message_grade_image);
        imagesystem = (ImageView) view.findViewById(R.id.message_system_image);
        imagetextbook = (ImageView) view.findViewById(R.id.message_textbook_image);
        imageteacher = (ImageView) view.findViewById(R.id.message_teacher_image);
        changeState();
        setAllListener();
        return view;
    }

    /**
     * Called from onCreateView, so the preferences are reread each time the view is recreated; the
     * editor made here is reused by every later click. A true flag, including a key never stored,
     * shows the bujieshou drawable and a false one shows jieshou; onClick keeps the same pairing.
     */
    public void changeState() {
        share = getActivity().getSharedPreferences("message", Context.MODE_PRIVATE);
        editor = share.edit();
        flag_p = share.getBoolean("push", true);
        flag_r = share.getBoolean("remind", true);
        flag_g = share.getBoolean("grade", true);
        flag_s = share.getBoolean("system", true);
        flag_t = share.getBoolean("textbook", true);
        flag_th = share.getBoolean("teacher", true);



        if (flag_p) {
            imagepush.setImageResource(R.drawable.bujieshou);
        } else {
            imagepush.setImageResource(R.drawable.jieshou);
        }
        if (flag_g) {
            imagegrade.setImageResource(R.drawable.bujieshou);

        } else {
            imagegrade.setImageResource(R.drawable.jieshou);

        }
        if (flag_r) {
            imageremind.setImageResource(R.drawable.bujieshou);

        } else {
            imageremind.setImageResource(R.drawable.jieshou);

        }
        if (flag_s) {
            imagesystem.setImageResource(R.drawable.bujieshou);
        } else {
            imagesystem.setImageResource(R.drawable.jieshou);
        }
        if (flag_t) {
            imagetextbook.setImageResource(R.drawable.bujieshou);
        } else {
            imagetextbook.setImageResource(R.drawable.jieshou);
        }
        if (flag_th) {
            imageteacher.setImageResource(R.drawable.bujieshou);
        } else {
            imageteacher.setImageResource(R.drawable.jieshou);
        }
    }


    public void setAllListener() {
        push.setOnClickListener(this);
        remind.setOnClickListener(this);
        grade.setOnClickListener(this);
        system.setOnClickListener(this);
        textbook.setOnClickListener(this);
        teacher.setOnClickListener(this);
    }

    /**
     * Each row toggles its own flag under its own key: message_push to push, message_remind to
     * remind, message_grade to grade, message_system to system, message_textbook to textbook,
     * message_teacher to teacher. Example: on a fresh install push reads true, so one tap shows
     * jieshou and stores push=false, and a second tap restores true.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_push:
                if (flag_p) {
                    imagepush.setImageResource(R.drawable.jieshou);
                    flag_p = false;
                } else {
                    imagepush.setImageResource(R.drawable.bujieshou);
                    flag_p = true;
                }
                // putBoolean only stages the value in the editor; nothing is written until the
                // commit after the switch.
                editor.putBoolean("push", flag_p);
                break;
            case R.id.message_remind:
                if (flag_r) {
                    imageremind.setImageResource(R.drawable.jieshou);
                    flag_r = false;
                } else {
                    imageremind.setImageResource(R.drawable.bujieshou);
                    flag_r = true;
                }
                editor.putBoolean("remind", flag_r);
                break;
            case R.id.message_grade:
                if (flag_g) {
                    imagegrade.setImageResource(R.drawable.jieshou);
                    flag_g = false;
                } else {
                    imagegrade.setImageResource(R.drawable.bujieshou);
                    flag_g = true;
                }
                editor.putBoolean("grade", flag_g);
                break;
            case R.id.message_system:
                if (flag_s) {
                    imagesystem.setImageResource(R.drawable.jieshou);
                    flag_s = false;
                } else {
                    imagesystem.setImageResource(R.drawable.bujieshou);
                    flag_s = true;
                }
                editor.putBoolean("system", flag_s);
                break;
            case R.id.message_textbook:
                if (flag_t) {
                    imagetextbook.setImageResource(R.drawable.jieshou);
                    flag_t = false;
                } else {
                    imagetextbook.setImageResource(R.drawable.bujieshou);
                    flag_t = true;
                }
                editor.putBoolean("textbook", flag_t);
                break;

            case R.id.message_teacher:
                if (flag_th) {
                    imageteacher.setImageResource(R.drawable.jieshou);
                    flag_th = false;
                } else {
                    imageteacher.setImageResource(R.drawable.bujieshou);
                    flag_th = true;
                }
                editor.putBoolean("teacher", flag_th);
                break;

            // A click from any other view stages nothing, so the commit below writes no change.
            default:
                break;
        }
        // A single commit covers whichever case ran; commit writes synchronously on the calling
        // thread, here the UI thread.
        editor.commit();
    }
}

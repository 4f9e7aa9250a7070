/*
 * Builds a custom dialog through chained calls: builder inflates the layout and creates the
 * Dialog, the setters fill text and mark which parts to show, and show applies those marks before
 * displaying. Every button or item click runs its listener, if any, and then dismisses the dialog.
 */
package com.galvovex.moodle.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvovex.moodle.R;

/**
 * 自定义对话框：标题、内容、两个选项行、确定/取消按钮；点击任一按钮或选项后自动关闭
 */
public class AlertDialog {
	private final Context context;
	private Dialog dialog;
	private LinearLayout lLayout_bg;
	private TextView txt_title, txt_msg, txt_item1, txt_item2;
	private ImageView iv_line1, iv_line2, img_line;
	private Button btn_neg, btn_pos;
	private boolean showTitle, showMsg, showPosBtn, showNegBtn;

	public AlertDialog(Context context) {
		this.context = context;
	}

	/**
	 * Must run before any setter, since they all touch the views and dialog created here.
	 */
	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
		lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		txt_item1 = (TextView) view.findViewById(R.id.txt_item1);
		txt_item2 = (TextView) view.findViewById(R.id.txt_item2);
		iv_line1 = (ImageView) view.findViewById(R.id.iv_line1);
		iv_line2 = (ImageView) view.findViewById(R.id.iv_line2);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		img_line = (ImageView) view.findViewById(R.id.img_line);
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		// The box is 85 percent of screen width: 1080 pixels give 918.
		int width = context.getResources().getDisplayMetrics().widthPixels;
		lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams((int) (width * 0.85),
				FrameLayout.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public AlertDialog setTitle(String title) {
		showTitle = true;
		txt_title.setText(title);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		showMsg = true;
		txt_msg.setText(msg);
		return this;
	}

	public AlertDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public AlertDialog setPositiveButton(String text, OnClickListener listener) {
		showPosBtn = true;
		bind(btn_pos, text, listener);
		return this;
	}

	public AlertDialog setNegativeButton(String text, OnClickListener listener) {
		showNegBtn = true;
		bind(btn_neg, text, listener);
		return this;
	}

	/**
	 * Items become visible at once, unlike the title, message and buttons, whose visibility is
	 * settled in setLayout.
	 */
	public AlertDialog setItem1(String text, OnClickListener listener) {
		iv_line1.setVisibility(View.VISIBLE);
		txt_item1.setVisibility(View.VISIBLE);
		bind(txt_item1, text, listener);
		return this;
	}

	public AlertDialog setItem2(String text, OnClickListener listener) {
		iv_line2.setVisibility(View.VISIBLE);
		txt_item2.setVisibility(View.VISIBLE);
		bind(txt_item2, text, listener);
		return this;
	}

	/**
	 * The listener runs before dismiss, and a null listener just closes the dialog.
	 */
	private void bind(TextView v, String text, final OnClickListener listener) {
		v.setText(text);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);
				dialog.dismiss();
			}
		});
	}

	private void setLayout() {
		// With neither title nor message set, a default title is shown so the dialog is not empty.
		if (!showTitle && !showMsg) {
			txt_title.setText("提示");
			showTitle = true;
		}
		txt_title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
		txt_msg.setVisibility(showMsg ? View.VISIBLE : View.GONE);
		// Adding a default positive button here must come before the visibility lines below, since
		// it sets showPosBtn.
		if (!showPosBtn && !showNegBtn)
			setPositiveButton("确定", null);
		btn_pos.setVisibility(showPosBtn ? View.VISIBLE : View.GONE);
		btn_neg.setVisibility(showNegBtn ? View.VISIBLE : View.GONE);
		// The divider between buttons appears only when both are shown.
		img_line.setVisibility(showPosBtn && showNegBtn ? View.VISIBLE : View.GONE);
	}

	/**
	 * Layout rules are applied on every show, so setters called between shows take effect.
	 */
	public void show() {
		setLayout();
		dialog.show();
	}
}

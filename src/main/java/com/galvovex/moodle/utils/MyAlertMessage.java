/*
 * Shows a spinner progress dialog and centered custom toasts. Only one progress dialog exists at a
 * time, held in a static field. showProgressBar does nothing while one is shown. dismissProgress
 * closes it and clears the field, so the next call builds a new dialog with the new message and
 * context.
 */
package com.galvovex.moodle.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvovex.moodle.R;

public class MyAlertMessage {

	private static ProgressDialog mProgressDialog;
	private Context mContext;

	public MyAlertMessage(Context context) {
		this.mContext = context;
	}

	/**
	 * 设置进度条
	 */
	@SuppressWarnings("static-access")
	public static void showProgressBar(String alertMessage, Context c) {
		// A second call while a dialog exists keeps the first message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(c, R.style.dialog);
			// The window background is transparent, and the dialog cannot be cancelled by the back
			// key or an outside touch, so only dismissProgress closes it.
			mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			// The content is replaced after show(), because the dialog builds its own layout when
			// first shown and would overwrite an earlier setContentView.
			mProgressDialog.setContentView(R.layout.progressdialog);
			TextView message = (TextView) mProgressDialog.findViewById(R.id.alert_message);
			// An empty message hides the text view.
			if ("".equals(alertMessage)) {
				message.setVisibility(View.GONE);
			} else {
				message.setText(alertMessage);
			}
		}
	}

	/**
	 * 关闭进度条
	 */
	public static void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public static void showToast(final String alertValue, final Context mContext) {
		// The toast is shown directly first; if building or showing it throws, it is retried on
		// the main thread.
		try {
			buildToastView(alertValue, mContext, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			// A thread without a looper cannot show a toast, so the main thread shows it.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					buildToastView(alertValue, mContext, Toast.LENGTH_SHORT);
				}
			});
		}

	}

	private static void buildToastView(String alertValue, Context mContext, int duration) {
		// Builds a short toast centered on screen, using the toast_layout view with the message
		// text.
		Toast toast = new Toast(mContext);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		RelativeLayout mRootLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.toast_layout, null);
		TextView message = (TextView) mRootLayout.findViewById(R.id.message);
		message.setText(alertValue);
		toast.setView(mRootLayout);
		toast.show();
	}
}

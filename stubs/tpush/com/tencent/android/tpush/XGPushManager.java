// Stand-in for the Tencent XG push SDK's XGPushManager: registering makes (once) and stores a device token
// and hands it to the callback on the main thread, as the real service does after its round trip.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
	public static void registerPush(Context context, final XGIOperateCallback callback) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(XGPushConfig.PREFS, Context.MODE_PRIVATE);
		String t = sp.getString(XGPushConfig.TOKEN, null);
		if (t == null) {
			t = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(XGPushConfig.TOKEN, t).commit();
		}
		final String token = t;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onSuccess(token, 0);
			}
		});
	}
}

// Stand-in for the Tencent XG push SDK's XGPushConfig: reads the device token that registration stored.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
	static final String PREFS = "tpush";
	static final String TOKEN = "token";

	public static String getToken(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, null);
	}
}

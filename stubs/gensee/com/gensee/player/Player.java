// Stand-in for the Gensee SDK's com.gensee.player.Player: no real live service; it reports join and leave
// to the listener on the main thread, as the service does.
package com.gensee.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gensee.entity.InitParam;
import com.gensee.entity.UserInfo;

public class Player {
	public static final int JOIN_OK = 6;
	public static final int LEAVE_NORMAL = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnPlayListener listener;

	public void join(Context context, InitParam param, OnPlayListener l) {
		listener = l;
		final UserInfo self = new UserInfo(1, param.getNickName());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onJoin(JOIN_OK);
					listener.onUserJoin(self);
				}
			}
		});
	}

	public void leave() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onLeave(LEAVE_NORMAL);
				}
			}
		});
	}

	public void release(Context context) {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}
}

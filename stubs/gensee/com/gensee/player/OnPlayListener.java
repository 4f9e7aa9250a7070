// Stand-in for the Gensee SDK's com.gensee.player.OnPlayListener: the callbacks of a live player.
package com.gensee.player;

import com.gensee.entity.UserInfo;

public interface OnPlayListener {
	void onJoin(int result);
	void onUserJoin(UserInfo info);
	void onUserLeave(UserInfo info);
	void onUserUpdate(UserInfo info);
	void onReconnecting();
	void onLeave(int reason);
	void onCaching(boolean isCaching);
	void onDocSwitch(int docType, String docName);
	void onPublish(boolean isPlaying);
	void onVideoBegin();
	void onVideoEnd();
	void onAudioLevel(int level);
	void onErr(int errCode);
}

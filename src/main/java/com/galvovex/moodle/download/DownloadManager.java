/*
 * Wraps a single HttpUtils instance for downloads. addNewDownload first creates the target's
 * absent parent folders. It then passes the URL, the target path and the resume and rename flags
 * to HttpUtils.download, which reports through the callback.
 */
package com.galvovex.moodle.download;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 文件下载管理，下载到指定的target路径
 */
public class DownloadManager {
	private final HttpUtils http = new HttpUtils();

	public void addNewDownload(String url, String fileName, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) {
		File dir = new File(target).getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		http.download(url, target, autoResume, autoRename, callback);
	}
}

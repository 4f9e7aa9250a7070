/*
 * Finds storage roots: the primary external directory when its state is mounted, and a secondary
 * one from the SECONDARY_STORAGE variable, returning an empty string when none is found.
 */
package com.galvovex.moodle.utils;

import android.os.Environment;

import java.io.File;

/**
 * 存储路径：第一个为内置存储，第二个为外置SD卡；不存在时返回""
 */
public class SdcardUtils {
	public static String getFirstExterPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = Environment.getExternalStorageDirectory();
			if (dir != null)
				return dir.getAbsolutePath();
		}
		return "";
	}

	public static String getSecondExterPath() {
		String env = System.getenv("SECONDARY_STORAGE");
		if (env != null) {
			// The variable may list several paths separated by colons; the first writable
			// directory wins.
			for (String p : env.split(":")) {
				File f = new File(p);
				if (f.isDirectory() && f.canWrite())
					return f.getAbsolutePath();
			}
		}
		return "";
	}
}

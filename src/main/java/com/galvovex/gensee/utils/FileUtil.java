/*
 * Saves a bitmap as a full-quality JPEG in the app's internal files directory, overwriting any
 * file of that name. It returns the absolute path, or null for a null bitmap or any write failure.
 */
package com.galvovex.gensee.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtil {
	/**
	 * 保存图片到应用文件目录，返回文件路径，失败返回null
	 */
	public static String saveFile(Context context, String fileName, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		File file = new File(context.getFilesDir(), fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

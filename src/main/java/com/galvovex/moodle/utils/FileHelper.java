/*
 * Groups file helpers: size lookup, a view Intent whose MIME type comes from the extension table,
 * and writing or reading whole files as UTF-8. The read and write methods print any exception and
 * carry on, so callers see failure only as an empty read result or an absent or partial file.
 */
package com.galvovex.moodle.utils;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 文件操作：大小、按类型打开、读写文本
 */
public class FileHelper {
	private static final String[][] MIME = { { "pdf", "application/pdf" }, { "doc", "application/msword" },
			{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "xls", "application/vnd.ms-excel" },
			{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "ppt", "application/vnd.ms-powerpoint" },
			{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ "txt", "text/plain" }, { "htm", "text/html" }, { "html", "text/html" }, { "chm", "application/x-chm" },
			{ "mp4", "video/*" }, { "3gp", "video/*" }, { "avi", "video/*" }, { "rmvb", "video/*" },
			{ "flv", "video/*" }, { "mkv", "video/*" }, { "wmv", "video/*" }, { "mp3", "audio/*" },
			{ "wav", "audio/*" }, { "amr", "audio/*" }, { "ogg", "audio/*" }, { "jpg", "image/*" },
			{ "jpeg", "image/*" }, { "png", "image/*" }, { "gif", "image/*" }, { "bmp", "image/*" },
			{ "apk", "application/vnd.android.package-archive" }, { "zip", "application/zip" },
			{ "rar", "application/x-rar-compressed" } };

	/**
	 * A null or missing file gives 0 instead of throwing.
	 */
	public static long getFileSize(File file) {
		return file != null && file.exists() ? file.length() : 0;
	}

	/**
	 * 按扩展名生成打开文件的Intent，文件不存在时返回null
	 */
	public static Intent openFile(String filePath) {
		if (filePath == null)
			return null;
		File file = new File(filePath);
		if (!file.isFile())
			return null;
		// Lower-casing with Locale.US lets "Report.PDF" match the pdf row on any device locale.
		String name = file.getName().toLowerCase(Locale.US);
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String type = "*/*";
		for (String[] m : MIME) {
			if (m[0].equals(ext)) {
				type = m[1];
				break;
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(file), type);
		return intent;
	}

	public static void writeSDJSONFile(String fileName, String content) {
		try {
			File file = new File(fileName);
			// Creating parent directories first lets a path under a new folder be written; an
			// existing file is overwritten.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(content.getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readSDFile(String fileName) {
		try {
			InputStream in = new FileInputStream(fileName);
			try {
				// The buffer is sized from the file length, and the loop stops once it is full or
				// read reports no more bytes.
				byte[] buf = new byte[(int) new File(fileName).length()];
				int n = 0, r;
				while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0)
					n += r;
				// Only the n bytes actually read are decoded.
				return new String(buf, 0, n, StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}

/*
 * Splits a long log message, in order, into pieces of at most 3072 characters so each piece can be
 * logged whole.
 */
package com.galvovex.moodle.utils;

import java.util.LinkedList;
import java.util.List;

/**
 * 日志切割工具类 主要用于打印日志时防止过长丢失日志信息
 */
public class LogAxe {

	private static final int MAX_LOG_LENGTH = 3072;

	public static final List<String> cutLog(String content) {

		List<String> logList = new LinkedList<String>();

		int strLength = content.length();

		if (strLength>MAX_LOG_LENGTH) {
			int cutNum = 0;
			int cutNextNum = MAX_LOG_LENGTH;
			// For 7000 characters the slices are 0 to 3072, 3072 to 6144 and 6144 to 7000, with
			// the last end clamped to the length. Content of exactly 3072 characters stays one
			// piece.
			for (int start = 0; start < strLength;) {

				cutNum += cutNextNum;

				if (cutNum > strLength)
					cutNum = strLength;

				logList.add(content.substring(start, cutNum));
				start += cutNextNum;
			}
		} else {
			logList.add(content);
		}
		return logList;
	}

}

/*
 * Formats and parses dates with shared static patterns. getDate turns a "yyyy-MM-dd HH:mm" string
 * into a relative age for recent times or a plain date for older ones. The other methods format a
 * given Date or the current time, and a null date gives an empty string.
 */
package com.galvovex.moodle.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat") public class DateFormat {
	/**
	 * One day is 86,400,000 ms and one hour is 3,600,000 ms.
	 */
	private final static Long dayTime = 1000 * 60 * 60 * 24l, hour = 1000 * 60 * 60l;

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");// 这里是你需要转换的格式

	private static final SimpleDateFormat updateTimeFormat = new SimpleDateFormat("MM-dd HH:mm");

	private static final SimpleDateFormat defaultTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static java.text.DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");

	public static String getDate(String strDate) {
		String dstr = "";
		Date d1 = new Date();
		Date d2 = StringToDate(strDate);
		// Input that does not parse yields an empty string.
		if (d2 == null) {
			return dstr;
		}
		Long diff = d1.getTime() - d2.getTime();
		// Under a day old, more than an hour shows whole hours, so 9,000,000 ms gives 2; otherwise
		// it shows whole minutes, so 90,000 ms gives 1. Older times show yyyy-MM-dd.
		if (diff < dayTime) {
			if (diff > hour) {
				dstr += diff / hour + "\u5c0f\u65f6\ufffd?";
			} else {
				dstr += (diff % hour) / (1000 * 60) + "\u5206\u949f\ufffd?";
			}
		} else {
			dstr = format1.format(d2);
		}

		return dstr;
	}

	/**
	 * Returns null when parsing fails, after printing the stack trace.
	 */
	private static Date StringToDate(String dateStr) {
		Date date = null;
		try {
			date = sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	public static String getUpdateTime(Date date) {
		if (date == null) {
			return "";
		}
		return updateTimeFormat.format(date);
	}

	public static String getUpdateTime() {
		return updateTimeFormat.format(new Date());
	}

	public static String getDefaultTime(Date date) {
		if (date == null) {
			return "";
		}
		return defaultTimeFormat.format(date);
	}

	// 将时间戳转为字符串
	public static String getDate() {
		return format1.format(new Date());
	}

}

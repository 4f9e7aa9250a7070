/*
 * Renders times as text for display: the current timestamp, an elapsed duration broken into units,
 * and two "how long ago" labels. The labels pick a clock time, a yesterday label, a weekday or a
 * full date by counting whole 24-hour periods since startTime. startTime is in epoch milliseconds
 * and is compared with System.currentTimeMillis.
 */
package com.galvovex.moodle.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期相关工具类
 */
public class DateTimeUtils {

	/**
	 * 将日期按照yyyy-MM-dd HH:mm:ss格式转化成字符串
	 **/
	public static String getStringDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return formatter.format(currentTime);
	}

	/**
	 * 按照距离现在多久的格式显示时间 如：3天/2天/1小时/29分钟/23秒
	 */
	public static String getMinusDate(long startTime) {
		StringBuffer sb = new StringBuffer();
		long time = System.currentTimeMillis() - startTime;
		// Days and hours are emitted only when non-zero, and their remainder is carried down. The
		// final part is minutes if at least one remains, otherwise seconds, so 3,620,000 ms gives
		// 1 hour then 20 seconds, and 90,000 ms gives 1 minute.
		if (time >= 1000 * 60 * 60 * 24) {
			sb.append(time / (1000 * 60 * 60 * 24));
			sb.append("天");
			time = time % (1000 * 60 * 60 * 24);
		}
		if (time >= 1000 * 60 * 60) {
			sb.append(time / (1000 * 60 * 60));
			sb.append("小时");
			time = time % (1000 * 60 * 60);
		}
		if (time >= 1000 * 60)
			sb.append(time / (1000 * 60)).append("分钟");
		else
			sb.append(time / 1000).append("秒");
		return sb.toString();
	}

	/***
	 * 按照今天显示几点:几分,昨天,星期几,xxxx年-xx月-xx日的格式显示
	 */
	public static String getDateDurationFormat(long startTime) {
		StringBuffer sb = new StringBuffer();
		long time = System.currentTimeMillis() - startTime;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		if (time > 0) {
			// Counts whole 24-hour periods, not calendar days, so 30 hours ago gives 1 and the
			// yesterday label.
			long durations = time / (1000 * 60 * 60 * 24);
			if (durations == 0)
				return sb.append(format.format(startTime)).toString();
			else if (durations == 1)
				return sb.append("昨天").toString();
			else if (durations <= 7 && durations > 1) {
				try {
					SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					// The pattern "E" replaces the date pattern and yields the weekday name in the
					// default locale.
					dateFormatter.applyPattern("E");
					return sb.append(dateFormatter.format(startTime)).toString();
				} catch (Exception e) {
					e.printStackTrace();
					return sb.toString();
				}
			}
			// Beyond seven days a full date is shown; this formatter uses the English locale with
			// the default time zone.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			dateFormatter.setTimeZone(TimeZone.getDefault());
			return dateFormatter.format(startTime);
		} else {
			// A startTime at or after the current time gets the just-now label.
			return sb.append("刚刚").toString();
		}
	}
	
	/***
	 * 按照今天显示几点:几分,昨天,xxxx年-xx月-xx日的格式显示
	 */
	public static String getDateForSendMessageFormat(long startTime) {
		StringBuffer sb = new StringBuffer();
		long time = System.currentTimeMillis() - startTime;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			// Without a positive-time check, a startTime up to a day in the future also truncates
			// to 0 and shows the clock time.
			long durations = time / (1000 * 60 * 60 * 24);
			if (durations == 0)
				return sb.append(format.format(startTime)).toString();
			else if (durations == 1)
				return sb.append("昨天").append(format.format(startTime)).toString();
		
			// Two or more days ago, and any time more than a day in the future, gets the full date
			// and time.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
			dateFormatter.setTimeZone(TimeZone.getDefault());
			return dateFormatter.format(startTime);
		
	}
	
	
	

}

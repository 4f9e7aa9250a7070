/*
 * A read-only event record. UserCalendar multiplies both time fields by 1000 to get milliseconds
 * for display.
 */
package com.galvovex.moodle.entities;

/**
 * 日历事件（Calendar.events）
 */
public class CalendarResult {
	private String name;
	// 开始时间与持续时长（秒）
	private long timestart;
	private long timeduration;

	public String getName() {
		return name;
	}

	public long getTimestart() {
		return timestart;
	}

	public long getTimeduration() {
		return timeduration;
	}
}

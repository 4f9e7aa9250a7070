/*
 * Pairs a text label with its list of RecardData entries for one group of learning records.
 */
package com.galvovex.moodle.entities;

import java.util.List;

/**
 * 学习记录的一组（get_report_by_course_id）
 */
public class Recard {
	private String text;
	private List<RecardData> data;

	public String getText() {
		return text;
	}

	public List<RecardData> getData() {
		return data;
	}
}

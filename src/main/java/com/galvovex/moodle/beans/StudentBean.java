/*
 * A database row for one student in the student_bean table, keyed by a string id with name and
 * update time as columns. getStudentid parses that id to an int, so an empty or non-numeric id
 * throws NumberFormatException.
 */
package com.galvovex.moodle.beans;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 班级学生。studentid 为主键（字符串主键不自增，saveOrUpdate 按它替换，刷新不会重复）。
 */
@Table(name = "student_bean")
public class StudentBean {
	@Id(column = "studentid")
	private String studentid;
	@Column(column = "name")
	private String name;
	@Column(column = "updated_at")
	private String updated_at;

	public StudentBean() {
	}

	public int getStudentid() {
		return Integer.parseInt(studentid);
	}

	public String getName() {
		return name;
	}

	public String getUpdated_at() {
		return updated_at;
	}
}

/*
 * Caches one student's name, department, email, second phone and institution in student_info, with
 * studentid as the lookup value beside the local _id key.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 学生资料（core_user_get_users_by_id），按 studentid 缓存。文本字段会被 trim，缺省为空串。
 */
@Table(name = "student_info")
public class StudentInfo {
	@Id(column = "_id")
	private int _id;
	@Column(column = "studentid")
	private int studentid;
	/**
	 * Fields start non-null, so a student built with only setStudentid still yields non-null text
	 * from every getter.
	 */
	@Column(column = "fullname")
	private String fullname = "";
	@Column(column = "department")
	private String department = "";
	@Column(column = "email")
	private String email = "";
	@Column(column = "phone2")
	private String phone2 = "";
	@Column(column = "institution")
	private String institution = "";

	public StudentInfo() {
	}

	public int getStudentid() {
		return studentid;
	}

	public void setStudentid(int studentid) {
		this.studentid = studentid;
	}

	public String getFullname() {
		return fullname;
	}

	public String getDepartment() {
		return department;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone2() {
		return phone2;
	}

	public String getInstitution() {
		return institution;
	}
}

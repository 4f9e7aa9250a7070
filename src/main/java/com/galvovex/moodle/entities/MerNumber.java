/*
 * Holds one cohort member's id, name, two avatar URLs and last access time. The class bears @Table
 * but no column annotations, and every field has only a getter.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 班级成员（core_cohort_get_cohort_members 的 userlist）
 */
@Table(name = "mer_number")
public class MerNumber {
	private int id;
	private String name;
	private String profileimageurl;
	private String profileimageurlsmall;
	private int lastaccess;

	public MerNumber() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getProfileimageurl() {
		return profileimageurl;
	}

	public String getProfileimageurlsmall() {
		return profileimageurlsmall;
	}

	public int getLastaccess() {
		return lastaccess;
	}
}

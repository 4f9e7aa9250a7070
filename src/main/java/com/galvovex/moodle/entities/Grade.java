/*
 * Per-user, per-course grade summary stored in the grade table through xUtils; column names are
 * public constants, so queries and GradeItem's foreign key can reuse them. Fields are public and
 * also have getters and setters, so both access styles reach the same state.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NotNull;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 个人中心的成绩 -> 课程成绩
 * 
 */
@Table(name = "grade")
public class Grade {
	/**
	 * GradeItem uses this constant for both its own foreign-key column and its target, so both
	 * tables share the name grade_id.
	 */
	public static final String ID_FIELD_NAME = "grade_id";
	public static final String USER_ID_FIELD_NAME = "user_id";
	public static final String USER_NAME_FIELD_NAME = "user_name";
	public static final String COURSE_ID_FIELD_NAME = "course_id";
	public static final String COURSE_NAME_FIELD_NAME = "course_name";
	public static final String MAX_DEPTH_FIELD_NAME = "grade_max_depth";
	public static final String MAX_GRADE="max_grade";
	public static final String MIN_GRADE="min_grade";
	public static final String PERCENTAGE="percentage";
	@Id(column = ID_FIELD_NAME)
	public int gradeId;
	/**
	 * Marked NOT NULL for the table, but as a primitive int it can never be null here; an unset
	 * value is 0.
	 */
	@NotNull
	@Column(column = USER_ID_FIELD_NAME)
	public int userId;
	@Column(column = USER_NAME_FIELD_NAME)
	public String userFullName;
	@NotNull
	@Column(column = COURSE_ID_FIELD_NAME)
	public int courseId;
	/**
	 * Spelled couseName in the field and its accessors; the column is course_name.
	 */
	@Column(column=COURSE_NAME_FIELD_NAME)
	public String couseName;
	@Column(column = MAX_DEPTH_FIELD_NAME)
	public int maxDepth;
	/**
	 * Column name is a literal rather than one of the constants used for the other columns.
	 */
	@Column(column="progress")
	public int progress;
	/**
	 * Max and min grades are kept as strings, unlike the int percentage and progress, so no
	 * rounding happens when they are stored.
	 */
	@Column(column=MAX_GRADE)
	public String maxGrade;
	@Column(column=MIN_GRADE)
	public String minGrade;
	@Column(column=PERCENTAGE)
	public int percentage;

	public int getGradeId() {
		return gradeId;
	}
	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getUserFullName() {
		return userFullName;
	}
	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}
	public int getCourseId() {
		return courseId;
	}
	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}
	public String getCouseName() {
		return couseName;
	}
	public void setCouseName(String couseName) {
		this.couseName = couseName;
	}
	public int getMaxDepth() {
		return maxDepth;
	}
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setMaxGrade(String maxGrade) {
		this.maxGrade = maxGrade;
	}

	public String getMaxGrade() {
		return maxGrade;
	}

	public void setMinGrade(String minGrade) {
		this.minGrade = minGrade;
	}

	public String getMinGrade() {
		return minGrade;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	/**
	 * Lists all ten fields, including progress, for logging.
	 */
	@Override
	public String toString() {
		return "Grade [gradeId=" + gradeId + ", userId=" + userId + ", userFullName=" + userFullName + ", courseId="
				+ courseId + ", couseName=" + couseName + ", maxDepth=" + maxDepth
				+ ", maxGrade=" + maxGrade + ", minGrade=" + minGrade + ", percentage="
				+ percentage + ",progress=" + progress + "]";
	}
}

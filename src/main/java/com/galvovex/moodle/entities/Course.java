/*
 * Course record that Gson fills from the server's JSON and xUtils stores in the course table; each
 * field has a @SerializedName for its JSON key and a @Column for its table column, and the two
 * often differ. Most values, including counts and flags, are kept as strings, so callers parse
 * them as needed. The course_id column is the target of the foreign keys in Chapter,
 * CourseUserMapping, GradeItem and OfflineFile.
 */
package com.galvovex.moodle.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.util.List;

/**
 * 课程类保存每个课的部分信息，其中包括课程ID、课程名、课程号、简介、教师、可见状态。
 */
@Table(name = "course")
public class Course extends EntityBase{
	/**
	 * Boxed Integer, so it stays null when the JSON lacks courseId. Renaming the column course_id
	 * breaks the literal foreign references to it in the other entities.
	 */
	@Column(column = "course_id")
	@SerializedName("courseId")
	private Integer courseId;
	@Column(column = "shortname")
	@SerializedName("shortname")
	private String shortName;
	@Column(column = "fullname")
	@SerializedName("fullname")
	private String fullName;
	@Column(column = "summary")
	@SerializedName("summary")
	private String summary;
	/**
	 * Filled from the enrolledusercount key, not a key named num, and held as text.
	 */
	@Column(column = "num")
	@SerializedName("enrolledusercount")
	private String num;
	/**
	 * Read from the idnumber key, which is separate from courseId.
	 */
	@Column(column = "cNO")
	@SerializedName("idnumber")
	private String cNO;
	@Column(column = "visible")
	@SerializedName("visible")
	private String visible;
	@Column(column = "teachers")
	@SerializedName("teachers")
	private String teachers;
	@Column(column = "imageurl")
	@SerializedName("imageurl")
	private String imageurl;
	@Column(column = "progress")
	@SerializedName("progress")
	private String progress;
	/**
	 * Kept as a string; no numeric conversion happens in this class.
	 */
	@Column(column = "grade")
	@SerializedName("grade")
	private String grade;

	private List<CourseItem> courseItems;
	
	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getImageurl() {
		return imageurl;
	}

	public Integer getCourseId() {
		return courseId;
	}

	public void setCourseId(Integer courseId) {
		this.courseId = courseId;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getcNO() {
		return cNO;
	}

	public void setcNO(String cNO) {
		this.cNO = cNO;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getTeachers() {
		return teachers;
	}

	public void setTeachers(String teachers) {
		this.teachers = teachers;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	@Override
	public String toString() {
		return "Course [courseId=" + courseId + ", shortName=" + shortName
				+ ", fullName=" + fullName + ", summary=" + summary + ", num="
				+ num + ", cNO=" + cNO + ", visible=" + visible
				+ ", teachers=" + teachers + ", imageurl=" + imageurl
				+ ", progress=" + progress + ", grade=" + grade  + "]";
	}
	

}

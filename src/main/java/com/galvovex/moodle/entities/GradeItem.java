/*
 * Per-chapter grade row within a course, stored in grade_item and tied to both its Course and its
 * parent Grade through foreign keys.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 个人中心的成绩 -> 成绩详情类 -> 本课程的每个章节的成绩详情
 * 
 */
@Table(name = "grade_item")
public class GradeItem {
	public static final String ID_FIELD_NAME = "chapter_id";
	public static final String CHAPTER_NAME_FIELD_NAME = "chapter_name";
	public static final String COURSE_ID_FIELD_NAME = "course_id";
	public static final String CHAPTER_SCORE_FIELD_NAME = "chapter_score";
	public static final String CHAPTER_RANGE_FIELD_NAME = "chapter_range";
	public static final String MIN_GRADE = "min_grade";
	public static final String MAX_GRADE="max_grade";
	public static final String CHAPTER_PERCENT_FIELD_NAME="chapter_percent";

	/**
	 * The key column is chapter_id, so rows are unique by chapter id and a second item for the
	 * same chapter targets the same key.
	 */
	@Id(column = ID_FIELD_NAME)
	public int chapterId;
	@Column(column = CHAPTER_NAME_FIELD_NAME)
	public String chapterName;
	@Column(column = CHAPTER_SCORE_FIELD_NAME)
	public String score;
	@Foreign(column = COURSE_ID_FIELD_NAME, foreign = COURSE_ID_FIELD_NAME)
	public Course course;
	/**
	 * Column and target both come from Grade.ID_FIELD_NAME, so this stays in step if that constant
	 * changes.
	 */
	@Foreign(column = Grade.ID_FIELD_NAME, foreign = Grade.ID_FIELD_NAME)
	public Grade grade;
	@Column(column = CHAPTER_RANGE_FIELD_NAME)
	public String range;
	@Column(column = MIN_GRADE)
	public String minGrade;
	@Column(column = MAX_GRADE)
	public String maxGrade;
	@Column(column = CHAPTER_PERCENT_FIELD_NAME)
	public String percentage;


}

/*
 * Maps a course chapter to the chapter table; the public constants name every column, so other
 * entities and queries can refer to the same strings the annotations use.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 章节
 *
 */
@Table(name = "chapter")
public class Chapter {
    
    public static final String ID_FIELD_NAME = "_id";
    /**
     * OfflineFile's foreign key to Chapter uses the literal chapter_id, so renaming this column
     * needs that literal changed too.
     */
    public static final String CHAPTER_ID_FIELD_NAME = "chapter_id";
    public static final String COURSE_ID_FIELD_NAME = "course_id";
    public static final String CHAPTER_NAME_FIELD_NAME = "chapter_name";
    public static final String CHAPTER_SUMMARY_FIELD_NAME = "chapter_summary";
    public static final String SUMMARY_FORMAT_FIELD_NAME = "summary_format";
    public static final String CHAPTER_VISIBLE_FIELD_NAME = "chapter_visible";
    @Id(column = ID_FIELD_NAME)
    public int id;
    /** 章节id号 */
    @Column(column = CHAPTER_ID_FIELD_NAME)
    public int chapterId;
    /**
     * Stores the referenced Course's course_id value in this table's course_id column.
     */
    @Foreign(column = COURSE_ID_FIELD_NAME, foreign = COURSE_ID_FIELD_NAME)
    public Course course;
    /** 章节名称 */
    @Column(column = CHAPTER_NAME_FIELD_NAME)
    public String chapterName;
    /** 章节简介 */
    @Column(column = CHAPTER_SUMMARY_FIELD_NAME)
    public String summary;
    /** 简介格式 */
    @Column(column = SUMMARY_FORMAT_FIELD_NAME)
    public int summaryformat;
    /** 是否可见 */
    @Column(column = CHAPTER_VISIBLE_FIELD_NAME)
    public int visible;

}

/*
 * Link row pairing one Course with one User, so several rows together express a many-to-many
 * relation between them.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 课程与用户的多对多映射，这里对于一门课可以有多个用户选，一个学生可以报多门课程。
 * 
 * 其中包括每门课id、每个用户的id、映射id。
 *
 */
@Table(name = "course_user_mapping")
public class CourseUserMapping {
	public static final String ID_FIELD_NAME = "course_user_mapping_id";
	/**
	 * The user reference is stored in a column named _id that points at the User table's _id
	 * column; the row's own key is course_user_mapping_id.
	 */
	public static final String USER_ID_FIELD_NAME = "_id";
	public static final String COURSE_ID_FIELD_NAME = "course_id";
	@Id(column = ID_FIELD_NAME)
	public int mappingId;
	@Foreign(column = COURSE_ID_FIELD_NAME, foreign = COURSE_ID_FIELD_NAME)
	public Course course;
	@Foreign(column = USER_ID_FIELD_NAME, foreign = USER_ID_FIELD_NAME)
	public User user;
	
}

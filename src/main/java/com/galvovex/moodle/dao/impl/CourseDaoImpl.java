/*
 * Stores courses keyed by course_id. insertOrUpdate checks each course against that column to pick
 * update or insert, and queryAllId reduces the whole table to its course ids.
 */
package com.galvovex.moodle.dao.impl;

import com.galvovex.moodle.entities.Course;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.ArrayList;
import java.util.List;

public class CourseDaoImpl extends BaseDaoImpl<Course, String, Integer> {
	private static CourseDaoImpl instance = null;

	private CourseDaoImpl() {
		super();
	}

	public static CourseDaoImpl getInstance() {
		if (instance == null) {
			instance = new CourseDaoImpl();
		}
		return instance;
	}

	@Override
	public void delete(String where, String column) {

		try {
			// Deletes only the first matching row.
			mDbUtils.delete(query(Course.class, where, column));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteAll() {
		try {
			mDbUtils.deleteAll(Course.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first row with this course_id, or null when none matches or the query fails.
	 */
	public Course query(int courseId) {

		Course quereCourse = null;
		try {
			quereCourse = mDbUtils.findFirst(Selector.from(Course.class)
					.where("course_id", "=", courseId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return quereCourse;
	}

	@Override
	public List<Course> queryAll() {
		List<Course> courseList = null;
		try {
			courseList = mDbUtils.findAll(Selector.from(Course.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return courseList;
	}

	public List<Integer> queryAllId() {
		// Never returns null: a failed queryAll yields an empty list, otherwise ids come back in
		// the order findAll returned the rows.
		List<Integer> idList = new ArrayList<Integer>();

		List<Course> courseList = queryAll();
		if (courseList == null) {
			return idList;
		}
		for (Course course : courseList) {
			idList.add(course.getCourseId());
		}
		return idList;

	}

	/**
	 * 判断course在表中是否已经存在，存在则更新，不存在则插入
	 * 
	 * @param courseList
	 */
	public void insertOrUpdate(List<Course> courseList) {

		// A null list throws from this loop; a failed lookup leaves quereCourse null, so the
		// course is inserted.
		for (Course course : courseList) {
			Course quereCourse = null;
			try {
				quereCourse = mDbUtils.findFirst(Selector.from(Course.class)
						.where("course_id", "=", course.getCourseId()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (quereCourse != null) {
				course.setCourseId(quereCourse.getCourseId());
				update(course);
			} else {
				insert(course);
			}
		}
	}
}

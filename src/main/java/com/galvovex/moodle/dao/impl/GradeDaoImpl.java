/*
 * Stores one grade per user and course. insertOrUpdate and query both look a grade up by the
 * user_id and course_id pair, and an incoming grade that matches a stored pair overwrites that row
 * instead of adding one.
 */
package com.galvovex.moodle.dao.impl;

import com.galvovex.moodle.entities.Grade;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.List;

public class GradeDaoImpl extends BaseDaoImpl<Grade, String, Integer> {
	private static GradeDaoImpl instance = null;

	private GradeDaoImpl() {
		super();
	}

	public static GradeDaoImpl getInstance() {
		if (instance == null) {
			instance = new GradeDaoImpl();
		}
		return instance;
	}

	@Override
	public void delete(String where, String column) {

		try {
			// Deletes only the first row matching the column value.
			mDbUtils.delete(query(Grade.class, where, column));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteAll() {
		try {
			mDbUtils.deleteAll(Grade.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<Grade> queryAll() {
		List<Grade> gradeList = null;
		try {
			gradeList = mDbUtils.findAll(Selector.from(Grade.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gradeList;
	}

	/**
	 * 判断Grade在表中是否已经存在，存在则更新，不存在则插入
	 * 
	 * @param gradeList
	 */
	public void insertOrUpdate(List<Grade> gradeList) {

		// A null list throws from this loop; a failed lookup counts as no match and the grade is
		// inserted.
		for (Grade grade : gradeList) {
			Grade quereGrade = null;
			try {
				quereGrade = mDbUtils.findFirst(Selector.from(Grade.class)
						.where("user_id", "=", grade.userId)
						.and(WhereBuilder.b("course_id", "=", grade.courseId)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (quereGrade != null) {
				// For example, user 7 in course 3 already stored with gradeId 12: the incoming
				// grade takes gradeId 12 and update rewrites that row.
				grade.gradeId = quereGrade.gradeId;
				update(grade);
			} else {
				insert(grade);
			}
		}
	}
	
	public Grade query(String userId,int courseId ) {
		Grade quereGrade = null;
		try {
			quereGrade = mDbUtils.findFirst(Selector.from(Grade.class)
					.where("user_id", "=", userId)
					.and(WhereBuilder.b("course_id", "=", courseId)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return quereGrade;
	}
	
}

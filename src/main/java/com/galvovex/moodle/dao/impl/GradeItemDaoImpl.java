/*
 * Stores grade items per course, treating chapter_name plus course_id as the identity of an item.
 * Both insert overloads go through the single-item insert, which reuses a stored row's chapterId
 * so saveOrUpdate overwrites that row. query(int) reads back all items of one course.
 */
package com.galvovex.moodle.dao.impl;

import com.galvovex.moodle.entities.GradeItem;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.List;

public class GradeItemDaoImpl extends BaseDaoImpl<GradeItem, String, Integer> {
	private static GradeItemDaoImpl instance = null;

	private GradeItemDaoImpl() {
		super();
	}

	public static GradeItemDaoImpl getInstance() {
		if (instance == null) {
			instance = new GradeItemDaoImpl();
		}
		return instance;
	}

	/**
	 * Replaces the base insert: an item whose chapter_name already exists in the same course
	 * overwrites that row instead of adding one.
	 */
	public void insert(GradeItem chapter) {
		GradeItem quereChapter = null;
		try {
			// chapter.course must be non-null; otherwise the exception is caught here and the item
			// is saved without a reused chapterId.
			quereChapter = mDbUtils.findFirst(Selector
					.from(GradeItem.class).where("chapter_name", "=",
							chapter.chapterName).and("course_id", "=", chapter.course.getCourseId()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (quereChapter != null) {
			// chapterId is taken from the stored row so saveOrUpdate targets it.
			chapter.chapterId = quereChapter.chapterId;
		}
		try {
			// saveOrUpdate runs in both cases; only the chapterId copied above ties it to an
			// existing row.
			mDbUtils.saveOrUpdate(chapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void insert(List<GradeItem> chapterList) {

		// A null list is ignored; items are handled one at a time, each with its own lookup.
		if (chapterList != null) {
			for (GradeItem chapter : chapterList) {
				insert(chapter);
			}
		}
	}

	@Override
	public void deleteAll() {
		try {
			mDbUtils.deleteAll(GradeItem.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void delete(String where, String column) {

		try {
			mDbUtils.delete(query(GradeItem.class, where, column));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<GradeItem> queryAll() {
		List<GradeItem> chapterList = null;
		try {
			chapterList = mDbUtils.findAll(Selector.from(GradeItem.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chapterList;
	}

	/**
	 * Returns every item of the course, or null if the query fails.
	 */
	public List<GradeItem> query(int courseId) {
		List<GradeItem> chapterList = null;
		try {
			chapterList = mDbUtils.findAll(Selector
					.from(GradeItem.class).where("course_id", "=",
							courseId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chapterList;
	}
}

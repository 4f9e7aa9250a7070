/*
 * Stores course chapters through one shared instance, keyed in practice by the chapter_id column.
 * insertOrUpdate looks each chapter up by that column and either saves it as new or writes over
 * the stored row.
 */
package com.galvovex.moodle.dao.impl;

import com.galvovex.moodle.entities.Chapter;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.List;

public class ChapterDaoImpl extends BaseDaoImpl<Chapter, String, Integer> {
	private static ChapterDaoImpl instance = null;

	private ChapterDaoImpl() {
		super();
	}

	public static ChapterDaoImpl getInstance() {
		if (instance == null) {
			instance = new ChapterDaoImpl();
		}
		return instance;
	}

	@Override
	public void delete(String where, String column) {

		try {
			// Removes only the first row whose column equals the value, found through the base
			// query.
			mDbUtils.delete(query(Chapter.class, where, column));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteAll() {
		try {
			mDbUtils.deleteAll(Chapter.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Chapter queryById(int chapterId) {

		Chapter chapter = null;
		try {
			chapter = mDbUtils.findFirst(Selector.from(Chapter.class).where(
					"chapter_id", "=", chapterId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chapter;
	}

	@Override
	public List<Chapter> queryAll() {
		List<Chapter> chapterList = null;
		try {
			chapterList = mDbUtils.findAll(Selector.from(Chapter.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chapterList;
	}

	/**
	 * 判断chapter在表中是否已经存在，存在则更新，不存在则插入
	 * 
	 * @param chapterList
	 */
	public void insertOrUpdate(List<Chapter> chapterList) {

		// A null list throws from this loop, which is outside any try; if the lookup fails,
		// quereChapter stays null and the chapter is inserted as a new row.
		for (Chapter chapter : chapterList) {
			Chapter quereChapter = null;
			try {
				quereChapter = mDbUtils.findFirst(Selector.from(Chapter.class)
						.where("chapter_id", "=", chapter.chapterId));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (quereChapter != null) {
				// Copying the stored id makes update overwrite that row: an incoming chapter_id 5
				// stored under id 2 rewrites row 2 instead of adding one.
				chapter.id = quereChapter.id;
				update(chapter);
			} else {
				insert(chapter);
			}
		}
	}
}

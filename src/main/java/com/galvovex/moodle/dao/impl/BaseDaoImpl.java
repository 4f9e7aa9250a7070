/*
 * Base for the table access classes: inserts, updates and single-column lookups go through one
 * DbUtils handle, and subclasses add delete, deleteAll and queryAll for their own entity. Every
 * call catches and prints its exception, so a failure looks like an empty or null result.
 */
package com.galvovex.moodle.dao.impl;

import com.galvovex.moodle.MoodleApplication;
import com.galvovex.moodle.dao.inter.BaseDao;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.List;

/**
 * 处理数据库的基类
 * 
 */
public abstract class BaseDaoImpl<P, Q, T> implements BaseDao<P, Q> {

	/**
	 * Read once when the instance is built; if it is null, every call fails inside its try and
	 * returns null.
	 */
	protected DbUtils mDbUtils = MoodleApplication.db;

	public BaseDaoImpl() {
		super();
	}

	public void insert(P obj) {
		try {
			mDbUtils.save(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void update(P obj) {
		try {
			mDbUtils.saveOrUpdate(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public abstract void delete(String where, Q column);

	@Override
	public abstract void deleteAll();

	public P query(Class<P> clazz, String where, Q column) {

		P pojo = null;
		try {
			pojo = mDbUtils
					.findFirst(Selector.from(clazz).where(where, "=", column));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pojo;
	}

	@Override
	public abstract List<P> queryAll();

	public List<P> queryColumn(Class<P> clazz, String where, Q column) {

		List<P> pojoList = null;
		try {
			pojoList = mDbUtils.findAll(Selector.from(clazz)
					.where(where, "=", column));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pojoList;
	}

}

/*
 * Keeps the links between courses and users in the CourseUserMapping table, where a link is
 * identified by its course_id and _id columns. insertOrUpdate matches incoming links on that pair.
 * The two query methods read one side of the link back as a list of ids for a given value of the
 * other side. Both query methods return an empty list rather than null when nothing matches or the
 * query fails.
 */
package com.galvovex.moodle.dao.impl;

import com.galvovex.moodle.entities.CourseUserMapping;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程与成员对应关系表的逻辑层
 * 
 */
public class CourseMemberMappingDaoImpl extends
		BaseDaoImpl<CourseUserMapping, String, Integer> {
	private static CourseMemberMappingDaoImpl instance = null;

	private CourseMemberMappingDaoImpl() {
		super();
	}

	public static CourseMemberMappingDaoImpl getInstance() {
		if (instance == null) {
			instance = new CourseMemberMappingDaoImpl();
		}
		return instance;
	}

	/**
	 * Deletes every mapping whose column equals the value, e.g. all mappings of one course.
	 */
	@Override
	public void delete(String where, String column) {
		try {
			mDbUtils.delete(CourseUserMapping.class, WhereBuilder.b(where, "=", column));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteAll() {
		try {
			mDbUtils.deleteAll(CourseUserMapping.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<CourseUserMapping> queryAll() {
		List<CourseUserMapping> mappingList = null;
		try {
			mappingList = mDbUtils.findAll(Selector
					.from(CourseUserMapping.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mappingList;
	}

	public void insertOrUpdate(List<CourseUserMapping> mappingList) {
		// Unlike most other insertOrUpdate methods here, a null list returns instead of throwing.
		if (mappingList == null || mappingList.size() == 0) {
			return;
		}

		for (CourseUserMapping mapping : mappingList) {
			CourseUserMapping quereMapping = null;
			try {
				// The pair course_id and _id, taken from mapping.user.id, identifies a link; a
				// null course or user throws inside the try, so the mapping is inserted as new.
				quereMapping = mDbUtils.findFirst(Selector
						.from(CourseUserMapping.class)
						.where("course_id", "=", mapping.course.getCourseId())
						.and(WhereBuilder.b("_id", "=", mapping.user.id)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (quereMapping != null) {
				// Taking the stored mappingId lets update rewrite that row instead of adding a
				// second copy of the link.
				mapping.mappingId = quereMapping.mappingId;
				update(mapping);
			} else {
				insert(mapping);
			}
		}
	}

	/**
	 * 查询该课程内的所有成员
	 * 
	 * @param courseId
	 * @return
	 */
	public List<Integer> queryMemberByCourseId(int courseId) {
		List<CourseUserMapping> mappingList = null;
		List<Integer> queryList = new ArrayList<Integer>();

		try {
			mappingList = mDbUtils.findAll(Selector
					.from(CourseUserMapping.class).where("course_id", "=",
							courseId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mappingList != null) {
			for (CourseUserMapping mapping : mappingList) {
				// Null entries and links without a user are skipped, so the result can be shorter
				// than the row count; each kept entry contributes user.userId.
				if (mapping == null || mapping.user == null) {
					continue;
				}
				queryList.add(mapping.user.userId);
			}
			return queryList;
		} else {
			return queryList;
		}
	}

	/**
	 * 查询该用户的所有课程
	 * 
	 * @param memberId
	 * @return
	 */
	public List<Integer> queryCourseByMemberId(int memberId) {
		List<CourseUserMapping> mappingList = null;
		List<Integer> queryList = new ArrayList<Integer>();

		try {
			// Members are matched on the _id column.
			mappingList = mDbUtils.findAll(Selector
					.from(CourseUserMapping.class).where(
							"_id", "=", memberId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each row adds mapping.course.getCourseId(); unlike the member query, no entries are
		// skipped here.
		if (mappingList != null) {
			for (CourseUserMapping mapping : mappingList) {
				queryList.add(mapping.course.getCourseId());
			}
			return queryList;
		} else {
			return queryList;
		}
	}

}

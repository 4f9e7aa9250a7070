/*
 * Stores users keyed by user_id. insertOrUpdate only adds users not yet stored; for users already
 * present it hands the stored id back on the caller's object and leaves the row as it is.
 */
package com.galvovex.moodle.dao.impl;

import com.galvovex.moodle.entities.User;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.List;

public class UserDaoImpl extends BaseDaoImpl<User, String, Integer> {
	private static UserDaoImpl instance = null;

	private UserDaoImpl() {
		super();
	}

	public static UserDaoImpl getInstance() {
		if (instance == null) {
			instance = new UserDaoImpl();
		}
		return instance;
	}

	@Override
	public void delete(String where, String column) {

		try {
			// Deletes only the first matching row.
			mDbUtils.delete(query(User.class, where, column));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteAll() {
		try {
			mDbUtils.deleteAll(User.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public User queryById(int userId) {

		User quereuser = null;
		try {
			quereuser = mDbUtils.findFirst(Selector.from(User.class).where(
					"user_id", "=", userId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return quereuser;
	}

	@Override
	public List<User> queryAll() {
		List<User> userList = null;
		try {
			userList = mDbUtils.findAll(Selector.from(User.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userList;
	}

	/**
	 * 判断user在表中是否已经存在，存在则只回填id不更新，不存在则插入
	 * 
	 * @param userList
	 */
	public void insertOrUpdate(List<User> userList) {

		// A null list throws from this loop; a failed lookup counts as no match, so the user is
		// inserted.
		for (User user : userList) {
			User quereuser = null;
			try {
				quereuser = mDbUtils.findFirst(Selector.from(User.class)
						.where("user_id", "=", user.userId));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (quereuser != null) {
				// Only the caller's object changes and the stored fields stay as they were; for
				// example, user_id 15 stored under id 4 leaves this user with id 4.
				user.id = quereuser.id;
			} else {
				insert(user);
			}
		}
	}

}

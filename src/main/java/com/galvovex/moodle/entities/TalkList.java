/*
 * Stores one forum discussion as a row of talk_list: its id, forum, title, reply count, starter's
 * name, last modification time and user id, plus a message column. Apart from _id, every field is
 * read-only here.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 论坛话题（mod_forum_get_forum_discussions）
 */
@Table(name = "talk_list")
public class TalkList {
	@Id(column = "_id")
	private int _id;
	/**
	 * id is the discussion's own id, kept apart from the local _id row key.
	 */
	@Column(column = "id")
	private int id;
	@Column(column = "forum")
	private int forum;
	@Column(column = "name")
	private String name;
	@Column(column = "numreplies")
	private int numreplies;
	@Column(column = "firstuserfullname")
	private String firstuserfullname;
	/**
	 * timemodified is a long, matching the created times kept by the reply entities.
	 */
	@Column(column = "timemodified")
	private long timemodified;
	@Column(column = "userid")
	private int userid;
	// 出错时服务器返回的提示
	@Column(column = "message")
	private String message;

	public TalkList() {
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getNumreplies() {
		return numreplies;
	}

	public String getFirstuserfullname() {
		return firstuserfullname;
	}

	public long getTimemodified() {
		return timemodified;
	}

	public int getUserid() {
		return userid;
	}

	public String getMessage() {
		return message;
	}
}

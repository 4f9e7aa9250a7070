/*
 * Stores one reply in a forum discussion as a row of reply_posts, holding the post id, its
 * discussion, creation time, body and the author's name and picture URL. Only _id can be set here;
 * the rest are read through getters.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 话题的回复（ReplyList.posts）
 */
@Table(name = "reply_posts")
public class ReplyPosts {
	@Id(column = "_id")
	private int _id;
	@Column(column = "id")
	private int id;
	/**
	 * Shares this column with ReplyDescription, linking a reply to its topic's opening post.
	 */
	@Column(column = "discussion")
	private int discussion;
	@Column(column = "created")
	private long created;
	@Column(column = "message")
	private String message;
	@Column(column = "userfullname")
	private String userfullname;
	@Column(column = "userpictureurl")
	private String userpictureurl;

	public ReplyPosts() {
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

	public long getCreated() {
		return created;
	}

	public String getMessage() {
		return message;
	}

	public String getUserfullname() {
		return userfullname;
	}

	public String getUserpictureurl() {
		return userpictureurl;
	}
}

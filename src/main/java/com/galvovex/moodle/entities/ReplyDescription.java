/*
 * Stores the opening post of a forum discussion as a row of reply_description, with the author's
 * name and picture URL, subject, message body and creation time. All fields except _id are
 * read-only here.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 话题的首帖（ReplyList.description）
 */
@Table(name = "reply_description")
public class ReplyDescription {
	@Id(column = "_id")
	private int _id;
	@Column(column = "id")
	private int id;
	/**
	 * The discussion column also appears in ReplyPosts, so the opening post and its replies can be
	 * matched by the same value.
	 */
	@Column(column = "discussion")
	private int discussion;
	@Column(column = "userpictureurl")
	private String userpictureurl;
	@Column(column = "userfullname")
	private String userfullname;
	@Column(column = "message")
	private String message;
	@Column(column = "subject")
	private String subject;
	@Column(column = "created")
	private long created;

	public ReplyDescription() {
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

	public int getDiscussion() {
		return discussion;
	}

	public String getUserpictureurl() {
		return userpictureurl;
	}

	public String getUserfullname() {
		return userfullname;
	}

	public String getMessage() {
		return message;
	}

	public String getSubject() {
		return subject;
	}

	public long getCreated() {
		return created;
	}
}

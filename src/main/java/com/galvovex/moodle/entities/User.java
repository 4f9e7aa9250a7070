/*
 * Stores the account profile in the user table, from username and names to contact fields, avatar
 * URLs, access times and a description. Unlike the other entities, its fields are public and only
 * a few have setters, so callers can read and assign them directly.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 用户
 */
@Table(name = "user")
public class User {
	/**
	 * Here the field named id maps the local _id column; the account's own id lives in userId
	 * under user_id.
	 */
	@Id(column = "_id")
	public int id;
	@Column(column = "user_id")
	public int userId;
	@Column(column = "username")
	public String username;
	@Column(column = "fullname")
	public String fullname;
	@Column(column = "email")
	public String email;
	@Column(column = "address")
	public String address;
	@Column(column = "department")
	public String department;
	@Column(column = "institution")
	public String institution;
	@Column(column = "idnumber")
	public String idnumber;
	@Column(column = "interests")
	public String interests;
	@Column(column = "smallImageUrl")
	public String smallImageUrl;
	@Column(column = "imageUrl")
	public String imageUrl;
	@Column(column = "mobilePhone")
	public String mobilePhone;
	@Column(column = "phone")
	public String phone;
	/**
	 * firstaccess and lastaccess are ints, while the message and post entities keep their times as
	 * long.
	 */
	@Column(column = "firstaccess")
	public int firstaccess;
	@Column(column = "lastaccess")
	public int lastaccess;
	@Column(column = "description")
	public String description;
	@Column(column = "descFormat")
	public int descFormat;
	@Column(column = "icq")
	public String icq;
	@Column(column = "skype")
	public String skype;
	@Column(column = "yahoo")
	public String yahoo;

	public User() {
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}

/*
 * Holds a user's profile as a row of the information table, from name, department and institution
 * to contact handles such as icq, skype and yahoo. Apart from _id and email, every field here has
 * only a getter.
 */
package com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 个人资料（core_user_get_users_by_id）
 */
@Table(name = "information")
public class Information {
	/**
	 * _id is the local row key; the id column beside it keeps the profile's own id, so the two
	 * must not be mixed up when querying or matching rows.
	 */
	@Id(column = "_id")
	private int _id;
	@Column(column = "id")
	private int id;
	@Column(column = "fullname")
	private String fullname;
	@Column(column = "interests")
	private String interests;
	@Column(column = "institution")
	private String institution;
	@Column(column = "email")
	private String email;
	@Column(column = "idnumber")
	private String idnumber;
	@Column(column = "department")
	private String department;
	@Column(column = "icq")
	private String icq;
	@Column(column = "address")
	private String address;
	@Column(column = "yahoo")
	private String yahoo;
	@Column(column = "skype")
	private String skype;

	public Information() {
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

	public String getFullname() {
		return fullname;
	}

	public String getInterests() {
		return interests;
	}

	public String getInstitution() {
		return institution;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIdnumber() {
		return idnumber;
	}

	public String getDepartment() {
		return department;
	}

	public String getIcq() {
		return icq;
	}

	public String getAddress() {
		return address;
	}

	public String getYahoo() {
		return yahoo;
	}

	public String getSkype() {
		return skype;
	}
}

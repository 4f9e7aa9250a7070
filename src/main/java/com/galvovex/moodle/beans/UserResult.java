/*
 * Public-field user profile: id, descriptionformat and the two access values are ints, the rest
 * Strings. MemberResult inherits these fields unchanged.
 */
package com.galvovex.moodle.beans;

public class UserResult {
	public int id;
	public String username;
	public String fullname;
	public String email;
	public String department;
	public int firstaccess;
	public int lastaccess;
	public String profileimageurlsmall;

	public String profileimageurl;

	public String idnumber;

	public String yahoo;
	public String icq;
	public String skype;
	public String phone1;
	public String phone2;
	public String institution;
	public String interests;

	public String address;
	public String description;
	public int descriptionformat;
}

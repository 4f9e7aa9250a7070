/*
 * Getter-only, and the user id is held as a string rather than a number.
 */
package com.galvovex.moodle.beans;

/**
 * 站点信息，只取当前用户id
 */
public class SiteInfoResult {
	private String userid;

	public String getUserid() {
		return userid;
	}
}

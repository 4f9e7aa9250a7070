/*
 * Carries the small and full-size avatar URLs, each exposed through a getter only.
 */
package com.galvovex.moodle.entities;

/**
 * 上传头像后返回的图片地址
 */
public class Urls {
	private String profileimageurlsmall;
	private String profileimageurl;

	public String getProfileimageurlsmall() {
		return profileimageurlsmall;
	}

	public String getProfileimageurl() {
		return profileimageurl;
	}
}

/*
 * Holds one school site as listed by the management server, with id, name, site URL, version and
 * an error string, all read through getters only.
 */
package com.galvovex.moodle.entities;

/**
 * 学校站点（管理服务器 course/moodle）
 */
public class Moodle {
	private int id;
	private String moodlename;
	private String moodleurl;
	private String version;
	private String error;

	public Moodle() {
	}

	public int getId() {
		return id;
	}

	public String getMoodlename() {
		return moodlename;
	}

	public String getMoodleurl() {
		return moodleurl;
	}

	public String getVersion() {
		return version;
	}

	public String getError() {
		return error;
	}
}

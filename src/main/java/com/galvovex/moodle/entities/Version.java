/*
 * Holds an app version string and the file it refers to.
 */
package com.galvovex.moodle.entities;

/**
 * 应用版本信息
 */
public class Version {
	private String file;
	private String version;

	public String getFile() {
		return file;
	}

	public String getVersion() {
		return version;
	}
}

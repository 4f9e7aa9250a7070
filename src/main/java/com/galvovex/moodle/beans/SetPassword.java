/*
 * A getter-only reply whose status is a string, so it is compared with equals rather than as a
 * number.
 */
package com.galvovex.moodle.beans;

/**
 * 修改密码的返回，status 为 "1" 表示成功
 */
public class SetPassword {
	private String status;
	private String msg;

	public String getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
}

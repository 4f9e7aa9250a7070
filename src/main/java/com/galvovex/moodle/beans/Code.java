/*
 * A read-only pair of strings, code and message, exposed through getters only.
 */
package com.galvovex.moodle.beans;

/**
 * 手机验证码
 */
public class Code {
	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}

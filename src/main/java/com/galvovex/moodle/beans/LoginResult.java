/*
 * Getter-only, so a caller tells success from failure by which of the two fields is non-null.
 */
package com.galvovex.moodle.beans;

/**
 * login/token.php 的返回：{token} 或 {error}
 */
public class LoginResult {
	private String token;
	private String error;

	public String getToken() {
		return token;
	}

	public String getError() {
		return error;
	}
}

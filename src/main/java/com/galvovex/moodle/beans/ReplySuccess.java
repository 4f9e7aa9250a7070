package com.galvovex.moodle.beans;

/**
 * 提交类接口的返回：result 为 "true" 表示成功，否则 message 为提示
 */
public class ReplySuccess {
	private String result;
	private String message;

	public String getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}

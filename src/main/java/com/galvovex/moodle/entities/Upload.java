/*
 * Result of an upload call: a success flag plus the returned Urls payload.
 */
package com.galvovex.moodle.entities;

/**
 * 上传接口返回的结果
 */
public class Upload {

	/**
	 * Primitive, so it reads false when not set.
	 */
	private boolean result;
	private Urls data;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public Urls getData() {
		return data;
	}

	public void setData(Urls data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "Upload [result=" + result + ", data=" + data + "]";
	}

	
	
	
}

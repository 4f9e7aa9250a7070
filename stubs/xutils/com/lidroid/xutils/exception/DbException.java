// Stands in for xUtils 2 (com.lidroid.xutils) in this app: database error (checked, as the callers catch it).
package com.lidroid.xutils.exception;

public class DbException extends Exception {
	public DbException(String msg) {
		super(msg);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}

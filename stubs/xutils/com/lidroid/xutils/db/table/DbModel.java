// Stands in for xUtils 2 (com.lidroid.xutils) in this app: one row of a DbModelSelector query, column -> value.
package com.lidroid.xutils.db.table;

import java.util.HashMap;

public class DbModel {
	private final HashMap<String, String> data = new HashMap<String, String>();

	public void add(String columnName, String value) {
		data.put(columnName, value);
	}

	public String getString(String columnName) {
		return data.get(columnName);
	}

	public int getInt(String columnName) {
		return Integer.valueOf(data.get(columnName));
	}
}

/*
 * Parses a JSON string into an instance of the given class with one shared Gson.
 */
package com.galvovex.moodle.utils;

import com.google.gson.Gson;

public class GsonUtils {
	private static final Gson gson = new Gson();

	/**
	 * json转为对象
	 */
	public static <T> T jsonTobean(String json, Class<T> cls) {
		return gson.fromJson(json, cls);
	}
}

// Stands in for xUtils 2 (com.lidroid.xutils) in this app: the logging settings the app sets.
package com.lidroid.xutils.util;

public class LogUtils {
	public static String customTagPrefix = "";
	public static boolean allowI = true;
}

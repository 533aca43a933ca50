/*
 * Wraps android.util.Log so that nothing is written until enable(true) is called. The one-argument
 * methods log under the name at TAGS[TAG_DEFAULT]. ex prints stack traces under the same switch.
 */
package com.pelledex.common;

public class Log {
	/**
	 * Logging is off by default.
	 */
	private static boolean ENABLED = false;
	public static int TAG_DEFAULT = 0;
	public static int TAG_HTTP = 1;
	public static int TAG_UI = 2;
	/**
	 * One name for each TAG_ index.
	 */
	public static String TAGS[] = {"DEFAULT", "HTTP", "UI"};
	
	public static void enable(boolean enable) {
		ENABLED = enable;
	}

	public static boolean enabled() {
		return ENABLED;
	}

	public static void v(String tag, String log) {
		if (ENABLED) android.util.Log.v(tag, log);
	}

	public static void d(String tag, String log) {
		if (ENABLED) android.util.Log.d(tag, log);
	}

	public static void i(String tag, String log) {
		if (ENABLED) android.util.Log.i(tag, log);
	}

	public static void w(String tag, String log) {
		if (ENABLED) android.util.Log.w(tag, log);
	}

	public static void e(String tag, String log) {
		if (ENABLED) android.util.Log.e(tag, log);
	}

	/**
	 * Example: v("x") logs under "DEFAULT", because TAG_DEFAULT is 0.
	 */
	public static void v(String log) {
		v(TAGS[TAG_DEFAULT], log);
	}

	public static void d(String log) {
		d(TAGS[TAG_DEFAULT], log);
	}

	public static void i(String log) {
		i(TAGS[TAG_DEFAULT], log);
	}

	public static void w(String log) {
		w(TAGS[TAG_DEFAULT], log);
	}

	public static void e(String log) {
		e(TAGS[TAG_DEFAULT], log);
	}
	
	public static void ex(Exception ex) {
		if (ENABLED) {
			ex.printStackTrace();
		}
	}
}

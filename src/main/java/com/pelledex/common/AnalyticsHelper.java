package com.pelledex.common;

import android.app.Application;

/**
 * Stand-in for the analytics service, which can't be had here: each hit is written through the
 * project's own Log, so nothing shows until Log.enable(true).
 */
public class AnalyticsHelper {

	public static void initialize(Application application) {
		Log.i("analytics start: " + application.getPackageName());
	}

	public static void sendEvent(String category, String action, String label, long value) {
		// Tests match this exact text, such as "event: throw/result/1~3m/0", so keep the order and
		// the slashes.
		Log.i("event: " + category + "/" + action + "/" + label + "/" + value);
	}

	public static void sendException(Exception e, boolean fatal) {
		// Only the exception's toString is written, with no stack trace.
		Log.w((fatal ? "fatal exception: " : "exception: ") + e);
	}

	public static void sendTiming(String category, long interval, String name, String label) {
		Log.i("timing: " + category + "/" + name + "/" + label + " " + interval + " ms");
	}
}

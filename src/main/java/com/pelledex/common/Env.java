/*
 * Stores the Context and an Agent built from it; agent() returns null until init runs.
 */
package com.pelledex.common;

import android.content.Context;

public class Env {
	private static Context CONTEXT = null;
	private static Agent AGENT = null;
	
	public static void init(Context context) {
		CONTEXT = context;
		AGENT = new Agent(CONTEXT);
	}
	public static Agent agent() {
		return AGENT;
	}
}

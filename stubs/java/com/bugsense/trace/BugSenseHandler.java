/*
 * Stand-in for BugSense crash reporting (com.bugsense.trace), which no registry serves.
 * A plain stand-in: it sends and keeps nothing.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void addCrashExtraData(String key, String value) {
	}
}

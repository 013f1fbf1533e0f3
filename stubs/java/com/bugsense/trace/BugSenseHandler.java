/*
 * Stand-in for BugSense crash reporting (com.bugsense.trace), which no registry serves.
 * A plain stand-in: it sends nothing anywhere and only keeps the extra data it is given.
 */
package com.bugsense.trace;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BugSenseHandler {
	private static final Map<String, String> extraData = new HashMap<String, String>();

	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void addCrashExtraData(String key, String value) {
		extraData.put(key, value);
	}
}

/*
 * Writes SDK messages to the Android log under one tag, at debug or error level.
 */
package com.fennolor.sdk.util;

import android.util.Log;

public final class LogUtil {
	private static final String TAG = "FennoLorSDK";

	private LogUtil() {
	}

	public static void LogD(String msg) {
		Log.d(TAG, msg);
	}

	public static void LogE(String msg) {
		Log.e(TAG, msg);
	}
}

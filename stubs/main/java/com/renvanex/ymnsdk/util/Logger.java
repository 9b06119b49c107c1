package com.renvanex.ymnsdk.util;

import android.util.Log;

/**
 * Replacement for the YMN SDK's logger: the two levels the project calls, on android.util.Log.
 */
public class Logger {
	private static final String TAG = "ymnsdk";

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}

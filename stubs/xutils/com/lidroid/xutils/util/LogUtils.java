// Stand-in for xUtils 2 (not served by any registry): logging under one tag.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	/**
	 * xUtils builds the tag from the calling method; this stub always uses one fixed tag.
	 */
	private static final String TAG = "xUtils";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}

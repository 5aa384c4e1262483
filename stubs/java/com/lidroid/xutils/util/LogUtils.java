// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "xUtils";

	/**
	 * Here the tag is always "xUtils" and the call always logs, unlike xUtils, which builds the
	 * tag from the calling class, method and line and skips logging when allowE is false.
	 */
	public static void e(String msg, Throwable tr) {
		Log.e(TAG, String.valueOf(msg), tr);
	}
}

/*
 * Sends info and error lines to the Android log under one fixed tag; String.valueOf turns a null
 * message into the text null.
 */
package cyrimex.util;

import android.util.Log;

/**
 * Writes to the Android log under one tag.
 */
public class Logger {
	private static final String TAG = "cyrimex";

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void error(String msg, Throwable e) {
		Log.e(TAG, String.valueOf(msg), e);
	}

	public static void error(Throwable e) {
		// Logs the throwable's own message, which is the text null when it has none.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}

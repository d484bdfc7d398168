/*
 * Sends all app logging to the Android log under one tag. Callers that pass getFileLineMethod() as
 * the tag get their file, line and method put before the message.
 */
package com.tornenex.tracker.utils;

import android.util.Log;

/**
 * Logging wrapper: every message is tagged with the calling file, line and method.
 */
public class TrackerLog {
	private static final String TAG = "Tracker";

	/** "File.java:line method()" of the code that calls this method. */
	public static String getFileLineMethod() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length < 2) {
			return TAG;
		}
		// stack[0] is this method itself, so stack[1] is its caller. When the stack is shorter,
		// the plain tag is returned instead.
		StackTraceElement caller = stack[1];
		return caller.getFileName() + ":" + caller.getLineNumber() + " " + caller.getMethodName() + "()";
	}

	public static void println(String msg) {
		// String.valueOf logs a null message as the text "null".
		Log.i(TAG, String.valueOf(msg));
	}

	public static void println(String tag, String msg) {
		Log.i(TAG, tag + " " + msg);
	}

	public static void e(String tag, String msg) {
		Log.e(TAG, tag + " " + msg);
	}

	public static void i(String tag, String msg) {
		Log.i(TAG, tag + " " + msg);
	}

	public static void v(String tag, String msg) {
		Log.v(TAG, tag + " " + msg);
	}
}

/*
 * Wraps Log.e and Log.d behind the DEBUG constant, which is false, so both calls log nothing.
 */
package com.tornenex.tracker.utils;

import android.util.Log;

public class CustomLog {
	public static final boolean DEBUG = false;
	public static void e( String tag,String content ) {
		if(DEBUG)
			Log.e(tag, content);
	}
	public static void d( String tag,String content ) {
		if(DEBUG)
			Log.d(tag, content);
	}
}

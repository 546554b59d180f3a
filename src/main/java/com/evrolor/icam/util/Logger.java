package com.evrolor.icam.util;

import android.util.Log;

/**
 * App-wide logging to android.util.Log. Messages without a tag are tagged with the calling class.
 */
public class Logger {

	private static final String TAG = "iCam";

	public static void trace(String msg) {
		Log.v(callerTag(), msg);
	}

	public static void trace(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String msg) {
		Log.d(callerTag(), msg);
	}

	public static void log(String msg) {
		Log.i(callerTag(), msg);
	}

	/** The simple name of the class that called the Logger method, or "iCam" if unknown. */
	private static String callerTag() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[0] is callerTag, [1] is the Logger method and [2] is its caller.
		if (stack.length < 3) {
			return TAG;
		}
		String name = stack[2].getClassName();
		name = name.substring(name.lastIndexOf('.') + 1);
		int inner = name.indexOf('$');
		// Inner and anonymous classes log under their outer class, so "Foo$1" gives "Foo".
		return inner > 0 ? name.substring(0, inner) : name;
	}
}

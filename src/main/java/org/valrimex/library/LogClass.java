package org.valrimex.library;

import android.util.Log;

public class LogClass {

	/** Set from the "_debug" preference: also append every line to DebugClass's log file. */
	public static boolean isDebugLog = false;

	public static String EXCEPTION_TITLE = "Exception";

	public static void d(Class<?> cls, String msg) {
		d(cls, msg, null);
	}

	public static void d(Class<?> cls, String msg, Throwable tr) {
		String name = cls.getName();
		String tag = name.substring(name.lastIndexOf('.') + 1);
		if (msg == null)
			msg = "";
		if (tr == null)
			Log.d(tag, msg);
		else
			Log.d(tag, msg, tr);
		if (isDebugLog)
			DebugClass.append(tag, tr == null ? msg : DebugClass.get_stack_trace(msg, tr));
	}
}

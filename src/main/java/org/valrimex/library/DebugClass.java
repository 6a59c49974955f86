/*
 * Keeps a plain-text debug log in a file named debug.log. init fixes its path and flag bits,
 * append adds timestamped lines to it, and get_stack_trace turns an exception into text for such a
 * line.
 */
package org.valrimex.library;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class DebugClass {

	/** init flag: each log line names the thread that wrote it. */
	public static final int LOG_THREAD_ID = 1;

	private static String logFile = null;
	private static int flags = 0;

	public static void init(Context context, int logFlags) {
		logFile = getLogFile(context);
		flags = logFlags;
	}

	public static String getLogFile(Context context) {
		File dir = context.getExternalFilesDir(null);
		// External storage can be unavailable, and then the app's internal files directory holds
		// the log.
		if (dir == null)
			dir = context.getFilesDir();
		return new File(dir, "debug.log").getAbsolutePath();
	}

	public static String get_stack_trace(String title, Throwable tr) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (title != null && title.length() > 0)
			pw.println(title);
		tr.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** Appends one line to the log file; does nothing before init. */
	static synchronized void append(String tag, String msg) {
		if (logFile == null)
			return;
		String thread = (flags & LOG_THREAD_ID) != 0 ? " [" + Thread.currentThread().getId() + "]" : "";
		// The method is synchronized on the class, so lines from concurrent threads are written
		// one call at a time.
		StringClass.stringToFile(DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()) + thread + " " + tag + ": " + msg + "\n", logFile, true);
	}
}

/*
 * Logs the start and end of handling an android.os.Message, with the time spent, only when enabled
 * and when the Analyzer tag is loggable at DEBUG.
 */
package com.zenrivio;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

public class MessageTimer {

	private static boolean enabled = false;

	public static long start(Message message) {
		long time = 0;
		if (enabled) {
			if (LogHub.isLoggable("Analyzer", Log.DEBUG)) {
				LogHub.verbose("Analyzer", describe(message) + " [start]");
			}
			// This is thread CPU time, not wall time, so end must run on the same thread as start;
			// 0 is returned when disabled.
			time = SystemClock.currentThreadTimeMillis();
		}
		return time;
	}

	public static void end(Message message, long startedAt) {
		if (enabled) {
			long time = SystemClock.currentThreadTimeMillis() - startedAt;
			if (LogHub.isLoggable("Analyzer", Log.DEBUG)) {
				LogHub.verbose("Analyzer", describe(message) + " [end] spanned: " + time);
			}
		}
	}

	private static String withThreadName(String message) {
		return Thread.currentThread().getName() + " :: " + message;
	}

	private static String describe(Message message) {
		return withThreadName("Message " + message);
	}
}

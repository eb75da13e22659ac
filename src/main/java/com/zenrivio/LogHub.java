/*
 * Static logging facade that forwards each call to the current Logger, read through getLogger.
 * While no logger is set, every call does nothing and isLoggable returns false, so callers need no
 * null checks.
 */
package com.zenrivio;

public class LogHub {

	private static volatile Logger logger = null;

	public static boolean isLoggable(String tag, int level) {
		Logger _logger = getLogger();
		return null != _logger ? _logger.isLoggable(tag, level) : false;
	}

	public static void verbose(String tag, String message) {
		Logger _logger = getLogger();
		if (null != _logger) {
			_logger.verbose(tag, message);
		}
	}

	public static void verbose(String tag, String message, Throwable tr) {
		Logger _logger = getLogger();
		if (null != _logger) {
			_logger.verbose(tag, message, tr);
		}
	}

	public static void debug(String tag, String message) {
		Logger _logger = getLogger();
		if (null != _logger) {
			_logger.debug(tag, message);
		}
	}

	public static void debug(String tag, String message, Throwable tr) {
		Logger _logger = getLogger();
		if (null != _logger) {
			_logger.debug(tag, message, tr);
		}
	}

	public static void info(String tag, String message) {
		Logger _logger = getLogger();
		if (null != _logger) {
			_logger.info(tag, message);
		}
	}

	public static void info(String tag, String message, Throwable tr) {
		Logger _logger = getLogger();
		if (null != _logger) {
			_logger.info(tag, message, tr);
		}
	}

	public static void error(String tag, String message) {
		Logger _logger = getLogger();
		if (null != _logger) {
			_logger.error(tag, message);
		}
	}

	public static void error(String tag, String message, Throwable tr) {
		Logger _logger = getLogger();
		if (null != _logger) {
			_logger.error(tag, message, tr);
		}
	}

	/**
	 * Each forwarding method reads this once into a local, so a change to the logger cannot land
	 * between its null check and its call.
	 */
	public static synchronized Logger getLogger() {
		return logger;
	}
}

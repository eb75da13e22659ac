/*
 * Logging sink that LogHub forwards to: a per-tag level check plus verbose, debug, info and error
 * calls, each with an optional Throwable.
 */
package com.zenrivio;

public interface Logger {

	public boolean isLoggable(String tag, int level);

	public void verbose(String tag, String msg);

	public void verbose(String tag, String msg, Throwable tr);

	public void debug(String tag, String msg);

	public void debug(String tag, String msg, Throwable tr);

	public void info(String tag, String msg);

	public void info(String tag, String msg, Throwable tr);

	public void error(String tag, String msg);

	public void error(String tag, String msg, Throwable tr);

}

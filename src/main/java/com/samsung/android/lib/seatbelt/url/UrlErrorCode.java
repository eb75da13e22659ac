/*
 * Integer error codes passed to onError; the engine reports ERROR_UNKNOWN when the lookup returns
 * null.
 */
package com.samsung.android.lib.seatbelt.url;

public class UrlErrorCode {
	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_TIMEOUT = 1;
}

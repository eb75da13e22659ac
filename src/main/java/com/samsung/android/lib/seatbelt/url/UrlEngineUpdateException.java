/*
 * A checked exception with an integer error code, thrown by UrlEngine's update methods; the
 * no-argument form sets the code to 0.
 */
package com.samsung.android.lib.seatbelt.url;

public class UrlEngineUpdateException extends Exception {
	public UrlEngineUpdateException() {
		super();
		errorCode = 0;
	}
	
	public UrlEngineUpdateException(String detailMessage, int errorCode) {
		super(detailMessage);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	private final int errorCode;
}

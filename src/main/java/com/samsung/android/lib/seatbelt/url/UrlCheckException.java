/*
 * A checked exception that carries an integer error code with its message; the no-argument form
 * sets the code to 0.
 */
package com.samsung.android.lib.seatbelt.url;

public class UrlCheckException extends Exception {
	public UrlCheckException() {
		super();
		errorCode = 0;
	}
	
	public UrlCheckException(String detailMessage, int errorCode) {
		super(detailMessage);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	private final int errorCode;
}

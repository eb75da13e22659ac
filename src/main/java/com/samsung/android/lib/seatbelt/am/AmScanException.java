/*
 * Checked exception that carries an integer error code with its message; the no-argument form
 * leaves the code at 0.
 */
package com.samsung.android.lib.seatbelt.am;

/**
 * Exception that a <tt>AmEngine</tt> throws when a scan cannot begin or be canceled.
 */
public class AmScanException extends Exception {

    private final int errorCode;

    public AmScanException() {
        errorCode = 0;
    }

    public AmScanException(String msg, int errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

/*
 * Checked exception that carries an integer error code with its message; the no-argument form
 * leaves the code at 0.
 */
package com.samsung.android.lib.seatbelt.am;

/**
 * Exception that a <tt>AmEngine</tt> throws when an update cannot begin or be canceled.
 */
public class AmEngineUpdateException extends Exception {

    /**
     * Fixed at construction and read back through getErrorCode.
     */
    private final int errorCode;

    public AmEngineUpdateException() {
        errorCode = 0;
    }

    public AmEngineUpdateException(String msg, int errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

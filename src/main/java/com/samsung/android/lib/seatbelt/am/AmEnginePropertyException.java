package com.samsung.android.lib.seatbelt.am;

/**
 * Exception that a <tt>AmEngine</tt> can throw during the process of setting or
 * getting property.
 *
 */
public class AmEnginePropertyException extends Exception {

    private final int errorCode;

    /**
     * Exception constructor.
     */
    public AmEnginePropertyException() {
        // The no-argument form carries no message and error code 0.
        errorCode = 0;
    }

    /**
     * Exception constructor.
     *
     * @param msg
     *            A detail message string.
     * @param errorCode
     *            The error code.
     */
    public AmEnginePropertyException(String msg, int errorCode) {
        super(msg);
        this.errorCode = errorCode;
    }

    /**
     * Returns the code given at construction, or 0 for the no-argument form.
     */
    public int getErrorCode() {
        return errorCode;
    }
}

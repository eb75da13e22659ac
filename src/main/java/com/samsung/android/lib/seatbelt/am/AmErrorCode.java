package com.samsung.android.lib.seatbelt.am;

/**
 * Contains all error codes.
 *
 */
public class AmErrorCode {

    /**
     * A general error code value which indicates the error cannot be classfied.
     */
    public static final int ERROR_UNKNOWN = 0x00;

    /**
     * A error code value which indicates a timeout error.
     */
    public static final int ERROR_TIMEOUT = 0x01;

    /**
     * A error code value which indicates a connection failure error.
     */
    public static final int ERROR_CONNTECTION_FAILURE = 0x02;

    /**
     * A error code value which indicates some network I/O errors.
     */
    public static final int ERROR_NETWORK_IO = 0x03;
}

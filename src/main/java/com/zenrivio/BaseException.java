package com.zenrivio;

/**
 * Base of the transport's checked exceptions.
 */
public class BaseException extends Exception {
    public BaseException() {
    }

    public BaseException(String detailMessage) {
        super(detailMessage);
    }
}

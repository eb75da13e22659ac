package com.zenrivio;

/**
 * Both constructors always throw RuntimeException, so no instance can be built.
 */
@Deprecated
public class RequestException extends BaseException {

    public RequestException() {
        throw new RuntimeException("Stub!");
    }

    public RequestException(String detailMessage) {
        throw new RuntimeException("Stub!");
    }
}

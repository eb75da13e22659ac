package com.zenrivio;

/**
 * Thrown when a transport cannot send a request.
 */
@Deprecated
public class RequestException extends BaseException {

    public RequestException() {
        super();
    }

    public RequestException(String detailMessage) {
        super(detailMessage);
    }
}

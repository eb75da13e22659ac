package com.zenrivio;

/**
 * A response: its status and the handle that releases its body.
 */
public class HttpResponse {
    private final ResponseInfo info;
    private final ResponseBody handle;

    public HttpResponse(ResponseInfo info, ResponseBody handle) {
        this.info = info;
        this.handle = handle;
    }

    public ResponseInfo getInfo() {
        return info;
    }

    public ResponseBody getHandle() {
        return handle;
    }
}

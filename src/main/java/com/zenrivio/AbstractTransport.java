package com.zenrivio;

import java.io.IOException;

/**
 * Accessors are final and synchronized on the instance; send is final but not synchronized. Every
 * member always throws RuntimeException.
 */
@Deprecated
public abstract class AbstractTransport implements Transport {

    protected AbstractTransport(Session s, Bundle oc) {
        throw new RuntimeException("Stub!");
    }

    public final synchronized Bundle getConfig() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public final synchronized Session getState() {
        throw new RuntimeException("Stub!");
    }

    public final synchronized ResultCallback getCallback() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public final HttpResponse send(Request t) throws IOException, ResponseException {
        throw new RuntimeException("Stub!");
    }
}

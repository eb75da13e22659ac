package com.zenrivio;

@Deprecated
public class DefaultTransport extends AbstractTransport {

    /**
     * The super call already throws RuntimeException, so construction never completes.
     */
    public DefaultTransport() {
        super(null, null);
        throw new RuntimeException("Stub!");
    }
}

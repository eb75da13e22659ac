package com.zenrivio;

@Deprecated
public class DefaultTransport extends AbstractTransport {

    /**
     * Starts with an empty session and config.
     */
    public DefaultTransport() {
        super(null, null);
    }
}

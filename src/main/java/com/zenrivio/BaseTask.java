package com.zenrivio;

import java.io.IOException;

/**
 * The constructor always throws RuntimeException, so no subclass instance can be created.
 */
@Deprecated
public abstract class BaseTask implements ResponseBody{

    protected BaseTask() {
        throw new RuntimeException("Stub!");
    }

    public void setLabel(String newText) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void flush() throws IOException, UnsupportedOperationException {
        throw new RuntimeException("Stub!");
    }
}

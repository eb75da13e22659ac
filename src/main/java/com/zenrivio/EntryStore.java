package com.zenrivio;

/**
 * Both methods lock the store instance and always throw RuntimeException.
 */
@Deprecated
public final class EntryStore {

    public final synchronized Value find(String id) {
        throw new RuntimeException("Stub!");
    }

    public final synchronized Value add(Value spec) {
        throw new RuntimeException("Stub!");
    }
}

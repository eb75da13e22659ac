package com.zenrivio;

/**
 * Gives access to an EntryStore and can be closed.
 */
@Deprecated
public interface Session {
    EntryStore getStore();

    void close();
}

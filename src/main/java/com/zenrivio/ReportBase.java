package com.zenrivio;

/**
 * Holds Header items added as key/value pairs; every member always throws RuntimeException.
 */
@Deprecated
public abstract class ReportBase {
    protected ReportBase() {
        throw new RuntimeException("Stub!");
    }

    public Header[] getItems() {
        throw new RuntimeException("Stub!");
    }

    public void addItem(String key, String value) {
        throw new RuntimeException("Stub!");
    }
}

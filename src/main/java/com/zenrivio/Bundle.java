package com.zenrivio;

/**
 * Both methods return a Bundle, so calls can be chained.
 */
public interface Bundle {
    public Bundle put(String key, Object value);
    public Bundle putInt(String key, int value);
}

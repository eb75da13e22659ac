package com.zenrivio;

/**
 * Entry is a plain key/value holder with public mutable fields.
 */
public class Setting {
    public static class Entry {
        public String key;
        public String value;
    }
}

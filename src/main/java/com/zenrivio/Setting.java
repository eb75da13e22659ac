package com.zenrivio;

/**
 * Entry holds a server's URL and its MAC key in public mutable fields.
 */
public class Setting {
    public static class Entry {
        public String url;
        public String macKey;
    }
}

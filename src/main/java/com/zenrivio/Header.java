package com.zenrivio;

/**
 * A request header: its name, and its value as the label.
 */
public class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return value;
    }
}

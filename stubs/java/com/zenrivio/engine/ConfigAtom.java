/*
 * Stand-in for the native MCS scan engine's API (com.zenrivio.engine): a configuration atom,
 * an id with a number or a text value.
 */
package com.zenrivio.engine;

public class ConfigAtom {
    private final int id;
    private final Object value;

    public ConfigAtom(int id, long value) {
        this.id = id;
        this.value = value;
    }

    public ConfigAtom(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

}

/*
 * Stand-in for the native MCS scan engine's API: one signature match.
 */
package com.zenrivio.engine;

public class Infection {
    private final String path;
    private final String name;
    private final String variant;
    private final int action;
    private final int type;
    private final int purpose;

    public Infection(String path, String name, String variant, int action, int type, int purpose) {
        this.path = path;
        this.name = name;
        this.variant = variant;
        this.action = action;
        this.type = type;
        this.purpose = purpose;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getVariant() {
        return variant;
    }

    public int getAction() {
        return action;
    }

    public int getType() {
        return type;
    }

    public int getPurpose() {
        return purpose;
    }
}

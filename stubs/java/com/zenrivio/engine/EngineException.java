/*
 * Stand-in for the native MCS scan engine's API: thrown when a scan or update stops.
 */
package com.zenrivio.engine;

public class EngineException extends Exception {
    public EngineException(String message) {
        super(message);
    }
}

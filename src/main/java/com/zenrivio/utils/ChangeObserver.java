/*
 * Callback with no arguments, called by a ChangeObservable when its state changes.
 */
package com.zenrivio.utils;

/**
 * Told by a ChangeObservable that something changed.
 */
public interface ChangeObserver {
    void onChange();
}

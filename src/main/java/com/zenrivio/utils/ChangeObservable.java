/*
 * Contract for keeping observers of type T and notifying them through dispatchChange.
 */
package com.zenrivio.utils;

/**
 * ChangeObservable
 */
public interface ChangeObservable<T extends ChangeObserver> {

    public void addObserver(T observer);

    public void removeObserver(T observer);

    public int numberOfObservers();

    public void dispatchChange();
}

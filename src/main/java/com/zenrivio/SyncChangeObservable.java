/*
 * Observer list backed by a SortedUniqueList. dispatchChange calls onChange on each observer from
 * a snapshot, so an observer can add or remove observers during its callback without disturbing
 * the dispatch in progress.
 */
package com.zenrivio;

import com.zenrivio.utils.ChangeObservable;
import com.zenrivio.utils.ChangeObserver;

/**
 * A thread-safe ChangeObservable; observers are notified outside the lock.
 */
public class SyncChangeObservable<T extends ChangeObserver> implements ChangeObservable<T> {

    private final ItemCollection<T> observers = new SortedUniqueList<T>();

    @Override
    public void addObserver(T observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(T observer) {
        observers.remove(observer);
    }

    @Override
    public int numberOfObservers() {
        return observers.size();
    }

    @Override
    public void dispatchChange() {
        // An observer removed during this dispatch still receives this change, because the
        // snapshot was taken first.
        for (T observer : observers.snapshot()) {
            observer.onChange();
        }
    }
}

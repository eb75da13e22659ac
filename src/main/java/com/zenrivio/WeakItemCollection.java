/*
 * Holds items through weak references, so being listed here does not keep an item from garbage
 * collection. Every method is synchronized on the instance and walks the list, dropping references
 * whose target has been collected, so the counts it returns exclude collected items.
 */
package com.zenrivio;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An auto-maintained weak item collection.
 */
public class WeakItemCollection<T> implements ItemCollection<T> {

    protected final LinkedList<WeakReference<T>> refs;

    public WeakItemCollection() {
        refs = new LinkedList<WeakReference<T>>();
    }

    @Override
    public synchronized int add(T item) {
        boolean added = false;
        T cur;

        for (Iterator<WeakReference<T>> iter = refs.iterator(); iter.hasNext();) {
            cur = iter.next().get();
            if (null == cur) {
                iter.remove();
            } else if (item == cur) {
                added = true;
            }
        }

        if (!added) {
            refs.add(new WeakReference<T>(item));
        }

        return refs.size();
    }

    @Override
    public synchronized int remove(Object matcher) {
        T cur;

        for (Iterator<WeakReference<T>> iter = refs.iterator(); iter.hasNext();) {
            cur = iter.next().get();
            // Unlike add, removal uses equals, and every live entry equal to the matcher is
            // dropped, not just the first.
            if (null == cur || matcher.equals(cur)) {
                iter.remove();
            }
        }

        return refs.size();
    }

    @Override
    public synchronized int size() {
        for (Iterator<WeakReference<T>> iter = refs.iterator(); iter.hasNext();) {
            if (null == iter.next().get()) {
                iter.remove();
            }
        }

        return refs.size();
    }

    @Override
    public synchronized Collection<T> snapshot() {
        // Returns a new list of strong references, so its items stay reachable while the caller
        // holds it.
        ArrayList<T> result = new ArrayList<T>(refs.size());

        T cur;
        for (Iterator<WeakReference<T>> iter = refs.iterator(); iter.hasNext();) {
            cur = iter.next().get();
            if (null == cur) {
                iter.remove();
            } else {
                result.add(cur);
            }
        }

        return result;
    }

}

package com.zenrivio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * An item collection implementation based on array-list. Items are sorted
 * when a comparator is given.
 * <p>
 * This makes the collection thread-safe and safe to read.
 *
 */
public class SortedUniqueList<T> implements ItemCollection<T> {
    private final ArrayList<T> items;
    private final Comparator<? super T> comparator;
    private Collection<T> cachedView;

    /**
     * Initialize with empty items and no comparator.
     */
    public SortedUniqueList() {
        this(null);
    }

    /**
     * Initialize with empty items.
     *
     * @param comparator the comparator used to sort items.
     */
    public SortedUniqueList(Comparator<? super T> comparator) {
        this(0, comparator);
    }

    /**
     * Initialize items.
     *
     * @param capacity initial capacity.
     * @param comparator the comparator used to sort items.
     */
    public SortedUniqueList(int capacity, Comparator<? super T> comparator) {
        items = new ArrayList<T>(capacity);
        this.comparator = comparator;
    }

    /**
     * Duplicates are found with equals and ignored. With a comparator, the whole list is resorted
     * on each add. Without one, insertion order is kept.
     */
    @Override
    public synchronized int add(T item) {
        if (!items.contains(item)) {
            items.add(item);
            if (null != comparator) {
                Collections.sort(items, comparator);
            }
            // Any change drops the cached snapshot so that the next snapshot() reflects it.
            cachedView = null;
        }

        return items.size();
    }

    @Override
    public synchronized int remove(Object item) {
        if (items.remove(item)) {
            cachedView = null;
        }

        return items.size();
    }

    @Override
    public synchronized int size() {
        return items.size();
    }

    /**
     * The same unmodifiable copy is returned until the next change, so callers can iterate it
     * without holding the lock.
     */
    @Override
    public synchronized Collection<T> snapshot() {
        if (null == cachedView) {
            cachedView = Collections.unmodifiableCollection(new ArrayList<T>(items));
        }

        return cachedView;
    }

}

package com.zenrivio;

import java.util.Collection;

/**
 * Generic item collection interface.
 */
public interface ItemCollection<T> {

    /**
     * Adds a new item if the item is unique.
     *
     * @param item the item to add.
     * @return total number of items.
     */
    int add(T item);

    /**
     * Removes the item that is equal to the matcher from collection.
     *
     * @param matcher the object used to remove items.
     * @return total number of items.
     */
    int remove(Object matcher);

    /**
     * Gets the number of items in the collection.
     * @return number of items
     */
    int size();


    /**
     * Gets a snapshot of collection.
     *
     * @return a snapshot of collection.
     */
    Collection<T> snapshot();

}

package com.zenrivio;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds Header items added as key/value pairs, in the order they were added.
 */
@Deprecated
public abstract class ReportBase {
    private final List<Header> items = new ArrayList<Header>();

    protected ReportBase() {
    }

    public Header[] getItems() {
        return items.toArray(new Header[items.size()]);
    }

    public void addItem(String key, String value) {
        items.add(new Header(key, value));
    }
}

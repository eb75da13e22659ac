package com.zenrivio;

import java.util.HashMap;
import java.util.Map;

/**
 * The schemes a transport knows, by name. Both methods lock the store instance.
 */
@Deprecated
public final class EntryStore {

    private final Map<String, Scheme> schemes = new HashMap<String, Scheme>();

    /**
     * Returns null for an unknown name.
     */
    public final synchronized Scheme find(String id) {
        return schemes.get(id);
    }

    /**
     * Returns the scheme it replaced, or null.
     */
    public final synchronized Scheme add(Scheme spec) {
        return schemes.put(spec.getName(), spec);
    }
}

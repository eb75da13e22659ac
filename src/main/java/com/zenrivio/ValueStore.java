package com.zenrivio;

import java.util.HashMap;
import java.util.Map;

public abstract class ValueStore {
	private final Map<String, Object> values;

	public ValueStore() {
		values = new HashMap<String, Object>();
	}

	/**
	 * Add a key and value to the map if the key is not already there.
	 * 
	 * @param key
	 *            Key
	 * @param value
	 *            Value
	 * 
	 * @return True if the key and value were added to the map.
	 */
	public final boolean addValue( final String key, final Object value ) {
		boolean addedKey = false;

		// Every access locks on the map, so concurrent callers see add, remove and get as single
		// atomic steps.
		synchronized( values ) {
			// An existing key is never overwritten, even if its value is null.
			if (!values.containsKey(key)) {
				values.put(key, value);
				addedKey = true;
			}
		}

		return addedKey;
	}

	/**
	 * Remove a key from the map.
	 * 
	 * @param key
	 *            The key to remove from the map.
	 * 
	 * @return True if the key was removed.
	 */
	public final boolean removeValue( final String key ) {
		boolean removedKey;

		synchronized( values ) {
			// This is also false when the key was mapped to null, because remove cannot tell that
			// case apart from an absent key.
			removedKey = (null != values.remove(key));
		}

		return removedKey;
	}

	/**
	 * Get the value corresponding to a key.
	 * 
	 * @param key
	 *            The key to look up.
	 * 
	 * @return The value corresponding to a key. Can return null.
	 */
	public final Object getValue( final String key ) {
		Object value;

		synchronized( values ) {
			value = values.get(key);
		}

		return value;
	}
}

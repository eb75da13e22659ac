/*
 * Declares an empty marker type with no methods to implement.
 */
package com.zenrivio;

public interface Event {
}

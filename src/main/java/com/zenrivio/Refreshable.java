/*
 * Declares a contract with one refresh method that takes no arguments and returns nothing.
 */
package com.zenrivio;

public interface Refreshable {
	public void refresh();
}

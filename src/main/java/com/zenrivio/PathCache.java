package com.zenrivio;

/**
 * Behaviors of a file path cache.
 */
public interface PathCache {
	
	/**
	 * Adds a path to the cache.
	 * 
	 * @param path	file path or directory path.
	 */
	void add(String path);

	/**
	 * Clears the cache.
	 */
	void clear();
	
	/**
	 * Checks if the cache contains the given path.
	 * 
	 * @param path	file path or directory path
	 * @return	<code>true</code> if the cache contains the path; <code>false</code> otherwise.
	 */
	boolean contains(String path);
	
	/**
	 * Checks if the cache contains a ancestry path of the given one.
	 * 
	 * @param path	a file path
	 * @return	<code>true</code> if one ancestry of the file exists; <code>false</code> otherwise.
	 */
	boolean containsParent(String path);
	
}

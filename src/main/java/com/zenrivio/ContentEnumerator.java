package com.zenrivio;

/**
 * CachedContentEnumerator treats hasMore returning false or nextItem returning null as the end of
 * the enumeration.
 */
public interface ContentEnumerator {
	/**
	 * Closes this object, freeing its resources.
	 */
	public void close();

	/**
	 * Resets the enumerator.
	 */
	public void reset();

	/**
	 * The type of the enumerated items.
	 */
	public String getType();

	/**
	 * The score for this object.
	 */
	public float getScore();

	/**
	 * Returns true iff there are more items to be enumerated.
	 */
	public boolean hasMore();

	/**
	 * 
	 * @return the next item or null.
	 */
	public ScanItem nextItem();

	/**
	 * Restarts the enumeration from the start of the enumerated list.
	 */
	public void rewind();

	/**
	 * A human readable label of the enumerator.
	 */
	public String getLabel();
}

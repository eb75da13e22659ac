package com.zenrivio;

/**
 * A content enumerator that provides a single item. For scan object which do 
 * not have an internal enumeration schema. Just expand to themselves.
 * 
 */
public class SingleObjectEnumerator implements ContentEnumerator {

	/**
	 * hasMore is true once until nextItem is called. rewind and close both make the item available
	 * again, while reset marks it consumed.
	 */
	private boolean consumed = false;
	
	private final ScanItem item;
	
	/**
	 * Constructs the object with the item to be processed.
	 *
	 * @param item	scan object to process; never <code>null</code>.
	 */
	public SingleObjectEnumerator(final ScanItem item) {
		this.item = item;
		LeakTracer.track(this, "SingleObjectEnumerator");
	}
	
	/**
	 * Returns the type of this enumerator
	 * 
	 * @return	the type which is retrieved from the underlying <code>ScanItem</code>. Should
	 * not be <code>null</code>.
	 */
	public final String getType() {
		return item.getType();
	}
	
	public float getScore() {
		// A fixed score, the same for every item.
		return 0.05f;
	}
	
	/**
	 * Checks if there is more enumerated item exists.
	 * 
	 * @return	<code>true</code> if the item has not been consumed; <code>false</code> otherwise.  
	 * @see ContentEnumerator#hasMore()
	 */
	@Override
	public final boolean hasMore() {
		return !consumed;
	}

	/**
	 * Returns the next enumerated item.
	 * 
	 * @return	the enumerate item of the enumerator. It is never <code>null</code>.
	 * @see ContentEnumerator#nextItem()
	 */
	@Override
	public final ScanItem nextItem() {
		// Does not check consumed, so repeated calls keep returning the same item.
		consumed = true;
		return item;
	}

	/**
	 * Rewinds/restarts the enumeration operation.
	 * 
	 * @see ContentEnumerator#rewind()
	 */
	@Override
	public final void rewind() {
		consumed = false;
	}

	/**
	 * Closes the enumeration.
	 * 
	 * @see ContentEnumerator#close()
	 */
	@Override
	public final void close() {
		consumed = false;
	}

	/**
	 * Marks the single item as consumed.
	 * 
	 * @see ContentEnumerator#reset()
	 */
	@Override
	public final void reset() {
		consumed = true;
	}

    @Override
    public String getLabel() {
        return getClass().getName();
    }

}

package com.zenrivio;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Records items as the delegate yields them. After the delegate reports its end, it is closed and
 * dropped, and rewind replays the recorded items without enumerating again.
 */
public class CachedContentEnumerator implements ContentEnumerator
{
	private ContentEnumerator delegate;
	private final String type;
	private final float score;
	private final List<ScanItem> cachedItems = new LinkedList<ScanItem>();
	private Iterator<ScanItem> replayIterator = null;
	private final String label;

	public CachedContentEnumerator(ContentEnumerator delegate) {
		this.delegate = delegate;
		this.type = delegate.getType();
		this.score = delegate.getScore();
		this.label = "[Cached] " + delegate.getLabel();

		LeakTracer.track(this, "CachedContentEnumerator");
	}

	@Override
	public void close() {
		// After exhaustion the delegate has already been closed and dropped, so this does nothing.
		if (null != delegate) {
			delegate.close();
		}
	}

	@Override
	public void reset() {
		if (null != delegate) {
			// Clears the partial cache so that items are not recorded twice.
			cachedItems.clear();
			delegate.reset();
		}
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public float getScore() {
		return score;
	}

	@Override
	public boolean hasMore() {
		if (null == delegate) {
			if (null == replayIterator) {
				return false;
			}
			return replayIterator.hasNext();
		} else {
			boolean result = delegate.hasMore();
			if (!result) {
				// delegate exhausted: from now on only cached items are served
				delegate.close();
				delegate = null;
			}
			return result;
		}
	}

	@Override
	public ScanItem nextItem() {
		if (null == delegate) {
			// After exhaustion and before the first rewind, no items are served.
			if (null == replayIterator) {
				return null;
			}
			return replayIterator.next();
		} else {
			ScanItem item = delegate.nextItem();
			if (null != item) {
				cachedItems.add(item);
			} else {
				delegate.close();
				delegate = null;
			}
			return item;
		}
	}

	@Override
	public void rewind() {
		if (null == delegate) {
			replayIterator = cachedItems.iterator();
		} else {
			cachedItems.clear();
			delegate.rewind();
		}
	}

	@Override
	public String getLabel() {
		return label;
	}
}

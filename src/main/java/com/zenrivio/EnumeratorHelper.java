/*
 * Builds per-type views over one shared source enumerator. Each view pulls from the source and
 * skips items of other types, keeping one matching item as lookahead. All views share the source's
 * position, so reading from one view uses up items the others never see. Closing, resetting or
 * rewinding any view acts on the source for every view.
 */
package com.zenrivio;

import java.util.ArrayList;
import java.util.List;

/**
 * Narrows an enumerator that names no type to the items of the requested types: one enumerator a
 * type, named by it.
 */
public final class EnumeratorHelper {

	private EnumeratorHelper() {
	}

	public static List<ContentEnumerator> forTypes(final ContentEnumerator source,
			final List<String> types) {
		List<ContentEnumerator> views = new ArrayList<ContentEnumerator>();
		for (String type : types) {
			views.add(forType(source, type));
		}
		return views;
	}

	private static ContentEnumerator forType(final ContentEnumerator source, final String type) {
		return new ContentEnumerator() {
			private ScanItem lookahead = null;

			@Override
			public void close() {
				lookahead = null;
				source.close();
			}

			@Override
			public void reset() {
				lookahead = null;
				source.reset();
			}

			@Override
			public String getType() {
				return type;
			}

			@Override
			public float getScore() {
				return source.getScore();
			}

			@Override
			public boolean hasMore() {
				// Loops until a matching item is found or the source runs out; null items and
				// items of other types are dropped for good.
				while (lookahead == null && source.hasMore()) {
					ScanItem item = source.nextItem();
					if (item != null && type.equals(item.getType())) {
						lookahead = item;
					}
				}
				return lookahead != null;
			}

			@Override
			public ScanItem nextItem() {
				// Goes through hasMore, so a call with no hasMore before it still finds the next
				// match; returns null at the end.
				ScanItem item = hasMore() ? lookahead : null;
				lookahead = null;
				return item;
			}

			@Override
			public void rewind() {
				lookahead = null;
				source.rewind();
			}

			@Override
			public String getLabel() {
				return source.getLabel();
			}
		};
	}
}

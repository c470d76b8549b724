/*
 * Base for cursors that drop rows: each iterator pulls from a fresh source iterator and keeps only
 * the rows that the subclass's accept approves.
 */
package zalsaTix.bytecodes;

public abstract class FilteredCursor implements IteratorProvider<CachedValue> {
	final IteratorProvider<CachedValue> source;

	static class FilterIterator implements ResettableIterator {
		FilteredCursor owner;
		ResettableIterator<CachedValue> inner;
		CachedValue current;

		public FilterIterator(FilteredCursor owner,
				ResettableIterator<CachedValue> inner) {
			this.owner = owner;
			this.inner = inner;
		}

		public CachedValue getCurrent() {
			return current;
		}

		public boolean hasMore() {
			// Skips all rejected rows in one call; current keeps the last row examined, even after
			// the source runs out.
			while (inner.hasMore()) {
				current = inner.current();
				if (owner.accept(current)) {
					return true;
				}
			}
			return false;
		}

		public void reset() {
			inner.reset();
		}

		public Object current() {
			return getCurrent();
		}
	}

	public FilteredCursor(IteratorProvider<CachedValue> source) {
		this.source = source;
	}

	protected abstract boolean accept(CachedValue cell);

	public ResettableIterator<CachedValue> getIterator() {
		ResettableIterator<CachedValue> inner = source.getIterator();
		return new FilterIterator(this, inner);
	}

	/**
	 * Unboxes directly, so value must be a non-null Boolean.
	 */
	public static boolean isTrue(Object value) {
		return (Boolean) value;
	}
}

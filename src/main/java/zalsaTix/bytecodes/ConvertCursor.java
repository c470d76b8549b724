/*
 * Wraps a row provider so that iteration yields each row converted to type V by CachedValue.getAs
 * with the held session.
 */
package zalsaTix.bytecodes;

public final class ConvertCursor<V> implements IteratorProvider<V> {
	final Session context;
	final IteratorProvider<CachedValue> source;
	final Class<V> type;

	public ConvertCursor(Class<V> type, Session context,
			IteratorProvider<CachedValue> source) {
		this.context = context;
		this.source = source;
		this.type = type;
	}

	class ConvertIterator implements ResettableIterator<V> {
		ResettableIterator<CachedValue> inner;
		V current;

		public ConvertIterator() {
			inner = source.getIterator();
		}

		public V current() {
			return current;
		}

		public boolean hasMore() {
			// Conversion happens here, so current() holds the row last seen by hasMore and is null
			// after the end.
			if (inner.hasMore()) {
				this.current = inner.current().getAs(type, context);
				return true;
			}
			this.current = null;
			return false;
		}

		/**
		 * Rewinds only the source; current keeps its value until the next hasMore.
		 */
		public void reset() {
			inner.reset();
		}
	}

	public ResettableIterator<V> getIterator() {
		return new ConvertIterator();
	}
}

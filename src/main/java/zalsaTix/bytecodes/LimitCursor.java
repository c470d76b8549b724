/*
 * Skips offset rows and then yields at most limit rows from the source, where a negative limit
 * means no cap. The skip runs when the iterator is built and again on each reset.
 */
package zalsaTix.bytecodes;

public class LimitCursor implements IteratorProvider<CachedValue> {

	private IteratorProvider<CachedValue> source;
	long offset;
	long limit;

	static class LimitIterator implements ResettableIterator {
		ResettableIterator<CachedValue> inner;
		final long offset;
		final long limit;
		long remaining;

		public LimitIterator(ResettableIterator<CachedValue> inner, long offset,
				long limit) {
			this.inner = inner;
			this.limit = limit;
			this.offset = offset;
			skipOffset();
		}

		public CachedValue getCurrent() {
			return inner.current();
		}

		public boolean hasMore() {
			// remaining counts the rows still allowed; a negative value is never decremented, so
			// it never reaches zero.
			if (remaining == 0) {
				return false;
			}
			if (inner.hasMore()) {
				if (remaining >= 0)
					remaining--;
				return true;
			}
			return false;
		}

		public void reset() {
			inner.reset();
			skipOffset();
		}

		private void skipOffset() {
			this.remaining = this.limit;
			long toSkip = this.offset;
			if (toSkip == 0 && this.remaining < 0) {
				return;
			}
			// Example: offset 2 and limit 3 skip two rows, and then hasMore is true three times.
			// If the source runs out while skipping, remaining becomes 0.
			for (; toSkip > 0; toSkip--) {
				if (!inner.hasMore()) {
					this.remaining = 0;
					break;
				}
			}
		}

		public Object current() {
			return getCurrent();
		}
	}

	public LimitCursor(IteratorProvider<CachedValue> source, long offset,
			long limit) {
		this.source = source;
		this.offset = offset;
		this.limit = limit;
	}

	public ResettableIterator<CachedValue> getIterator() {
		return new LimitIterator(source.getIterator(), offset, limit);
	}
}

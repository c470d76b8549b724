/*
 * Cursor contract of hasMore, current and reset, consumed through CursorIterable.
 */
package zalsaTix.bytecodes;

public interface ResettableIterator<T> {
	boolean hasMore();

	void reset();

	T current();
}

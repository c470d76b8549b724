/*
 * Declares a source that opens an iterator with filtering already applied.
 */
package zalsaTix.bytecodes;

public interface IteratorSource<T> {
	ResettableIterator<T> openFiltered();
}

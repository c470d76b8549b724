/*
 * Resettable iterator that forwards current and hasMore to an inner iterator from
 * source.openFiltered(); reset calls openFiltered again and replaces the inner iterator.
 */
package zalsaTix.bytecodes;

public class DelegatingIterator<T> implements ResettableIterator<T> {

    IteratorSource<T> source;
    ResettableIterator<T> inner;

    public DelegatingIterator(IteratorSource<T> source) {
        this.source = source;
        inner = source.openFiltered();
    }

    @Override
    public T current() {
        return inner.current();
    }

    @Override
    public boolean hasMore() {
        return inner.hasMore();
    }

    @Override
    public void reset() {
        inner = source.openFiltered();
    }
}

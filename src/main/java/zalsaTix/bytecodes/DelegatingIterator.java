package zalsaTix.bytecodes;

public class DelegatingIterator<T> implements ResettableIterator<T> {

    IteratorSource<T> source;
    ResettableIterator<T> current;

    public DelegatingIterator(IteratorSource<T> source) {
        this.source = source;
        current = source.openFiltered();
    }

    @Override
    public T current() {
        return current.current();
    }

    @Override
    public boolean hasMore() {
        return current.hasMore();
    }

    @Override
    public void reset() {
        current = source.openFiltered();
    }
}

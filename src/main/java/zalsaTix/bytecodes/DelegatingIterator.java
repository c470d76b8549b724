package zalsaTix.bytecodes;

public class DelegatingIterator<T> implements ResettableIterator<T> {

    IteratorSource<T> source;
    ResettableIterator<T> current;

    public DelegatingIterator(IteratorSource<T> source) {
        this.source = source;
        current = source.openIterator();
    }

    @Override
    public T next() {
        return current.next();
    }

    @Override
    public boolean hasNext() {
        return current.hasNext();
    }

    @Override
    public void reset() {
        current = source.openIterator();
    }
}

package zalsaTix.bytecodes;

/**
 * Iterates an AbstractCursor once: hasMore moves it, current reads its element.
 */
public final class Cursor<T> implements IteratorProvider<T> {
    private final AbstractCursor<?, ?, T> cursor;

    public Cursor(AbstractCursor<?, ?, T> cursor) {
        this.cursor = cursor;
    }

    public static <T> IteratorProvider<T> empty() {
        // An empty EntryList serves here, so no AbstractCursor is required.
        return new EntryList<T>();
    }

    @Override
    public ResettableIterator<T> getIterator() {
        // All iterators share the one cursor, so a second getIterator continues where the first
        // one stopped.
        return new ResettableIterator<T>() {
            @Override
            public boolean hasMore() {
                return cursor.moveNext();
            }

            @Override
            public void reset() {
                // A walk cannot be rewound; open a new cursor instead.
                Exceptions.fail();
            }

            @Override
            public T current() {
                // Meaningful only after hasMore has returned true.
                return cursor.current;
            }
        };
    }
}

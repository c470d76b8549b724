/*
 * Bundles a row type, its serializer, a storage session and an optional table name, and builds
 * readers, updaters and cursors over them. newReader and newUpdater differ only in the writable
 * flag they pass to UpdatableAccessor. The static factories fix the type and serializer for keyed,
 * span and compound rows, and createHandle builds a BTree over a cursor.
 */
package zalsaTix.bytecodes;

public class TableAccessor<T> {
    Class<T> type;
    BoundedSerializer<T> schema;
    CacheSession.Storage context;
    String tableName;

    public TableAccessor(Class<T> type, BoundedSerializer<T> schema, CacheSession.Storage context, String tableName) {
        this.type = type;
        this.schema = schema;
        this.context = context;
        this.tableName = tableName;
    }

    public UpdatableAccessor<T> newReader() {
        return new UpdatableAccessor<>(type, context, schema, false);
    }

    public UpdatableAccessor<T> newUpdater() {
        return new UpdatableAccessor<>(type, context, schema, true);
    }

    public TrackedPageStore<T> newCursor() {
        return new TrackedPageStore<>(type, context, schema);
    }

    public static TableAccessor<CachedValue> forKeyed(BoundedSerializer<CachedValue> schema, CacheSession.Storage context, String tableName) {
        return new TableAccessor<>(CachedValue.class, schema, context, tableName);
    }

    public static TableAccessor<Span> forDefault(CacheSession.Storage context) {
        // Unnamed accessor over Span rows; the table name is null.
        return new TableAccessor<>(Span.class, Span.SERIALIZER, context, null);
    }

    public static TableAccessor<TableEntry> forCompound(CacheSession.Storage context) {
        return new TableAccessor<>(TableEntry.class, TableEntry.SERIALIZER, context, null);
    }

    public static <T> BTree<T> createHandle(RecordCursor<T> cursor, Span anchor, AbstractComparator<T> comparator) {
        return new BTree<>(cursor, anchor, comparator);
    }
}

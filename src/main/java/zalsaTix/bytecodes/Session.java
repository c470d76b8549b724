/*
 * Runs one transaction over a CacheSession.Storage. Table reads and writes go through per-table
 * Transaction objects opened lazily and cached in openTables, and commit hands everything to
 * Storage.commitWith. Writes are allowed only on the master. Each write, and each flush of a
 * table's pending changes, bumps operationCount, which makes any earlier iterator raise
 * DataChanged. The table registry is captured at construction, so a schema change by another
 * commit makes this commit return Conflict.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.FNoneObject;

import java.util.HashMap;
import java.util.Map;

public final class Session implements Disposable {
    /**
     * Fixed at construction from whether the database has a recycler.
     */
    private boolean hasRecycler;
    volatile boolean disposed = false;

    private DatabaseInstance database;
    private CacheSession.Storage session;

    /**
     * Version counter captured by CountedIterable; any change after capture makes its iterators
     * stale.
     */
    private volatile int operationCount = 0;
    private final boolean master;
    /**
     * Packet handed to commitWith; defineTable and dropTable flag schema changes on it.
     */
    private SyncPacket snapshot;

    private RecordIO indexer;
    private TableRegistry version;

    public Session(DatabaseInstance db, CacheSession.Storage session) {
        this.database = db;
        this.session = session;
        indexer = RecordIO.create(session);
        version = db.getRowStore().getIndex();
        master = db.replicated;
        snapshot = session.newSnapshot();
        hasRecycler = db.getRecycler() != null;
    }

    /**
     * Commits table transactions with unapplied changes so reads see them. Each such commit counts
     * as an operation.
     */
    private void commitPendingTables() {
        if (openTables != null) {
            for (Transaction trx : openTables.values()) {
                if (trx.hasUnapplied()) {
                    operationCount++;
                    trx.commit();
                }
            }
        }
    }

    /**
     * operationCount is captured once at construction and passed to every iterator it yields, so
     * later iterators check against the same version.
     */
    static class CountedIterable<V> implements IteratorProvider<V> {
        final IteratorProvider<V> source;
        final Session owner;
        final int version;

        public CountedIterable(Session owner, IteratorProvider<V> source) {
            this.owner = owner;
            this.source = source;
            this.version = owner.operationCount;
        }

        @Override
        public ResettableIterator<V> getIterator() {
            return new CountedIterator<>(owner, source.getIterator(), version);
        }

        static class CountedIterator<V> implements ResettableIterator<V> {
            final int version;
            ResettableIterator<V> source;
            Session owner;

            public CountedIterator(Session owner, ResettableIterator<V> source, int version) {
                this.owner = owner;
                this.source = source;
                this.version = version;
            }

            public void release() {
                this.source = null;
                this.owner = null;
            }

            @Override
            public V current() {
                return source.current();
            }

            @Override
            public boolean hasMore() {
                // the transaction was modified after this iterator was created
                if (version != owner.operationCount) {
                    Message.DataChanged.raise();
                }
                return source.hasMore();
            }

            @Override
            public void reset() {
                source.reset();
            }
        }
    }

    /**
     * Prepare step run under commitLock. It returns Conflict when the schema registry changed,
     * otherwise persists each open table and stops at the first result other than OK.
     */
    private class CommitTask extends CacheSession.CommitAction {
        @Override
        public CommitResult execute() {
            if (Session.this.isSchemaChanged()) {
                return CommitResult.Conflict;
            }
            if (openTables != null) {
                for (Transaction trx : openTables.values()) {
                    CommitResult r = trx.persist();
                    if (r != CommitResult.OK) {
                        return r;
                    }
                }
            }
            return CommitResult.OK;
        }
    }

    /**
     * Pending table changes are committed first, which bumps operationCount before the view
     * captures it, so the new view is not stale from the start.
     */
    public <V> IteratorProvider<V> query(ExprContext.ExprNode expression) {
        commitPendingTables();
        IteratorProvider<V> cachedQuery = QueryCompiler.compile(this, expression);
        CountedIterable<V> view = new CountedIterable<>(this, cachedQuery);
        return view;
    }

    /**
     * On a non-master, NotMasterDB is raised before the disposed check. The storage is closed
     * whether commitWith returns or throws.
     */
    public CommitResult commit() {
        ensureWritable();
        if (disposed) {
            Message.RollbackOrCommitCalled.raise();
        }
        disposed = true;
        try {
            return session.commitWith(snapshot, new CommitTask());
        } finally {
            session = ResourceCloser.close(session);
        }
    }

    /**
     * Commits an externally built packet instead of this transaction's pages. Rejected on a
     * master.
     */
    public CommitResult commitSnapshot(SyncPacket externalPacket) {
        if (master) {
            Exceptions.fail();
        }
        if (disposed) {
            Message.RollbackOrCommitCalled.raise();
        }
        disposed = true;
        try {
            return session.commit(externalPacket);
        } finally {
            session = ResourceCloser.close(session);
        }
    }

    public boolean hasRecycler() {
        return hasRecycler;
    }

    public <K, V> V readValue(Class<V> targetType, String tableName, K key) {
        Result<TableInfo> ti = version.findTable(tableName);
        if (ti.present) {
            commitPendingTables();
            CachedValue ref = getTable(ti.value.primaryIndex.signature).findByKey(key);
            return ref != null ? ref.getAs(targetType, this) : null;
        } else {
            return Message.TableNotFound.raise(new Object[]{tableName});
        }
    }

    /**
     * Raises NotMasterDB unless master, which mirrors db.replicated, is true. It then counts one
     * operation so outstanding iterators become stale.
     */
    private void ensureWritable() {
        if (!master) {
            Message.NotMasterDB.raise();
        }
        operationCount++;
    }

    /**
     * Replaces an existing row only. Index entries are removed, the payload is saved at the row's
     * context, and the indexes are rebuilt against the new slot. Returns null when the key is
     * absent; otherwise the result pairs the new slot with the old value.
     */
    public <K, VN> CachedValue put(String tableName, K key, VN payload, int flags) {
        ensureWritable();
        Result<TableInfo> descr = version.findTable(tableName);
        if (descr.present) {
            CachedValue existing = getTable(descr.value.primaryIndex.signature).findByKey(key);
            if (existing != null) {
                removeIndexes(descr.value, existing);
                ObjectSerializer codec = SerializerFactory.serializerOf(payload.getClass(), flags);
                Span slot = this.indexer.saveObject(existing.getContext(), payload, codec);
                insertIndexes(descr.value, slot, payload);
                return CachedValue.of(slot, existing.getValue());
            }
        } else {
            return Message.TableNotFound.raise(new Object[]{tableName});
        }
        return null;
    }

    /**
     * Rewrites the row in place without touching index entries and returns the original handle;
     * null when the key is absent.
     */
    public <K, VN> CachedValue updateExisting(String tableName, K key, VN payload, int flags) {
        ensureWritable();
        Result<TableInfo> descr = version.findTable(tableName);
        if (descr.present) {
            CachedValue existing = getTable(descr.value.primaryIndex.signature).findByKey(key);
            if (existing != null) {
                ObjectSerializer codec = SerializerFactory.serializerOf(payload.getClass(), flags);
                this.indexer.updateObject(existing.getContext(), payload, codec);
                return existing;
            }
        } else {
            return Message.TableNotFound.raise(new Object[]{tableName});
        }
        return null;
    }

    /**
     * Inserts without a key lookup. The returned handle carries FNoneObject.Value as its value.
     */
    public <V> CachedValue insert(String tableName, V payload, int flags) {
        ensureWritable();
        Result<TableInfo> descr = version.findTable(tableName);
        if (descr.present) {
            ObjectSerializer codec = SerializerFactory.serializerOf(payload.getClass(), flags);
            Span slot = this.indexer.insertObject(payload, codec);
            insertIndexes(descr.value, slot, payload);
            return CachedValue.of(slot, FNoneObject.Value);
        } else {
            return Message.TableNotFound.raise(new Object[]{tableName});
        }
    }

    /**
     * Index entries are removed before the record itself. The result has an empty span and the old
     * value, or null when the key is absent.
     */
    public <K> CachedValue delete(String tableName, K key) {
        ensureWritable();
        Result<TableInfo> descr = version.findTable(tableName);
        if (descr.present) {
            CachedValue existing = getTable(descr.value.primaryIndex.signature).findByKey(key);
            if (existing != null) {
                removeIndexes(descr.value, existing);
                indexer.deleteRecord(existing.getContext());
                return CachedValue.of(Span.empty(), existing.getValue());
            }
        } else {
            return Message.TableNotFound.raise(new Object[]{tableName});
        }
        return null;
    }

    /**
     * Unlike query and readValue, no pending tables are committed before the cursor opens.
     */
    public <T> IteratorProvider<T> scan(Class<T> targetType, String tableName, boolean forward) {
        Result<TableInfo> descr = version.findTable(tableName);
        if (descr.present) {
            Transaction primaryIndex = getTable(descr.value.primaryIndex.signature);
            return new ConvertCursor<>(targetType, this, primaryIndex.openCursor(forward));
        } else {
            return Message.TableNotFound.raise(new Object[]{tableName});
        }
    }

    private <K, V> void insertIndexes(TableInfo definition, Span rowPointer, V raw) {
        TableDef.IndexDef[] idxs = definition.indexes;
        // A raw byte array is decoded with the hashMap codec, and each index receives the decoded
        // object instead of the bytes.
        Object materialized = raw.getClass() == byte[].class
                ? ColumnType.hashMapType.getCodec().DBObjectReader(
                new ByteBufferStream((byte[]) raw))
                : raw;
        for (int i = 0; i < idxs.length; i++) {
            getTable(idxs[i].signature).insert(materialized, rowPointer);
        }
    }

    private void removeIndexes(TableInfo definition, CachedValue handle) {
        TableDef.IndexDef[] idxs = definition.indexes;
        Span rowPointer = handle.getContext();
        // With one index, the stored value serves as the key. Otherwise the row is read as a
        // HashMap, and that same object is passed to each index's delete.
        Object key = idxs.length == 1 ? handle.getValue() : handle.getAs(HashMap.class, this);
        for (int i = 0; i < idxs.length; i++) {
            getTable(idxs[i].signature).delete(key, rowPointer);
        }
    }

    public long allocateId(short tableIndex, long quantity) {
        if (!master) {
            Message.NotMasterDB.raise();
        }
        return database.getTableStore().addCount(tableIndex, quantity);
    }

    public void addTables(PageMap<String, Transaction> managedTables) {
        // Null or empty maps are ignored; openTables is created on first use.
        if (managedTables == null || managedTables.size() < 1) {
            return;
        }
        if (openTables == null) {
            openTables = new PageMap<>();
        }
        for (Map.Entry<String, Transaction> item : managedTables) {
            openTables.putNew(item.getKey(), item.getValue());
        }
    }

    /**
     * Per-session cache of table transactions keyed by name, shared by getTable, addTables and
     * commitPendingTables.
     */
    private PageMap<String, Transaction> openTables = null;

    public Transaction getTable(String tableName) {
        if (openTables == null) {
            openTables = new PageMap<>();
        }
        Transaction trx = openTables.get(tableName);
        if (trx != null) {
            return trx;
        }
        // Created from the registry captured at construction and bound to this storage.
        trx = version.getFactory(tableName).apply(getSession());
        openTables.putNew(tableName, trx);
        return trx;
    }

    /**
     * Setting snapshot.schemaChanged makes commit refresh the row store and clear the page cache.
     */
    public void defineTable(String tableName, TableDef definition) {
        database.getRowStore().saveTable(getSession(), tableName, definition);
        snapshot.schemaChanged = true;
    }

    public void dropTable(String tableName) {
        database.getRowStore().dropTable(getSession(), tableName);
        snapshot.schemaChanged = true;
    }

    public SchemaMap loadSchema() {
        return new SchemaMap(database.getRowStore().loadTables(session));
    }

    public SyncPacket getSnapshot() {
        return snapshot;
    }

    public RecordIO getIndexer() {
        return indexer;
    }

    private boolean isSchemaChanged() {
        // Identity comparison: any replacement of the row store index since construction counts as
        // a change.
        return version != database.getRowStore().getIndex();
    }

    @Override
    public void dispose() {
        // Marks the session finished, so a later commit raises RollbackOrCommitCalled, then closes
        // the storage.
        disposed = true;
        session = ResourceCloser.close(session);
        database = null;
    }

    public CacheSession.Storage getSession() {
        return session;
    }

    public DatabaseInstance getDatabase() {
        return database;
    }

    public TableRegistry getVersion() {
        return version;
    }
}

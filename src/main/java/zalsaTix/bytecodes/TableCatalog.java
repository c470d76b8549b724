/*
 * Keeps the root span of a tree that maps table names to stored TableDef records, plus a
 * TableRegistry rebuilt from those records. createRoot or openRoot must run first, since every
 * tree access opens the tree at commitSpan. saveTable gives each index fresh storage, stores the
 * definition and inserts a name entry. dropTable removes the entry and deletes the definition and
 * index records, while loadTables and rebuildIndex read every entry back.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.bytecodes.CacheSession.Storage;

public class TableCatalog {

    /**
     * Volatile, so a registry fully built in rebuildIndex reaches other threads through one
     * reference write; null after clearIndex.
     */
    private volatile TableRegistry index;

    public TableRegistry getIndex() {
        return index;
    }

    public void clearIndex() {
        index = null;
    }
    /**
     * Empty until createRoot or openRoot sets it.
     */
    private Span commitSpan = Span.empty();

    public Span createRoot(Storage targetStorage) {
        // Allocates the root page of a new table tree and caches its span for tableIndex.
        commitSpan = TableAccessor.forCompound(targetStorage).newUpdater().allocate().getPage();
        return commitSpan;
    }

    /**
     * Takes an existing root and rebuilds the registry from it at once.
     */
    public void openRoot(Storage targetStorage, Span rootSpan) {
        commitSpan = rootSpan;
        rebuildIndex(targetStorage);
    }

    private ObjectSerializer<TableDef> tableCache = new SizedSerializer<TableDef>(TableDef.SERIALIZER, -1);

    public SchemaMap loadTables(Storage storage) {
        SchemaMap list = new SchemaMap();
        BTree<TableEntry> tree = tableIndex(storage);
        RecordIO recordIO = RecordIO.create(storage);
        for (TableEntry entry : CursorIterable.wrap(tree.openCursor(false))) {
            TableDef tableInfo = recordIO.readObject(entry.span, tableCache);
            list.addTable(tableInfo);
            // A stored definition's name must equal its tree key; the table is already in the list
            // when this check runs.
            if (!entry.name.equals(tableInfo.name)) {
                Exceptions.fail();
            }
        }
        return list;
    }

    private void refreshColumn(Storage targetStorage, TableDef.IndexDef column) {
        IndexKeySerializer pageSource = new IndexKeySerializer(column);
        Span columnSpan = TableAccessor.forKeyed(pageSource, targetStorage, column.name).newUpdater().allocate().getPage();

        // An index must have empty storage here; saveTable clears it just before the call, so a
        // definition saved again does not trip this.
        if (column.storage.isEmpty()) {
            column.storage = columnSpan;
        } else {
            Exceptions.fail();
        }
    }

    public void saveTable(Storage storage, String tableName, TableDef table) {
        if (!tableName.equals(table.name)) {
            Exceptions.fail();
        }
        for (TableDef.IndexDef column : table.indexes) {
            column.storage = Span.empty();
            refreshColumn(storage, column);
        }

        BTree<TableEntry> tree = tableIndex(storage);
        RecordIO recordIO = RecordIO.create(storage);
        // Index storage is allocated before the definition is written, so the stored record
        // carries the new spans.
        Span infoSpan = recordIO.insertObject(table, tableCache);
        TableEntry entry = new TableEntry();
        entry.name = tableName;
        entry.span = infoSpan;
        if (tree.insert(entry) != CommitResult.OK) {
            Exceptions.fail();
        }
    }

    private BTree<TableEntry> tableIndex(Storage targetStorage) {
        TableAccessor<TableEntry> trees = TableAccessor.forCompound(targetStorage);
        return TableAccessor.createHandle(trees.newUpdater(), commitSpan, TableEntry.COMPARATOR);
    }

    public boolean dropTable(Storage storage, String tableName) {
        BTree<TableEntry> tree = tableIndex(storage);
        TableEntry key = new TableEntry();
        key.name = tableName;
        // The lookup key carries only the name, with an empty span.
        key.span = Span.empty();
        Result<TableEntry> result = tree.remove(key);
        if (result.present) {
            TableEntry entry = result.value;
            RecordIO recordIO = RecordIO.create(storage);
            TableDef info = recordIO.readObject(entry.span, tableCache);
            for (TableDef.IndexDef column : info.indexes) {
                if (column.storage.isEmpty()) {
                    Exceptions.fail();
                }
                recordIO.deleteRecord(column.storage);
            }
            recordIO.deleteRecord(entry.span);
            return true;
        }
        // A missing table goes to Exceptions.fail before the false return.
        Exceptions.fail();
        return false;
    }

    public void rebuildIndex(Storage storage) {
        TableRegistry index = new TableRegistry();
        SchemaMap list = loadTables(storage);
        for (TableDef info : list.values()) {
            String tableName = info.name;
            TableInfo source = new TableInfo(info);
            tableName = tableName.intern();
            index.register(tableName, source);
        }
        // Factories are rebuilt after every table is registered, and only then is the new registry
        // published.
        index.rebuildFactories();
        this.index = index;
    }

   
}

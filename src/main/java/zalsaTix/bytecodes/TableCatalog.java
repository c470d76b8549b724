package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.bytecodes.Engine.Storage;

public class TableCatalog {

    private volatile SchemaIndex index;

    public SchemaIndex getIndex() {
        return index;
    }

    public void clearIndex() {
        index = null;
    }
    private Span commitSpan = Span.empty();

    public Span readSpan(Storage targetStorage) {
        // Reads the root span of the table tree from storage and caches it for tableIndex.
        commitSpan = Span.read(Trees.of(targetStorage).getStorage().getSpanReader());
        return commitSpan;
    }

    /**
     * Rebuilds the index right away so getIndex reflects the new root.
     */
    public void writeSpan(Storage targetStorage, Span growRegion) {
        commitSpan = growRegion;
        rebuildIndex(targetStorage);
    }

    private ObjectSerializer<TableInfo> tableCache = new ObjectCache<TableInfo>(TableInfo.EMPTY, -1);

    public TableList loadTables(Storage storage) {
        TableList list = new TableList();
        BTree<TableEntry> tree = tableIndex(storage);
        RecordIO recordIO = RecordIO.create(storage);
        for (TableEntry entry : Cursors.of(tree.openCursor(false))) {
            TableInfo tableInfo = recordIO.readObject(entry.span, tableCache);
            list.add(tableInfo);
            // The name in the tree entry must match the name stored in the record.
            if (!entry.name.equals(tableInfo.name)) {
                Exceptions.fail();
            }
        }
        return list;
    }

    private void refreshColumn(Storage targetStorage, TableInfo.Column column) {
        ColumnSource pageSource = new ColumnSource(column);
        Span columnSpan = Span.read(Trees.openColumn(pageSource, targetStorage, column.name).getStorage().getSpanReader());

        // A column may be assigned only once; saveTable clears every span first so this holds.
        if (column.span.isEmpty()) {
            column.span = columnSpan;
        } else {
            Exceptions.fail();
        }
    }

    public void saveTable(Storage storage, String tableName, TableInfo table) {
        if (!tableName.equals(table.name)) {
            Exceptions.fail();
        }
        for (TableInfo.Column column : table.columns) {
            column.span = Span.empty();
            refreshColumn(storage, column);
        }

        BTree<TableEntry> tree = tableIndex(storage);
        RecordIO recordIO = RecordIO.create(storage);
        Span infoSpan = recordIO.insertObject(table, tableCache);
        TableEntry entry = new TableEntry();
        entry.name = tableName;
        entry.span = infoSpan;
        if (tree.insert(entry) != CommitResult.OK) {
            Exceptions.fail();
        }
    }

    private BTree<TableEntry> tableIndex(Storage targetStorage) {
        Trees trees = Trees.of(targetStorage);
        return Trees.open(trees.getStorage(), commitSpan, TableEntry.COMPARATOR);
    }

    /**
     * A missing table fails here instead of returning false. Column spans must already be set
     * before their records are deleted.
     */
    public boolean dropTable(Storage storage, String tableName) {
        BTree<TableEntry> tree = tableIndex(storage);
        TableEntry key = new TableEntry();
        key.name = tableName;
        key.span = Span.empty();
        Result<TableEntry> result = tree.find(key);
        if (result.found) {
            TableEntry entry = result.value;
            RecordIO recordIO = RecordIO.create(storage);
            TableInfo info = recordIO.readObject(entry.span, tableCache);
            for (TableInfo.Column column : info.columns) {
                if (column.span.isEmpty()) {
                    Exceptions.fail();
                }
                recordIO.deleteRecord(column.span);
            }
            recordIO.deleteRecord(entry.span);
            return true;
        }
        Exceptions.fail();
        return false;
    }

    public void rebuildIndex(Storage storage) {
        SchemaIndex index = new SchemaIndex();
        TableList list = loadTables(storage);
        for (TableInfo info : list.values()) {
            String tableName = info.name;
            TableSource source = new TableSource(info);
            // Names are interned before they go into the frozen index, so every table name key is
            // a canonical instance.
            tableName = tableName.intern();
            index.put(tableName, source);
        }
        index.freeze();
        // Built fully and frozen before being published through the volatile field, so readers
        // never see a half-built index.
        this.index = index;
    }

   
}

/*
 * Defines a table's schema: a name plus an ordered list of indexes, each with a signature, unique
 * and primary flags, a storage span and typed columns of known length. create builds the primary
 * index from fields of a class, addIndex appends secondary ones, and matches compares definitions
 * field by field and index by index in list order. SERIALIZER writes and reads a whole definition
 * in one fixed field order. equals on all three types calls Exceptions.fail instead of comparing,
 * so matches is the comparison to use.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

public final class TableDef implements Equivalence<TableDef> {

    /**
     * Reads must follow the writes exactly: table name, index count, then for each index its name,
     * primary and unique flags, storage span, column count and columns, each given as name, type
     * and length.
     */
    private static class TableDefSerializer implements Serializer {

        private void writeColumn(ByteWriter bco, ColumnDef column) {
            bco.writeString(column.name);
            bco.writeColumnType(column.type);
            bco.writeLength(column.length);
        }

        /**
         * Java evaluates the arguments left to right, keeping the reads in the written order;
         * going through create also runs checkName on the stored name.
         */
        private ColumnDef readColumn(ByteReader bci) {
            return ColumnDef.create(
                    bci.readString(),
                    bci.readColumnType(),
                    bci.readInt());
        }

        private void writeIndex(ByteWriter bco, IndexDef index) {
            bco.writeString(index.name);
            bco.writeFlag(index.primary);
            bco.writeFlag(index.unique);
            bco.writeSegment(index.storage);

            bco.writeLength(index.columns.length);
            for (int c = 0, ccount = index.columns.length; c < ccount; ++c) {
                this.writeColumn(bco, index.columns[c]);
            }
        }

        private IndexDef readIndex(ByteReader bci) {
            IndexDef index = new IndexDef();
            index.name = bci.readString();
            index.primary = bci.readFlag();
            index.unique = bci.readFlag();
            index.storage = bci.readSegment();

            index.columns = new ColumnDef[bci.readInt()];
            for (int i = 0; i < index.columns.length; ++i) {
                index.columns[i] = this.readColumn(bci);
            }
            // The signature is not stored; it is rebuilt from the index name and columns on each
            // read.
            index.signature = SchemaMap.buildIndexKey(index.name, index.primary, index.columns);

            return index;
        }

        public void writeTable(ByteWriter bco, TableDef metaTable) {
            bco.writeString(metaTable.name);

            bco.writeLength(metaTable.indexes.size());

            for (IndexDef index : metaTable.indexes) {
                this.writeIndex(bco, index);
            }
        }

        public TableDef readTable(ByteReader bci) {
            TableDef metaTable = new TableDef();
            metaTable.name = bci.readString();
            int count = bci.readInt();

            for (int i = 0; i < count; ++i) {
                metaTable.indexes.add(this.readIndex(bci));
            }
            return metaTable;
        }

        @Override
        public void DBObjectWriter(ByteWriter bco, Object value) {
            this.writeTable(bco, (TableDef) value);
        }

        @Override
        public Object DBObjectReader(ByteReader bci) {
            return this.readTable(bci);
        }
    }

    public static final Serializer<TableDef> SERIALIZER = new TableDefSerializer();

    /**
     * One indexed column: a name, its column type, and a length fixed when it is built.
     */
    public static final class ColumnDef implements Equivalence<ColumnDef> {

        public String name;
        public ColumnType type;
        public int length;

        public static ColumnDef create(String name, ColumnType type, int length) {
            SchemaMap.checkName(name);

            ColumnDef self = new ColumnDef();
            self.name = name;
            self.type = type;
            self.length = length;
            return self;
        }

        private ColumnDef() {
        }

        /**
         * The name comparison is case-sensitive.
         */
        @Override
        public boolean matches(ColumnDef other) {
            return this.type == other.type
                    && this.length == other.length
                    && this.name.equals(other.name);
        }

        @Override
        public boolean equals(Object other) {
            return Exceptions.fail();
        }

    }

    public static final class IndexDef implements Equivalence<IndexDef> {

        public String signature;
        public String name;
        public boolean unique;
        public ColumnDef[] columns;
        public boolean primary;
        public Span storage;

        private IndexDef() {
        }

        public static IndexDef create(String name,
                boolean unique,
                ColumnDef[] columns,
                boolean primary) {
            // An empty column array raises ColumnSizeLessThanOne.
            if (columns.length < 1) {
                Message.ColumnSizeLessThanOne.raise();
            }

            IndexDef self = new IndexDef();
            self.name = name;
            self.unique = unique;
            self.columns = columns;
            self.primary = primary;
            // create and addIndex both pass the table name here, so indexes of one table differ in
            // signature only by their column names and order.
            self.signature = SchemaMap.buildIndexKey(name, primary, columns);
            // New indexes start with an empty span; the serializer carries the stored span.
            self.storage = Span.empty();

            return self;
        }

        /**
         * Cheap checks come first; columns are then compared pair by pair in order.
         */
        @Override
        public boolean matches(IndexDef other) {
            if (!this.signature.equals(other.signature)
                    || this.unique != other.unique
                    || this.primary != other.primary
                    || this.columns.length != other.columns.length) {
                return false;
            }

            for (int c = 0, ccount = this.columns.length; c < ccount; ++c) {
                if (!this.columns[c].matches(other.columns[c])) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object other) {
            return Exceptions.fail();
        }
    }

    public String name;

    /**
     * Builds a table whose only index is a unique primary index over the named fields of
     * tableClass. The name must pass checkName and be no longer than
     * GlobalDatabaseConfig.C.MaxTableNameLength.
     */
    public static <T> TableDef create(Class<T> tableClass, String name, String... columns) {
        SchemaMap.checkName(name);
        if (name.length() > GlobalDatabaseConfig.C.MaxTableNameLength) {
            Message.TableNameTooLong.raise();
        }
        ColumnDef[] cols = buildColumns(tableClass, columns).toArray(ColumnDef.class);

        TableDef self = new TableDef();
        self.name = name;
        self.indexes.add(IndexDef.create(name, true, cols, true));

        return self;
    }

    /**
     * Appends a non-primary index. Because the signature holds only the table name and column
     * names, an index on "id" in a table "t" whose primary key is "id" gives "t@id" again and
     * raises TableIndexExisted, whatever the unique flag.
     */
    public <T> void addIndex(Class<T> tableClass, boolean unique, String... columns) {
        ColumnDef[] cols = buildColumns(tableClass, columns).toArray(ColumnDef.class);
        IndexDef index = IndexDef.create(this.name, unique, cols, false);

        if (this.findIndex(index.signature) != null) {
            Message.TableIndexExisted.raise(index.signature);
        }

        this.indexes.add(index);
    }

    /**
     * Set by the first getPrimaryIndex call that finds a primary index and never reset afterwards;
     * while no primary index exists, each call scans again and returns null.
     */
    private IndexDef primaryIndexCache;

    public IndexDef getPrimaryIndex() {
        if (primaryIndexCache == null) {
            for (IndexDef pk : this.indexes) {
                if (pk.primary) {
                    primaryIndexCache = pk;
                    break;
                }
            }
        }
        return primaryIndexCache;
    }

    /**
     * Order matters: matches compares indexes by position, and the serializer keeps the order.
     */
    public EntryList<IndexDef> indexes = new EntryList<>();

    public IndexDef findIndex(String indexSignature) {
        for (IndexDef i : this.indexes) {
            if (i.signature.equals(indexSignature)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Requires the same case-sensitive name, the same index count, and pairwise matching indexes
     * in list order.
     */
    @Override
    public boolean matches(TableDef other) {
        if (!this.name.equals(other.name)
                || this.indexes.size() != other.indexes.size()) {
            return false;
        }

        for (int i = 0; i < this.indexes.size(); ++i) {
            if (!this.indexes.get(i).matches(other.indexes.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return Exceptions.fail();
    }

    /**
     * Each name must be a field of tableClass whose column type is primitive. The length is the
     * type's size when positive, otherwise FieldSizes.boxLengthOf for that member; a length still
     * below 1 raises IndexFieldNeedLength.
     */
    private static <T> EntryList<ColumnDef> buildColumns(Class<T> tableClass, String[] columns) {

        if (columns == null || columns.length < 1) {
            Message.ColumnSizeLessThanOne.raise();
        }

        EntryList<ColumnDef> cols = new EntryList<>();
        BeanInfo ti = BeanInfo.forClass(tableClass);

        for (String colName : columns) {
            Class fieldType = ti.typeOf(null, colName);
            if (fieldType == null) {
                return Message.CannotFindField.raise(colName);
            }
            // -1 means no length yet; e.g. a type of size 8 takes 8 and skips the member lookup.
            int defLength = -1;

            ColumnType ctype = ColumnType.forClass(fieldType);
            if (!ctype.isPrimitive()) {
                return Message.NotPrimitiveType.raise(colName);
            }

            if (ctype.getSize() > 0) {
                defLength = ctype.getSize();
            }

            if (defLength < 1) {
                defLength = FieldSizes.boxLengthOf(ti.member(null, colName));
            }
            if (defLength < 1) {
                return Message.IndexFieldNeedLength.raise(colName);
            }
            cols.add(ColumnDef.create(colName, ctype, defLength));
        }

        return cols;
    }
}

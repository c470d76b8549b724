package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

/**
 * One entry of the table catalog tree: a table name and the span of its stored definition.
 */
public final class TableEntry {

    public String name;
    public Span span;

    /**
     * Fixed size: a name of at most 32 characters, then the span.
     */
    public static final BoundedSerializer<TableEntry> SERIALIZER = new BoundedSerializer<TableEntry>() {
        @Override
        public int getSize() {
            // The size comes from the configured maximum name length, not the actual name, so
            // every entry takes the same number of bytes.
            return FieldSizes.stringLength(GlobalDatabaseConfig.C.MaxTableNameLength) + Span.SIZE;
        }

        @Override
        public void DBObjectWriter(ByteWriter stream, TableEntry value) {
            // The reader must take the fields in this same order: name first, then span.
            stream.writeString(value.name);
            stream.writeSegment(value.span);
        }

        @Override
        public TableEntry DBObjectReader(ByteReader stream) {
            TableEntry entry = new TableEntry();
            entry.name = stream.readString();
            entry.span = stream.readSegment();
            return entry;
        }
    };

    /**
     * Orders by name only, so a lookup needs no span.
     */
    public static final AbstractComparator<TableEntry> COMPARATOR = new AbstractComparator<TableEntry>() {
        @Override
        public int compare(TableEntry left, TableEntry right) {
            // String.compareTo is case-sensitive, so "Member" and "member" are separate entries. A
            // null name throws NullPointerException.
            return left.name.compareTo(right.name);
        }
    };
}

/*
 * Encodes fixed-size index entries and orders them. keyComparer compares key values only and adds
 * the record id as a tie-breaker when the index is not unique. valueComparer uses the
 * wildcard-aware full comparison and always breaks ties by id.
 */
package zalsaTix.bytecodes;

/**
 * An index entry is the record's box from writeSegment, followed by the key value or values.
 */
public class IndexKeySerializer implements BoundedSerializer, Comparer<CachedValue> {

    final Tuples valueSerializer;
    final int fixedSize;
    final boolean unique;

    public IndexKeySerializer(TableDef.IndexDef idef) {
        valueSerializer = new Tuples(idef.columns);
        if (valueSerializer.getSize() <= 0) {
            Exceptions.fail();
        }
        // The entry size is the span plus the key bytes, for example Span.SIZE + 8 for a single
        // 8-byte key column.
        fixedSize = Span.SIZE + valueSerializer.getSize();
        unique = idef.unique;
    }

    public void writeEntry(ByteWriter writer, CachedValue obj) {
        writer.writeSegment(obj.getContext());
        valueSerializer.DBObjectWriter(writer, obj.getValue());
    }

    public CachedValue readEntry(ByteReader data) {
        Span s = data.readSegment();
        Object value = valueSerializer.DBObjectReader(data);
        return new CachedValue(s, value);
    }

    @Override
    public int getSize() {
        return fixedSize;
    }

    public AbstractComparator<CachedValue> keyComparer = new AbstractComparator<CachedValue>() {
        @Override
        public int compare(CachedValue k1, CachedValue k2) {
            int diff = valueSerializer.compare(k1.getValue(), k2.getValue());
            // In a non-unique index, equal keys are ordered by record id, so duplicate keys still
            // sort into distinct positions.
            if (diff == 0 && unique == false) {
                diff = AbstractComparator.compareLongs(identity(k1.getId()),
                        identity(k2.getId()));
            }
            return diff;
        }
    };

    public AbstractComparator<CachedValue> valueComparer = new AbstractComparator<CachedValue>() {
        @Override
        public int compare(CachedValue k1, CachedValue k2) {
            // compareAll lets a Tuple.equalsMark in a multi-column key match any value, so a
            // lookup can leave columns unspecified.
            int diff = valueSerializer.compareAll(k1.getValue(),
                    k2.getValue());
            if (diff == 0) {
                diff = AbstractComparator.compareLongs(k1.getId(), k2.getId());
            }
            return diff;
        }
    };

    private static long identity(long id) {
        return id;
    }

    /**
     * The Comparer ordering of this class is the key ordering, not valueComparer.
     */
    public int compare(CachedValue k1, CachedValue k2) {
        return keyComparer.compare(k1, k2);
    }

    @Override
    public void DBObjectWriter(ByteWriter stream, Object value) {
        writeEntry(stream, (CachedValue) value);
    }

    @Override
    public Object DBObjectReader(ByteReader stream) {
        return readEntry(stream);
    }

}

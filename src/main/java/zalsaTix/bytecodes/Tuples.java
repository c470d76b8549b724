/*
 * Serializes and compares index key values built from one or more primitive columns, each with a
 * positive fixed length; getSize reports their sum. A single column is handled by that column's
 * codec and plain comparison. Several columns use an Object[] written and read in column order.
 * For such keys, keyComparer compares every element strictly, while fullComparer, through Tuple,
 * lets Tuple.equalsMark match any value.
 */
package zalsaTix.bytecodes;

public class Tuples implements Serializer<Object> {

    static class DefaultComparer implements Comparer<Object> {
        public static final DefaultComparer instance = new DefaultComparer();

        @Override
        public int compare(Object arg0, Object arg1) {
            return Comparators.compare(arg0, arg1);
        }
    }

    /**
     * Compares element by element up to prefixLength and returns the first non-zero result. Tuples
     * sets the prefix to the full column count.
     */
    static class PrefixComparer implements Comparer<Object> {
        final int prefixLength;

        public PrefixComparer(int length) {
            this.prefixLength = length;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            Object[] a = (Object[]) arg0;
            Object[] b = (Object[]) arg1;
            int result = 0;
            for (int i = 0; i < prefixLength; ++i) {
                Object obj1 = a[i];
                Object obj2 = b[i];
                result = DefaultComparer.instance.compare(obj1, obj2);
                if (result != 0) {
                    break;
                }
            }
            return result;
        }
    }

    public static class Tuple implements Comparer<Object> {

        final int length;
        // Marker that compares equal to any value
        public static final Object equalsMark = new Sentinel("Equals");

        /**
         * The label exists only for toString. Matching is by reference to equalsMark, so another
         * Sentinel with the same label is an ordinary value.
         */
        static class Sentinel {
            private final String label;

            public Sentinel(String label) {
                this.label = label;
            }

            @Override
            public String toString() {
                return label;
            }
        }

        /**
         * Returns true for an empty array as well.
         */
        public static boolean isAllAny(Object[] values) {
            for (int i = 0; i < values.length; ++i) {
                if (values[i] != equalsMark) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Either side being equalsMark makes the pair equal. For example, [1, equalsMark] against
         * [1, 5] compares as 0 through Tuple.compare.
         */
        public static int compareSkippingEquals(Object a, Object b) {
            if (b == equalsMark) {
                return 0;
            }
            if (a == equalsMark) {
                return 0;
            }
            return DefaultComparer.instance.compare(a, b);
        }

        public Tuple(int length) {
            this.length = length;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            Object[] a = (Object[]) arg0;
            Object[] b = (Object[]) arg1;
            int result = 0;
            for (int i = 0; i < length; ++i) {
                Object obj1 = a[i];
                Object obj2 = b[i];
                result = compareSkippingEquals(obj1, obj2);
                if (result != 0) {
                    break;
                }
            }
            return result;
        }
    }

    static class ArraySerializer implements Serializer<Object> {
        final Serializer<Object>[] serializers;

        public ArraySerializer(Serializer<Object>[] array) {
            this.serializers = array;
        }

        @Override
        public void DBObjectWriter(ByteWriter stream, Object value) {
            // No count is written. Exactly serializers.length elements go out, so the array must
            // be at least that long.
            Object[] array = (Object[]) value;
            for (int i = 0; i < serializers.length; ++i) {
                Serializer<Object> s = serializers[i];
                s.DBObjectWriter(stream, array[i]);
            }
        }

        @Override
        public Object DBObjectReader(ByteReader stream) {
            Object[] result = new Object[serializers.length];
            for (int i = 0; i < serializers.length; ++i) {
                Serializer<Object> s = serializers[i];
                result[i] = s.DBObjectReader(stream);
            }
            return result;
        }
    }

    TableDef.ColumnDef[] columns;
    int totalLength;
    Serializer<Object> serializer;

    Comparer<Object> keyComparer;

    Comparer<Object> fullComparer;

    public Tuples(TableDef.ColumnDef[] columns) {
        for (int i = 0; i < columns.length; i++) {
            // Every column must pass isPrimitive and have a positive length. An empty column array
            // passes these loops and fails at the total-length check.
            if (!columns[i].type.isPrimitive()) {
                Exceptions.fail();
            }
        }
        this.columns = columns;
        this.totalLength = 0;
        for (TableDef.ColumnDef c : this.columns) {
            int s = c.length;
            if (s > 0) {
                this.totalLength += s;
            } else {
                Exceptions.fail();
            }
        }
        if (this.totalLength < 1) {
            Exceptions.fail();
        }
        if (this.columns.length < 1) {
            Exceptions.fail();
        }
        // A single-column key is a bare value, not a one-element array, so callers pass different
        // shapes depending on the column count.
        if (this.columns.length == 1) {
            serializer = this.columns[0].type.getCodec();
            keyComparer = DefaultComparer.instance;
            fullComparer = keyComparer;
        } else {
            @SuppressWarnings("unchecked")
            Serializer<Object>[] columnSerializers = new Serializer[this.columns.length];
            for (int i = 0; i < columnSerializers.length; ++i) {
                columnSerializers[i] = this.columns[i].type.getCodec();
            }
            serializer = new ArraySerializer(columnSerializers);
            keyComparer = new PrefixComparer(this.columns.length);
            fullComparer = new Tuple(this.columns.length);
        }
    }

    @Override
    public void DBObjectWriter(ByteWriter stream, Object value) {
        serializer.DBObjectWriter(stream, value);
    }

    @Override
    public Object DBObjectReader(ByteReader stream) {
        return serializer.DBObjectReader(stream);
    }

    public int getSize() {
        return totalLength;
    }

    public int compare(Object a, Object b) {
        return keyComparer.compare(a, b);
    }

    public int compareAll(Object a, Object b) {
        return fullComparer.compare(a, b);
    }

}

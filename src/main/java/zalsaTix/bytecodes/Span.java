/*
 * Holds an immutable byte range as a long start and an int length, with a fixed 12-byte serialized
 * form through ByteWriter.writeSegment and ByteReader.readSegment. Equality, hashing and ordering
 * depend on the start, and matches fails on equal starts that differ in length.
 */
package zalsaTix.bytecodes;

public final class Span implements Equivalence<Span> {

    public static final int SIZE = 12;

    private static class SpanSerializer implements BoundedSerializer<Span> {
        public void write(ByteWriter writer, Span span) {
            writer.writeSegment(span);
        }

        public Span read(ByteReader reader) {
            return reader.readSegment();
        }

        @Override
        public int getSize() {
            return SIZE;
        }

        @Override
        public void DBObjectWriter(ByteWriter w, Span a) {
            write(w, a);            
        }

        @Override
        public Span DBObjectReader(ByteReader r) {
            return read(r);
        }
    }

    public static final BoundedSerializer<Span> SERIALIZER = new SpanSerializer();

    public static final Span empty() {
        return Span.of(0, 0);
    }

    public Span(long start, int length) {
        this.start = start;
        this.length = length;
    }

    public static Span of(long start, int length) {
        return new Span(start, length);
    }

    /**
     * Only (0, 0) counts as empty; a zero-length span at another start does not.
     */
    public boolean isEmpty() {
        return start == 0 && length == 0;
    }

    @Override
    public boolean equals(Object o) {
        // A null or non-Span argument throws instead of returning false.
        return matches((Span) o);
    }

    // Equal starts with different lengths are treated as corruption.
    @Override
    public boolean matches(Span other) {
        if (start == other.start) {
            if (length == other.length) {
                return true;
            }
            return Exceptions.fail();
        }
        return false;
    }

    public final long start;
    public final int length;

    /**
     * Span.of(100, 10) gives last 109 and end 110; a zero-length span has last one below its
     * start.
     */
    public long last() {
        return start + length - 1;
    }

    public long end() {
        return start + length;
    }

    /**
     * Orders by start only. matches fails on equal starts with different lengths.
     */
    public static AbstractComparator<Span> COMPARATOR = new AbstractComparator<Span>() {
        @Override
        public int compare(Span a, Span b) {
            return compareLongs(a.start, b.start);
        }
    };

    @Override
    public int hashCode() {
        // Built from start alone, which stays consistent with equals because equal spans share a
        // start.
        return (int) (start ^ (start >>> 32));
    }
}

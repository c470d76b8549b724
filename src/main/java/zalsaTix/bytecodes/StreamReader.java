package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.Stream;

/**
 * ByteStore over a Stream. Reads are synchronized because seeking and reading are two steps on
 * one shared stream.
 */
public class StreamReader implements ByteStore {

    private final Stream stream;

    public StreamReader(Stream stream) {
        this.stream = stream;
    }

    /**
     * A read past the end returns only the bytes there are, leaving the rest of dst untouched.
     */
    @Override
    public synchronized int readInto(long position, byte[] dst, int offset, int length) {
        stream.Position(position);
        // Returns the count Stream.Read reports, which can be less than length. Callers check it.
        return stream.Read(dst, offset, length);
    }

    public void dispose() {
        stream.Dispose();
    }

}

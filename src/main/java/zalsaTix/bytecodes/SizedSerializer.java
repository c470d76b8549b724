/*
 * Wraps a serializer and attaches a size, passing reads and writes straight through. A length
 * below 1, such as 0 or -1 from estimateSize, is stored as -1.
 */
package zalsaTix.bytecodes;

public class SizedSerializer<T> implements ObjectSerializer<T> {

    final int size;
    final Serializer<T> serializer;

    public SizedSerializer(Serializer<T> serializer, int length) {
        this.serializer = serializer;
        this.size = length < 1 ? -1 : length;
    }

    @Override
    public int getSize() {
        return this.size;
    }

    @Override
    public void DBObjectWriter(ByteWriter stream, T value) {
        serializer.DBObjectWriter(stream, value);
    }

    @Override
    public T DBObjectReader(ByteReader stream) {
        return serializer.DBObjectReader(stream);
    }

}

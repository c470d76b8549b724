/*
 * Writes a value to a ByteWriter and reads the same value back from a ByteReader.
 */
package zalsaTix.bytecodes;

public interface Serializer<T> {

    void DBObjectWriter(ByteWriter stream, T value);

    T DBObjectReader(ByteReader stream);

}

/*
 * Declares typed writes onto a seekable byte target, the counterpart of ByteReader: strings,
 * column types, flags, lengths and spans written here are read back with the matching read calls
 * in the same order, as TableDef's serializer does.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

public interface ByteWriter extends SeekableStream {

	void writeInt(int value);

	void writeSegment(Span box);

	boolean writeBoolean(boolean value);

	void writeDecimal(BigDecimal value);

	void writeBigInteger(BigInteger value);

	void writeDate(Date value);

	void writeUUID(UUID value);

	void writeColumnType(ColumnType col);

	void writeString(String value) throws RuntimeException;

	void writeLong(long value);

	/**
	 * TableDef's serializer writes counts with this method and reads them back with
	 * ByteReader.readInt.
	 */
	void writeLength(int len);

	void writeShort(short value);

	void writeChar(char value);

	void writeBytes(final byte[] data);

	void writeBytesRange(final byte[] data, final int offset, final int length);

	void writeShorts(final short[] data, int offset, int length);

	void writeByte(byte value);

	void writeFlag(boolean value);

	void writeFloat(float value);

	void writeDouble(double value);
}

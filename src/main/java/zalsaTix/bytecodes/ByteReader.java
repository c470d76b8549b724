/*
 * Declares typed reads over a seekable byte source: primitives, flags, decimals, big integers,
 * dates, UUIDs, strings, column types and spans.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

public interface ByteReader extends SeekableStream {
	Span readSegment();

	ColumnType readColumnType();

	boolean readBoolean();

	BigDecimal readDecimal();

	BigInteger readBigInteger();

	Date readDate();

	UUID readUUID();

	String readString() throws RuntimeException;

	long readLong();

	int readInt();

	short readShort();

	char readChar();

	byte[] readBytes(int size);

	/**
	 * Copies length bytes into the caller's array from index start on, unlike readBytes, which
	 * returns a new array of size bytes.
	 */
	void readBytesInto(byte[] data, int start, int length);

	int readShortArray(short[] data, int offset);

	byte readByte();

	boolean readFlag();

	float readFloat();

	double readDouble();
}

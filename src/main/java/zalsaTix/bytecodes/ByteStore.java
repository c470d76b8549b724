/*
 * Reads stored bytes at an absolute position into a caller array.
 */
package zalsaTix.bytecodes;

public interface ByteStore {
	int readInto(long position, byte[] dst, int offset, int length);
}

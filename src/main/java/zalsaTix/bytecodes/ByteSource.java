/*
 * Exposes the content of a byte-based object as an array.
 */
package zalsaTix.bytecodes;

public interface ByteSource {

	byte[] getBytes();
}

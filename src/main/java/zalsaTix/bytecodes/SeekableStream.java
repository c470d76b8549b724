/*
 * Adds an int cursor, which can be read and set, and a total length to a byte source.
 */
package zalsaTix.bytecodes;

public interface SeekableStream extends ByteSource {

	int getPosition();

	void setPosition(int value);

	int getLength();

}

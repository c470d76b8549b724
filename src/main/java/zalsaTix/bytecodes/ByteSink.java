/*
 * Target that receives a byte range written at a given long position.
 */
package zalsaTix.bytecodes;

public interface ByteSink {

    void write(long position, byte[] buffer, int offset, int length);

}

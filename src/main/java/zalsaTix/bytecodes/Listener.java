/*
 * Callback with handle taking a ByteReader and finish taking no arguments.
 */
package zalsaTix.bytecodes;

public interface Listener {
    void handle(ByteReader reader);
    void finish();
}

/*
 * A single shared tracer prints a buffer's old and new size together with the name of the setting
 * to raise.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;

/**
 * Diagnostics printed through BoxSystem.performance.
 */
public final class Log {

    public static final Tracer tracer = new Tracer();

    public static final class Tracer {
        public void bufferResized(String name, int oldSize, int newSize) {
            BoxSystem.performance.Print("Buffer resized " + oldSize + " to " + newSize + ", set " + name);
        }
    }
}

package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

/**
 * Hands out growable buffers. A buffer from take() is tagged with a slot whose name is reported
 * once, through Log.tracer, the first time such a buffer outgrows its size.
 */
public final class BufferPool {

    /**
     * Slot 0, which take() sets, reports under this name.
     */
    public static String[] slotNames = { "GlobalDatabaseConfig.Cache_DynamicObjectLength" };

    /**
     * The large buffer a storage keeps for serializing whole commits.
     */
    public static ByteBufferStream take() {
        ByteBufferStream bs = createSmall();
        bs.setCacheSlot(0);
        return bs;
    }

    public static ByteBufferStream createSmall() {
        // Every buffer starts at Cache_DynamicObjectLength bytes and grows as needed.
        return new ByteBufferStream(GlobalDatabaseConfig.Cache_DynamicObjectLength);
    }
}

/*
 * One page-sized slot of storage at a fixed Span. It holds either a lazily created PageSource, or
 * a writer with its own byte array sized to the span. The dirty flag and state are set and read by
 * the commit code in CacheSession. TombstonePage and EmptyPage are marker subclasses.
 */
package zalsaTix.bytecodes;

public class Page implements ByteSink, IRowLocator {
    public boolean dirty = false;
    public boolean released = false;
    public PageStates state;
    private final Span address;

    private volatile PageSource content;

    public void setContent(PageSource content) {
        this.content = content;
    }

    /**
     * Double-checked creation: the volatile field lets the unlocked check skip the lock once
     * content is set. A released page drops its bytes after loading.
     */
    public PageSource loadContent(PageSourceFactory loader) {
        if (content != null) {
            return content;
        }
        synchronized (this) {
            if (content != null) {
                return content;
            }
            content = loader.create(this);
            if (released) {
                bytes = null;
            }
        }
        return content;
    }

    private PageWriter serialized;

    /**
     * The writer is created once; later calls return it and ignore their buffer argument.
     */
    public PageWriter serialize(ByteBufferStream buffer) {
        if (serialized == null) {
            serialized = content.open(this, buffer);
        }
        return serialized;
    }

    public Page(Span address, PageSource content) {
        this.address = address;
        this.bytes = null;
        this.content = content;
    }

    public Page(Span address, PageWriter writer) {
        this.address = address;
        serialized = writer;
        bytes = new byte[address.length];
    }

    private byte[] bytes;

    public byte[] getBytes() {
        return bytes;
    }

    public ByteBufferStream getStream() {
        if (bytes == null) {
            Exceptions.fail();
        }
        return new ByteBufferStream(bytes);
    }

    @Override
    public long getId() {
        return address.start;
    }

    @Override
    public Span getPage() {
        return address;
    }

    @Override
    public void write(long i, byte[] src, int off, int len) {
        // Translates an absolute position into an offset in bytes: with address.start 4096, i 4100
        // writes at offset 4.
        int offset = (int) (i - address.start);
        ArrayCopy.copy(src, off, this.bytes, offset, len);
    }

    public static class TombstonePage extends Page {
        public TombstonePage(Span key) {
            super(key, ConstantSource.EMPTY);
        }
    }

    public static class EmptyPage extends Page {
        public EmptyPage(Span address) {
            super(address, (PageSource) null);
        }
    }

}

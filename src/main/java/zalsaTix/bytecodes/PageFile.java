/*
 * Lays out and maintains the start of a storage file: a header page with a banner, the format
 * version and three spans, then a page of 1026 long counters. create writes both pages fresh with
 * zeroed counters, and open reads them back. After either, addCount and allocate change counters
 * atomically and record their indexes in a set guarded by its own lock. flush moves that set into
 * a sorted list and rewrites only the changed 8-byte slots of the counter page. Counter 0 is the
 * allocation end used by allocate.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.E.BoxDBVersionException;
import zalsaTix.bytecodes.CacheSession.Storage;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class PageFile {

    public static final int ZERO = 0;
    /**
     * The highest public index addCount accepts, inclusive; public 1024 maps to counter 1025, the
     * last of the 1026.
     */
    public static final int MAX_INDEX = 1024;
    /**
     * Null until create or open fills it; addCount and allocate need one of those first.
     */
    private AtomicLong[] counters;
    /**
     * Shared between counter writers and flush; each access after construction synchronizes on the
     * set itself.
     */
    private Set<Integer> dirtyIndexes;
    private EntryList<Integer> dirtyList;
    private final Span headerSpan;
    private final Span counterSpan;

    /**
     * True only between create and the next flush.
     */
    private boolean initialized;

    public static class FileHeader implements PageSource {
        static final int BANNER_SIZE = 512;
        /**
         * A 2-byte marker, the 512-byte banner, a 4-byte version and three 12-byte spans: 2 + 512
         * + 4 + 36 = 554 bytes.
         */
        public static final int HEADER_SIZE = 2 + BANNER_SIZE + 4
                + Span.SIZE * 3;
        private String banner;
        public Span poolSpan;
        public Span indexSpan;
        public Span freeSpan;

        public static class FileHeaderReader implements PageSourceFactory {

            @Override
            public PageSource create(Page page) {
                ByteBufferStream stream = page.getStream();
                // Skips the marker and banner to the version at byte 514; the banner is not read
                // back, so the returned header is built with a null banner.
                stream.setPosition(2 + BANNER_SIZE);
                int assemblyVersion = stream.readInt();
                // Only format version 1 is accepted; any other value throws BoxDBVersionException
                // naming both versions.
                if (1 == assemblyVersion) {
                    FileHeader header = new FileHeader(null);
                    header.poolSpan = stream.readSegment();
                    header.indexSpan = stream.readSegment();
                    header.freeSpan = stream.readSegment();
                    return header;
                }
                throw new BoxDBVersionException("DBFileIs " + assemblyVersion + " AssemblyIs 1");
            }
        }

        public FileHeader(String banner) {
            if (banner == null) {
                banner = "";
            }
            // The stored banner is the given text, empty when null, wrapped in fixed HTML text.
            this.banner = "<html><head><title>" + "zalsaTix for java" + "</title></head><body><!--"
                    + banner + " 'YCL' ";
        }

        @Override
        public PageWriter open(Page page, ByteBufferStream stream) {
            stream.setPosition(0);
            stream.writeShort((short) -257);
            // A fresh ByteBuffer is zero-filled, so a shorter banner leaves the rest of the 512
            // bytes zero and the version always lands at byte 514.
            ByteBuffer buffer = ByteBuffer.allocate(BANNER_SIZE);
            // Chars are written as 2 bytes each, so only the first 256 chars fit the 512-byte
            // buffer.
            buffer.asCharBuffer().put(this.banner, 0,
                    Math.min(this.banner.length(), BANNER_SIZE / 2));
            stream.writeBytes(buffer.array());
            // file format version
            stream.writeInt(1);

            stream.writeSegment(this.poolSpan);
            stream.writeSegment(this.indexSpan);
            stream.writeSegment(this.freeSpan);

            if (stream.getLength() != HEADER_SIZE) {
                Exceptions.fail();
            }
            return RecordIO.createWriter(page, stream);
        }
    }

    public static class PageCounters implements PageSource {
        /**
         * One allocation counter plus 1025 public ones for indexes 0 to 1024.
         */
        public static final int COUNTER_COUNT = 1026;

        public AtomicLong[] counters = new AtomicLong[COUNTER_COUNT];
        public static final int PAYLOAD_SIZE = 8 * COUNTER_COUNT;

        public static class PageCountersReader implements PageSourceFactory {

            @Override
            public PageSource create(Page page) {
                PageCounters counters = new PageCounters();
                ByteBufferStream stream = page.getStream();
                for (int i = 0; i < counters.counters.length; i++) {
                    counters.counters[i] = new AtomicLong(stream.readLong());
                }
                return counters;
            }
        }

        @Override
        public PageWriter open(Page page, ByteBufferStream stream) {
            stream.setPosition(0);
            for (int i = 0; i < counters.length; i++) {
                stream.writeLong(this.counters[i].get());
            }
            if (stream.getLength() != PAYLOAD_SIZE) {
                Exceptions.fail();
            }
            return RecordIO.createWriter(page, stream);
        }
    }

    /**
     * Rounds up to a multiple of 32: 554 becomes 576 and 8208 becomes 8224, while an exact
     * multiple such as 64 stays.
     */
    public static int roundUp(int size) {
        return (size + 32 - 1) / 32 * 32;
    }

    public PageFile() {
        // The header page takes bytes 0 to 575; the counter page follows at 576 with length 8224,
        // ending at 8800.
        headerSpan = Span.of(0, roundUp(FileHeader.HEADER_SIZE));
        counterSpan = Span.of(headerSpan.end(), roundUp(PageCounters.PAYLOAD_SIZE));
        dirtyIndexes = new HashSet<Integer>();
        dirtyList = new EntryList<Integer>();
        initialized = false;
    }

    /**
     * Expects storage where the next two pages come out exactly at headerSpan and counterSpan, in
     * that order; any other placement fails.
     */
    public FileHeader create(Storage storage, String banner) {
        FileHeader header = new FileHeader(banner);
        PageCounters counter = new PageCounters();
        for (int i = 0; i < counter.counters.length; i++) {
            counter.counters[i] = new AtomicLong(0);
        }
        // The same array backs both this object and the page source handed to createPage.
        this.counters = counter.counters;

        if (!storage.createPage(headerSpan.length, header).getPage().matches(headerSpan)) {
            Exceptions.fail();
        }
        if (!storage.createPage(counterSpan.length, counter).getPage().matches(counterSpan)) {
            Exceptions.fail();
        }

        initialized = true;
        return header;
    }

    public FileHeader open(Storage storage) {
        FileHeader header = (FileHeader) storage.getPage(headerSpan).loadContent(new FileHeader.FileHeaderReader());
        counters = ((PageCounters) storage.getPage(counterSpan).loadContent(new PageCounters.PageCountersReader())).counters;
        return header;
    }

    public void flush(Storage storage) {
        dirtyList.clear();
        synchronized (dirtyIndexes) {
            if (dirtyIndexes.size() > 0) {
                // Copy and clear happen under the set's lock, so an index added concurrently lands
                // either in this snapshot or in the set for the next flush.
                dirtyList.addAll(dirtyIndexes);
                dirtyIndexes.clear();
            }
        }

        // Right after create, the indexes gathered so far are discarded and nothing is written;
        // the flag is reset so later flushes write normally.
        if (initialized) {
            initialized = false;
            return;
        }
        int count = dirtyList.size();
        if (count > 0) {
            // The skip arithmetic below needs increasing indexes; there are no duplicates, since
            // they come from a set.
            dirtyList.sort();
            int lastIndex = -1;
            PageWriter counterWriter;
            SegmentRecorder recorder = new SegmentRecorder(storage.getCache());
            for (int i = 0; i < count; i++) {
                Integer index = dirtyList.get(i);
                // skip the 8-byte slots of counters that did not change
                int skipSize = (index - lastIndex - 1) * 8;
                recorder.skip(skipSize);
                recorder.stream.writeLong(this.counters[index].get());
                lastIndex = index;
            }
            counterWriter = recorder.finish(counterSpan);

            storage.updatePage(counterSpan, new ConstantSource(counterWriter));
            
        }
    }

    private final String rangeMessage = " 0-1024 ";

    // Counter 0 tracks the allocation end; the public indexes map to counters 1 and up.
    public long addCount(short index, long delta) {
        // The checks let 0 to 1024 inclusive through.
        if (index < 0) {
            Exceptions.fail(" 0-1024 ");
        }
        if (index > MAX_INDEX) {
            Exceptions.fail(" 0-1024 ");
        }
        // Shifted by one so a public index never touches the allocation counter 0.
        return addToCounter(index + 1, delta);
    }

    private long addToCounter(int index, long delta) {
        // addAndGet keeps concurrent updates atomic; a zero delta returns the total without
        // marking the counter dirty.
        long total = counters[index].addAndGet(delta);
        if (delta != 0) {
            synchronized (dirtyIndexes) {
                dirtyIndexes.add(index);
            }
        }
        return total;
    }

    /**
     * Moves the allocation end forward by length bytes and returns the span that starts at the old
     * end.
     */
    public Span allocate(int length) {
        // Because addAndGet is atomic, concurrent calls get non-overlapping spans; with counter 0
        // at 1000, allocate(64) sets it to 1064 and returns Span.of(1000, 64).
        return Span.of(addToCounter(0, length) - length, length);

    }    
}

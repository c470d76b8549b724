/*
 * Tracks which byte ranges of a stream hold data between gaps reserved by skip, then packages them
 * for writing relative to a base span. skip and finish each close the run written since
 * lastPosition as a Span at baseOffset. finish copies the stream's bytes into a SegmentData, whose
 * write sends each range in order.
 */
package zalsaTix.bytecodes;

public class SegmentRecorder {

    public final ByteWriter stream;
    long baseOffset;
    long lastPosition;
    EntryList<Span> ranges;

    public SegmentRecorder(ByteWriter stream) {
        this.stream = stream;
        stream.setPosition(0);
        lastPosition = 0;
        baseOffset = 0;
        ranges = new EntryList<Span>();
    }

    // records the bytes written so far and leaves a gap of blockSize bytes
    public void skip(int blockSize) {
        if (blockSize < 0) {
            Exceptions.fail();
        }
        if (blockSize == 0) {
            return;
        }
        long size = stream.getPosition() - lastPosition;
        if (size < 0) {
            Exceptions.fail();
        }
        if (size > 0) {
            ranges.add(new Span(baseOffset, (int) size));
        }
        // The logical offset moves past both the data and the gap: 10 bytes, then skip(4), puts
        // the next range at 14.
        baseOffset += size + blockSize;
        lastPosition = stream.getPosition();
    }

    public PageWriter finish(final Span base) {
        long size = stream.getPosition() - lastPosition;
        if (size < 0) {
            Exceptions.fail();
        }
        if (size > 0) {
            ranges.add(new Span(baseOffset, (int) size));
        }
        byte[] data = new byte[stream.getLength()];
        ArrayCopy.copy(stream.getBytes(), 0, data, 0, data.length);
        return new SegmentData(data, ranges, base);
    }

    static class SegmentData implements PageWriter {

        private byte[] data;
        private EntryList<Span> ranges;
        private Span base;

        public SegmentData(byte[] data, EntryList<Span> ranges, Span base) {
            this.data = data;
            this.ranges = ranges;
            this.base = base;
        }

        @Override
        public void write(ByteSink sink) {
            int offset = 0;
            int count = ranges.size();
            for (int i = 0; i < count; i++) {
                Span range = ranges.get(i);
                // Data is packed without gaps, so offset sums range lengths while the target
                // includes base.start and the gaps.
                sink.write(base.start + range.start, data, offset, range.length);
                offset += range.length;
            }
        }
    }
}

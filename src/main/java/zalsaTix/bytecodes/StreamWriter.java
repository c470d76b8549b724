package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.Stream;

import java.util.Map;

/**
 * Writes pages at their absolute positions, growing the file in steps of fileIncSize.
 */
public class StreamWriter {

    private final Stream stream;
    private final int fileIncSize;
    /**
     * Size last set on the stream, reread at each writePages. It grows only in whole fileIncSize
     * steps.
     */
    private long length;

    public StreamWriter(Stream stream, int fileIncSize) {
        this.stream = stream;
        this.fileIncSize = fileIncSize;
    }

    public Stream getStream() {
        return stream;
    }

    /**
     * Each page's writer must already have been prepared, so serialize(null) returns the cached
     * one.
     */
    public void writePages(PageMap<Span, Page> pages) {
        // Reread here, so a setLength call between batches is taken into account.
        length = stream.Length();
        for (Map.Entry<Span, Page> entry : pages) {
            PageWriter writer = entry.getValue().serialize(null);
            writer.write(this::writeAt);
        }
        // Flushed once after all pages, not after each write.
        stream.Flush();
    }

    private void writeAt(long position, byte[] buffer, int offset, int len) {
        long end = position + len;
        if (end > length) {
            // Rounds the growth up to whole steps. Example: length 4096, fileIncSize 1024, a write
            // ending at 5000 gives (904+1023)/1024 = 1 step, so the new length is 5120. A
            // fileIncSize of zero throws ArithmeticException.
            long steps = (end - length + fileIncSize - 1) / fileIncSize;
            length += steps * fileIncSize;
            stream.SetLength(length);
        }
        stream.Position(position);
        stream.Write(buffer, offset, len);
    }

    /**
     * Does not update length. The next writePages rereads it.
     */
    public void setLength(long len) {
        stream.SetLength(len);
    }

    public void dispose() {
        stream.Dispose();
    }

}

package zalsaTix.LocalServer.IO;

/**
 * A positioned byte stream over one named file.
 */
public abstract class Stream
{
    /**
     * Keeps reading until count bytes are read or the end is reached; returns the number read,
     * 0 at the end (never -1).
     */
    public abstract int Read(byte[] buf, int offset, int count);

    /**
     * Writes at the current position and moves it forward by count.
     */
    public abstract void Write(byte[] buf, int offset, int count);

    /**
     * Sets where the next Read or Write starts.
     */
    public abstract void Position(long pos);

    public abstract long Length();

    public abstract void SetLength(long len);

    public abstract void Flush();

    public abstract void Dispose();

}

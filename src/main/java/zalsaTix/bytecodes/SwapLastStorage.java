/*
 * Storage that journals each synced packet into a companion ".swp" file before writing its pages
 * to the data file, so an interrupted write can be replayed. The first four bytes of the swap file
 * are zeroed once a write completes. On opening, a non-zero length read from there triggers
 * reparsing the packet and writing its pages again. swapValid is false while a packet is in flight
 * or after a failed replay, and attach refuses to write in that state.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.FileAccess;
import zalsaTix.LocalServer.IO.Stream;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;

public class SwapLastStorage extends BaseStorage {

    StreamReader readStream;
    StreamWriter writeStream;
    Stream swapStream;
    /**
     * Declared volatile, so a change made in attach or the constructor is visible to threads that
     * read it.
     */
    private volatile boolean swapValid = false;

    public static String swapFileName(String name) {
        return name + ".swp";
    }

    public SwapLastStorage(String name, DatabaseConfig config,
            IBoxRecycler recycler) {
        super(recycler);
        readStream = new StreamReader(config.CreateStream(name, FileAccess.Read));
        writeStream = new StreamWriter(config.CreateStream(name, FileAccess.Write),
                config.FileIncSize);
        swapStream = config.CreateStream(swapFileName(name), FileAccess.ReadWrite);
        {
            ByteBufferStream bs = this.getBuffer();
            bs.setPosition(0);
            // An empty swap file means nothing to recover; only the header reset below runs.
            if (swapStream.Length() > 0) {
                try {
                    swapStream.Position(0);
                    // A non-zero length in the swap header means the last write was not completed; replay it
                    Integer len = bs.readFrom(swapStream);
                    // A null length is reported as a broken swap file, but opening continues.
                    if (len == null) {
                        Message.SwapFileBroken.print("A1");
                    } else if (len != 0) {
                        Message.TryingRepair.print();
                        swapStream.Position(0);
                        byte[] buffer = new byte[len];
                        if (swapStream.Read(buffer, 0, buffer.length) == buffer.length) {
                            SyncPacket packet = SyncPacket.parse(buffer, true);
                            if (packet != null) {
                                try {
                                    writeStream.writePages(packet.pages);
                                    // Replayed packets are passed to the recycler with false,
                                    // where attach passes true.
                                    if (recycler != null) {
                                        recycler.onReceived(packet.socket,
                                                new BoxData(packet.raw), false);
                                    }
                                } catch (Throwable t0) {
                                    Message.SwapFileBroken.print(t0.getMessage());
                                    // Returning here skips the header reset and leaves swapValid
                                    // false, so any later attach with pages raises SwapFileBroken.
                                    return;
                                }
                            }
                        }
                    }
                } catch (Throwable ex2) {
                    Message.SwapFileBroken.print(ex2.getMessage());
                }
            }
            // Writing the zero header marks the journal as empty before the storage accepts
            // writes.
            swapStream.Position(0);
            swapStream.Write(swapHeader, 0, swapHeader.length);
            swapStream.Flush();
            // Extends the swap file to at least the length of the buffer's array.
            if (swapStream.Length() < bs.getBytes().length) {
                swapStream.SetLength(bs.getBytes().length);
            }
        }
        swapValid = true;
    }

    @Override
    public void close(boolean erase) {
        super.close(erase);
        // Files are truncated only for an erase while the journal is valid; otherwise a pending
        // swap packet stays on disk for replay.
        if (swapValid && swapStream != null && erase == true) {
            swapStream.SetLength(0);
            writeStream.getStream().SetLength(0);
        }
        writeStream.dispose();
        readStream.dispose();
        this.swapStream = ResourceCloser.close(swapStream);
    }

    @Override
    public ByteStore openStore() {
        return readStream;
    }

    @Override
    public boolean isEmpty() {
        if (writeStream.getStream().Length() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void setLength(long length) {
        writeStream.setLength(length);
    }

    /**
     * Four zero bytes. Writing them at position 0 marks the journal as holding no pending packet.
     */
    private static final byte[] swapHeader = new byte[4];

    @Override
    public void attach(SyncPacket s) {
        // A packet with no pages is ignored entirely, including the recycler notification.
        if (s.pages.size() > 0) {
            if (swapValid == false) {
                Message.SwapFileBroken.raise("DBFile");
                return;
            }
            // Cleared before any file write, so an exception partway through leaves swapValid
            // false and blocks further attaches.
            this.swapValid = false;
            // The packet goes to the swap file first, then to the data file; the header is cleared afterwards
            ByteBufferStream bs = getBuffer();
            s.serialize(bs);
            swapStream.Position(0);
            // The swap copy is flushed before the data file is touched. If the process stops
            // before the header reset below, the next open finds a non-zero length and replays the
            // packet.
            swapStream.Write(bs.getBytes(), 0, bs.getLength());
            swapStream.Flush();
            writeStream.writePages(s.pages);
            IBoxRecycler recycler = this.getRecycler();
            if (recycler != null) {
                byte[] buffer = s.raw;
                if (buffer == null) {
                    buffer = new byte[bs.getLength()];
                    ArrayCopy.copy(bs.getBytes(), 0, buffer, 0, buffer.length);
                }
                recycler.onReceived(s.socket, new BoxData(buffer), true);
            }
            swapStream.Position(0);
            swapStream.Write(swapHeader, 0, swapHeader.length);
            swapStream.Flush();
            swapValid = true;
        }
    }

}

/*
 * Storage that writes synced pages straight into the data file with no swap journal, then hands
 * the packet bytes to a recycler when one is set. It refuses to open a name that already has the
 * swap file used by SwapLastStorage, raising DatabaseTypeMismatch. Reads go through a separate
 * read stream returned by openStore.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.FileAccess;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.SwapType;

public class SwapFirstStorage extends BaseStorage {

    StreamReader readStream;
    StreamWriter writeStream;

    public SwapFirstStorage(String name, DatabaseConfig config,
            IBoxRecycler recycler) {
        super(recycler);
        if (config.ExistsStream(SwapLastStorage.swapFileName(name))) {
            Message.DatabaseTypeMismatch.raise(SwapType.Last,
                    SwapLastStorage.swapFileName(name));
        }
        readStream = new StreamReader(config.CreateStream(name, FileAccess.Read));
        writeStream = new StreamWriter(config.CreateStream(name, FileAccess.Write),
                config.FileIncSize);
    }

    @Override
    public void close(boolean erase) {
        super.close(erase);
        if (erase) {
            // Erasing truncates the data file before both streams are disposed.
            writeStream.getStream().SetLength(0);
        }
        writeStream.dispose();
        readStream.dispose();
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

    @Override
    public void attach(SyncPacket s) {
        writeStream.writePages(s.pages);
        IBoxRecycler recycler = this.getRecycler();
        if (recycler != null) {
            byte[] buffer = s.raw;
            // Without raw bytes, the packet is serialized into the shared buffer and copied out at
            // its exact length, since the buffer's array may be longer.
            if (buffer == null) {
                ByteBufferStream bs = getBuffer();
                s.serialize(bs);
                buffer = new byte[bs.getLength()];
                ArrayCopy.copy(bs.getBytes(), 0, buffer, 0, buffer.length);
            }
            recycler.onReceived(s.socket, new BoxData(buffer), true);
        }
    }

}

/*
 * Base for page storage backends: each instance takes a buffer from BufferPool on construction and
 * keeps the replication recycler it is given. close drops both references and dispose is close
 * without erase. create chooses the concrete subclass from the database config.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.SwapType;

public abstract class BaseStorage implements Disposable {

	ByteBufferStream buffer;
	IBoxRecycler recycler;

	protected ByteBufferStream getBuffer() {
		return buffer;
	}

	protected IBoxRecycler getRecycler() {
		return recycler;
	}

	public BaseStorage(IBoxRecycler recycler) {
		buffer = BufferPool.take();
		this.recycler = recycler;
	}

	@Override
	public void dispose() {
		this.close(false);
	}

	public abstract void setLength(long length);

	public abstract boolean isEmpty();

	public abstract void attach(SyncPacket sp);

	public void close(boolean erase) {
		buffer = null;
		recycler = null;
	}

	public abstract ByteStore openStore();

	/**
	 * SwapType.Last selects SwapLastStorage; any other swap type, including an unexpected one,
	 * falls through to SwapFirstStorage.
	 */
	public static BaseStorage create(DatabaseConfig config, String dbfile, IBoxRecycler recycler) {
		BaseStorage bs = null;
		if (config.GetSwapType() == SwapType.Last) {
			bs = new SwapLastStorage(dbfile, config, recycler);
		} else {
			bs = new SwapFirstStorage(dbfile, config, recycler);
		}
		return bs;
	}
	
	
}

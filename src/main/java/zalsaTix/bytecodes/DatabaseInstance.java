/*
 * Opens or creates one database on top of a storage backend and holds its three in-memory stores
 * together with a CacheSession engine. The constructor creates empty stores, then either builds a
 * new database through createDatabase or loads roots from the existing file header, using a
 * short-lived session. dispose releases the engine, recycler and config once, and openSession
 * refuses new sessions after that.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.UUID;

public class DatabaseInstance implements Disposable {

	private String databasePath;
	private DatabaseConfig config;

	public DatabaseInstance(long databaseId, String databasePath,
			DatabaseConfig config, IBoxRecycler recycler) {
		super();
		// A zero id is rejected; the id's sign decides replication, with positive ids marked as
		// replicated.
		if (databaseId == 0) {
			Exceptions.fail();
		}
		this.databaseId = databaseId;
		this.replicated = databaseId > 0;
		this.recycler = recycler;
		this.databasePath = databasePath;
		this.config = config;

		// The storage is created before the stores and the engine, because the engine wraps it and
		// isEmpty decides the branch below.
		BaseStorage storage = BaseStorage.create(config, databasePath, recycler);

		// Whether a new database is built depends on storage.isEmpty() here.
		boolean createNew = storage.isEmpty();

		this.tableStore = new PageFile();
		this.indexStore = new PagePool();
		this.rowStore = new TableCatalog();

		this.engine = new CacheSession(storage, this);

		if (createNew) {
			this.createDatabase();
		} else {
			CacheSession.Storage session = engine.openSession(Socket.Create(
					UUID.randomUUID(), this.databaseId, 0));

			// Opening an existing file reads the header. Its poolSpan seeds the index store and
			// its indexSpan the row store.
			PageFile.FileHeader header = this.tableStore.open(session);

			this.indexStore.initialize(session, header.poolSpan);
			this.rowStore.openRoot(session, header.indexSpan);
			session.dispose();
		}
	}

	public boolean replicated;
	final long databaseId;

	public void createDatabase() {
		// Resets both stores before the new header gets fresh roots, so calling this on an open
		// database starts them from empty.
		indexStore.reset();
		rowStore.clearIndex();
		CacheSession.Storage session = engine.openSession(Socket.Create(
				UUID.randomUUID(), this.databaseId, 0));

		PageFile.FileHeader header = this.tableStore.create(session,
				this.config.GetDataBaseCreater());

		header.poolSpan = indexStore.createRoot(session);
		header.indexSpan = rowStore.createRoot(session);
		header.freeSpan = new Span(Long.MAX_VALUE, 600);

		SyncPacket snap = session.newSnapshot();
		snap.schemaChanged = true;
		// The snapshot is flagged as a schema change before commit; only replicated databases
		// check the commit result.
		CommitResult result = session.commitWith(snap, null);
		if (this.replicated) {
			result.Assert();
		}
		session.dispose();
	}

	private volatile boolean closed = false;

	/**
	 * Runs at most once because of the volatile closed flag, so repeated dispose calls do nothing;
	 * the getters return null for the stores afterwards.
	 */
	private void release() {
		if (!closed) {
			closed = true;
			engine = ResourceCloser.close(engine);
			recycler = ResourceCloser.close(recycler);
			config = ResourceCloser.close(config);

			tableStore = null;
			rowStore = null;
			indexStore = null;
		}
	}

	@Override
	public void dispose() {
		release();
	}

	private IBoxRecycler recycler;
	private CacheSession engine;
	TableCatalog rowStore;
	PageFile tableStore;
	PagePool indexStore;

	public long getDatabaseId() {
		return this.databaseId;
	}

	public String getPath() {
		return this.databasePath;
	}

	public CacheSession getEngine() {
		return this.engine;
	}

	public TableCatalog getRowStore() {
		return this.rowStore;
	}

	public PageFile getTableStore() {
		return this.tableStore;
	}

	public PagePool getIndexStore() {
		return this.indexStore;
	}

	public DatabaseConfig getConfig() {
		return this.config;
	}

	public IBoxRecycler getRecycler() {
		return this.recycler;
	}

	public Session openSession(Socket socket) {
		if (closed) {
			return Message.DataBaseClosed.raise();
		}
		{
			// A socket with no source address is stamped with this database's id; the change is
			// made on the caller's socket object.
			if (socket.SourceAddress == 0) {
				socket.SourceAddress = this.databaseId;
			}
		}
		CacheSession.Storage session = engine.openSession(socket);

		Session ts = new Session(this, session);
		return ts;
	}

}

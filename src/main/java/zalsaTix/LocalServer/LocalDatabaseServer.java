/*
 * Hosts local databases keyed by a long address, opening each lazily and caching it, alongside a
 * cache of replication mirrors for the same addresses. getInstance builds a database from the
 * subclass-supplied config, recycler and file name, and wraps it; cube opens a session on it and
 * returns a LocalBox. LocalBox.Action dispatches an OPEntity by action ordinal to the session's
 * insert, delete, update, commit, query and id calls. Opening a database for an address closes and
 * drops any mirror cached for it, and closing a database removes it from the server's map.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Mirror;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.DatabaseInstance;
import zalsaTix.bytecodes.DatabaseMaintenance;
import zalsaTix.bytecodes.ArrayCopy;
import zalsaTix.bytecodes.TableDef;
import zalsaTix.bytecodes.TableDef.ColumnDef;
import zalsaTix.bytecodes.TableDef.IndexDef;
import zalsaTix.bytecodes.TableInfo;
import zalsaTix.bytecodes.TableRegistry;
import zalsaTix.bytecodes.Exceptions;
import zalsaTix.bytecodes.QueryParser;
import zalsaTix.bytecodes.ExprContext.ExprNode;
import zalsaTix.bytecodes.Transformer;
import zalsaTix.bytecodes.ResourceCloser;
import zalsaTix.bytecodes.IteratorProvider;
import zalsaTix.bytecodes.ResettableIterator;
import zalsaTix.bytecodes.PageMap;
import zalsaTix.bytecodes.CursorIterable;
import zalsaTix.bytecodes.EntryList;
import zalsaTix.bytecodes.CachedValue;
import zalsaTix.bytecodes.Session;
import zalsaTix.bytecodes.SyncPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

abstract public class LocalDatabaseServer extends DatabaseServer {

	/**
	 * Wraps one open DatabaseInstance under its database id and keeps the owning server so that
	 * closing can unregister it.
	 */
	public static class LocalDatabase extends Database {

		protected DatabaseInstance db;
		private LocalDatabaseServer server;

		LocalDatabase(LocalDatabaseServer server, DatabaseInstance db) {
			super(db.getDatabaseId());
			this.db = db;
			this.server = server;
		}

		public IBoxRecycler getBoxRecycler() {
			return db.getRecycler();
		}

		/**
		 * Opens a new session on each call, over a socket made from a random UUID, zero and the
		 * given address; if a default culture is configured, the JVM-wide default locale is set
		 * first, which affects every thread.
		 */
		public LocalBox cube(long address) {
			if (GlobalDatabaseConfig.DefaultCultureInfo != null) {
				Locale.setDefault(GlobalDatabaseConfig.DefaultCultureInfo);
			}
			Session bs = db.openSession(Socket.Create(UUID.randomUUID(),
					0, address));
			return new LocalBox(this.localAddress(), address, server, bs);
		}

		/**
		 * Unregisters from the server before closing the instance; clearing server makes repeated
		 * calls do nothing.
		 */
		public void close() throws IOException {
			if (server != null) {
				server.RemoveFromDataBases(db.getDatabaseId());
				db = ResourceCloser.close(db);
				server = null;
			}
		}

	}

	/**
	 * Open databases and mirrors by address; close sets both to null.
	 */
	private PageMap<Long, LocalDatabase> databases = new PageMap<Long, LocalDatabase>();
	private PageMap<Long, Mirror> mirrors = new PageMap<Long, Mirror>();

	public void close() throws java.io.IOException {

		// Iterates over a copy of the values because each LocalDatabase.close calls
		// RemoveFromDataBases, which removes from this same map; the lock is reentrant, so that
		// nested call does not block.
		if (databases != null) {
			synchronized (databases) {
				for (LocalDatabase ldb : new EntryList<LocalDatabase>(
						databases.values())) {
					ldb.close();
				}
				databases = null;
			}
		}

		if (mirrors != null) {
			synchronized (mirrors) {
				for (Mirror mirror : new EntryList<Mirror>(mirrors.values())) {
					mirror.close();
				}
				mirrors = null;
			}
		}
	}

	private void RemoveFromDataBases(long address) {
		synchronized (databases) {
			databases.remove(address);
		}
	}

	/**
	 * The wrapper type getInstance creates; getdb exposes the underlying DatabaseInstance.
	 */
	public static class ztempDataBase extends LocalDatabase {

		ztempDataBase(LocalDatabaseServer server, DatabaseInstance db) {
			super(server, db);
		}

		public DatabaseInstance getdb() {
			return db;
		}

	}

	/**
	 * Returns the cached mirror for address, or creates one from the subclass config and the
	 * GetNameByAddr file name. It locks databases then mirrors, the same order as getInstance, so
	 * the two cannot deadlock against each other.
	 */
	public Mirror getMirror(long address) {
		synchronized (databases) {
			synchronized (mirrors) {
				Mirror mainMirror = mirrors.get(address);
				if (mainMirror == null) {
					DatabaseConfig config = BuildDataBaseConfig(address);
					mainMirror = Mirror.Create(config, GetNameByAddr(address));
					mirrors.putNew(address, mainMirror);
				}
				return mainMirror;
			}
		}
	}

	/**
	 * Returns the cached database for address, or opens it: address 0 goes to Exceptions.fail, any
	 * cached mirror for the address is closed and removed, and then a DatabaseInstance is built
	 * from config, recycler and file name. Replicated instances have their metadata checked before
	 * the wrapper is cached.
	 */
	public Database getInstance(long address) {
		synchronized (databases) {
			LocalDatabase ldb = databases.get(address);
			if (ldb == null) {
				if (address == 0) {
					Exceptions.fail("Address==0");
				}
				synchronized (mirrors) {
					if (mirrors.containsKey(address)) {
						mirrors.getRequired(address).close();
						mirrors.remove(address);
					}
				}
				DatabaseConfig config = BuildDataBaseConfig(address);
				IBoxRecycler recycler = BuildBoxRecycler(address, config);
				String fsname = GetNameByAddr(address);
				DatabaseInstance db = new DatabaseInstance(address, fsname,
						config, recycler);
				if (db.replicated) {
					DatabaseMaintenance.checkMetadata(db);
				}
				ldb = new ztempDataBase(this, db);
				databases.putNew(address, ldb);
				return ldb;
			}
			return ldb;
		}
	}

	/**
	 * The minus sign of a negative address is replaced, e.g. -42 gives db_42.ibx and 42 gives
	 * db42.ibx.
	 */
	protected String GetNameByAddr(long address) {
		return "db" + Long.toString(address).replace('-', '_') + ".ibx";
	}

	/**
	 * Default supplies no recycler; subclasses may override.
	 */
	protected IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig config) {
		return null;
	}

	// Default implementation answers with "echo" followed by the given bytes.
	protected byte[] Execute(Box box, byte[] evalbuf) {
		final byte[] ECHO_MSG = { 101, 99, 104, 111 };
		// Null or empty input returns only the four-byte prefix; otherwise, e.g., three input
		// bytes yield a seven-byte array with the prefix first.
		if (evalbuf == null || evalbuf.length < 1) {
			return ECHO_MSG;
		}
		byte[] ret = new byte[ECHO_MSG.length + evalbuf.length];
		ArrayCopy.copy(ECHO_MSG, 0, ret, 0, ECHO_MSG.length);
		ArrayCopy.copy(evalbuf, 0, ret, ECHO_MSG.length, evalbuf.length);
		return ret;
	}

	/**
	 * Subclasses supply the per-address configuration used by both getInstance and getMirror.
	 */
	protected abstract DatabaseConfig BuildDataBaseConfig(long address);

	/**
	 * A client view of one database, bound to a single Session through which every operation runs.
	 */
	public static class LocalBox extends Box {

		private Session boxSessionImpl;
		private LocalDatabaseServer server;

		public LocalBox(long localaddress, long destaddress,
				LocalDatabaseServer server, Session boxSessionImpl) {
			super(localaddress, destaddress);
			this.boxSessionImpl = boxSessionImpl;
			this.server = server;
		}

		public Socket GetSocket() {
			return this.boxSessionImpl.getSnapshot().socket;
		}

		/**
		 * Flattens the session's table registry into nested maps: each table name maps to a map
		 * holding TableName and an Indexes list. Each index map holds its flags and a Columns list
		 * of name, type code and length. Tables sharing a name overwrite earlier entries.
		 */
		public HashMap<String, Object> GetSchemas() {
			TableRegistry version = boxSessionImpl.getVersion();
			HashMap<String, Object> all = new HashMap<String, Object>();
			for (TableInfo t : version.getTables()) {
				TableDef tdef = t.def;
				HashMap<String, Object> tschema = new HashMap<String, Object>();
				all.put(tdef.name, tschema);

				tschema.put("TableName", tdef.name);
				ArrayList<Object> indexes = new ArrayList<Object>();
				tschema.put("Indexes", indexes);
				for (IndexDef index : tdef.indexes) {
					HashMap<String, Object> ischema = new HashMap<String, Object>();
					indexes.add(ischema);
					ischema.put("TableName", index.name);
					ischema.put("IndexName", index.signature);
					ischema.put("IsKey", index.primary);
					ischema.put("IsUnique", index.unique);
					ArrayList<Object> schemaColumns = new ArrayList<Object>();
					ischema.put("Columns", schemaColumns);
					for (ColumnDef column : index.columns) {
						HashMap<String, Object> scolumn = new HashMap<String, Object>();
						schemaColumns.add(scolumn);
						scolumn.put("Name", column.name);
						scolumn.put("Type", column.type.typeCode);
						scolumn.put("Length", column.length);
					}
				}
			}
			return all;
		}

		/**
		 * Compiles the query text against the session and asks Transformer which index it names.
		 */
		public String GetIndexName(String QL) {
			ExprNode node = QueryParser.compile(QL, boxSessionImpl);
			return Transformer.findIndexName(node);
		}

		public String GetExpression(String QL) {
			ExprNode node = QueryParser.compile(QL, boxSessionImpl);
			return node.toString();
		}

		public void close() {
			boxSessionImpl = ResourceCloser.close(boxSessionImpl);
		}

		/**
		 * True when the session has no registry or the registry holds no tables.
		 */
		private boolean GetTableRelatedIsEmpty() {
			TableRegistry version = boxSessionImpl.getVersion();
			if (version == null || version.count() == 0) {
				return true;
			}
			return false;
		}

		/**
		 * Dispatches on the action ordinal, and the meaning of each OPEntity field depends on the
		 * action. Write actions return Boolean.TRUE when the session returns a cell, and FALSE
		 * otherwise or when Value is null.
		 */
		public <R> R Action(OPEntity Op) {

			switch (Op.ActionType.Ord) {
			case ActionType.Ord_Insert:
				// insert
				if (Op.Value == null) {
					return (R) Boolean.FALSE;
				}
				CachedValue keycell = boxSessionImpl.insert(Op.TableName, Op.Value,
						Op.Length);
				// With a recycler, Op is overwritten in place with the stored context, key and
				// context length and then added to the snapshot, so the caller's object changes.
				if (keycell != null) {
					if (boxSessionImpl.hasRecycler()) {
						Op.Value = keycell.getContext();
						Op.Key = keycell.getValue();
						Op.Length = keycell.getContext().length;
						boxSessionImpl.getSnapshot().addEntity(Op);
					}
					return (R) Boolean.TRUE;
				}
				return (R) Boolean.FALSE;
			case ActionType.Ord_Delete:
				// delete
				CachedValue dcell = boxSessionImpl.delete(Op.TableName, Op.Key);
				if (dcell != null) {
					if (boxSessionImpl.hasRecycler()) {
						Op.Value = dcell.getContext();
						Op.Key = dcell.getValue();
						Op.Length = dcell.getContext().length;
						boxSessionImpl.getSnapshot().addEntity(Op);
					}
					return (R) Boolean.TRUE;
				}
				return (R) Boolean.FALSE;
			case ActionType.Ord_Update:
				if (Op.Value == null) {
					return (R) Boolean.FALSE;
				}
				CachedValue putcell = boxSessionImpl.put(Op.TableName, Op.Key, Op.Value,
						Op.Length);
				if (putcell != null) {
					if (boxSessionImpl.hasRecycler()) {
						Op.Value = putcell.getContext();
						Op.Key = putcell.getValue();
						Op.Length = putcell.getContext().length;
						boxSessionImpl.getSnapshot().addEntity(Op);
					}
					return (R) Boolean.TRUE;
				}
				return (R) Boolean.FALSE;
			case ActionType.Ord_UpdateNoIndex:
				if (Op.Value == null) {
					return (R) Boolean.FALSE;
				}
				CachedValue updcell = boxSessionImpl.updateExisting(Op.TableName, Op.Key,
						Op.Value, Op.Length);
				if (updcell != null) {
					if (boxSessionImpl.hasRecycler()) {
						Op.Value = updcell.getContext();
						Op.Key = updcell.getValue();
						Op.Length = updcell.getContext().length;
						boxSessionImpl.getSnapshot().addEntity(Op);
					}
					return (R) Boolean.TRUE;
				}
				return (R) Boolean.FALSE;
			case ActionType.Ord_Commit:
				// commit, optionally of a serialized snapshot
				if (Op.Key != null) {
					SyncPacket snap = SyncPacket.parse((byte[]) Op.Key, false);
					return (R) boxSessionImpl.commitSnapshot(snap);
				}
				return (R) boxSessionImpl.commit();
			case ActionType.Ord_SelectByKey:
				// select by key
				if (GetTableRelatedIsEmpty()) {
					return null;
				}
				// Here Value carries the target class, not data.
				Class<?> searchType = (Class<?>) Op.Value;
				return (R) boxSessionImpl.readValue(searchType, Op.TableName,
						Op.Key);
			case ActionType.Ord_Select:
				// query
				ExprNode tnode = QueryParser.compile(Op.TableName, boxSessionImpl);
				if (tnode == null) {
					return null;
				}
				ExprNode node = QueryParser.bindParams((Class<?>) Op.Value, tnode,
						(Object[]) Op.Key);
				IteratorProvider current = boxSessionImpl.query(node);
				return (R) CursorIterable.wrap(current);
			case ActionType.Ord_SelectCount:
				// count query results
				ExprNode cntnode = QueryParser.compile(Op.TableName, boxSessionImpl);
				ExprNode cntExpr = QueryParser.bindParams(Object.class, cntnode,
						(Object[]) Op.Key);
				IteratorProvider ci = boxSessionImpl.query(cntExpr);
				long count = 0;
				ResettableIterator e = ci.getIterator();
				while (e.hasMore()) {
					count++;
				}
				return (R) Long.valueOf(count);
			case ActionType.Ord_Execute:
				// Key carries the raw bytes handed to the server's Execute, which subclasses may
				// override.
				return (R) server.Execute(this, (byte[]) Op.Key);
			case ActionType.Ord_NewId:
				// Key must be a Short and Value a Long, matching what OPEntity deserializes for
				// NewId.
				return (R) Long.valueOf(boxSessionImpl.allocateId((Short) Op.Key,
						(Long) Op.Value));
			default:
				// Unknown action ordinals go to Exceptions.fail.
				return Exceptions.fail();
			}
		}
	}

}

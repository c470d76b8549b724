/*
 * Keeps registered tables by exact name and by US-locale lower-case name, a bounded cache of
 * expression nodes by name, and one transaction factory per index signature. Factories are built
 * only by rebuildFactories, so it has to run after tables are registered before getFactory can
 * find them.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

import java.util.Collection;
import java.util.Locale;

public final class TableRegistry {

	/**
	 * Wraps an LRU cache sized by GlobalDatabaseConfig.Cache_QL_Count, locking on the cache for
	 * each get and put; a null node is never stored, so a null from get means the name is not
	 * cached.
	 */
	public static class NameCache {

		final LruCache<String, ExprContext.ExprNode> cache = new LruCache<>(GlobalDatabaseConfig.Cache_QL_Count);

		public ExprContext.ExprNode get(String name) {
			synchronized (cache) {
				return cache.get(name);
			}
		}

		public void put(String name, ExprContext.ExprNode node) {
			if (node == null) {
				return;
			}
			synchronized (cache) {
				cache.put(name, node);
			}
		}

	}

	/**
	 * Builds the key serializer and key accessor once per index and passes the same pair to every
	 * Transaction the converter creates for a storage.
	 */
	public static Converter<CacheSession.Storage, Transaction> createFactory(
			final TableDef.IndexDef index) {
		final IndexKeySerializer keyInfoSample = new IndexKeySerializer(index);
		final KeyAccessor keyAccessor = new KeyAccessor(index);

		return new Converter<CacheSession.Storage, Transaction>() {

			@Override
			public Transaction apply(CacheSession.Storage store) {

				return new Transaction(store, index, keyInfoSample, keyAccessor);
			}

		};
	}

	final int INITIAL_CAPACITY = 1024 * 2;

	final PageMap<String, Converter<CacheSession.Storage, Transaction>> factories = new PageMap<>(8192);
	final PageMap<String, TableInfo> tablesByName = new PageMap<>(INITIAL_CAPACITY);
	final PageMap<String, TableInfo> tablesByLowerName = new PageMap<>(INITIAL_CAPACITY);

	final NameCache nameCache = new NameCache();

	public NameCache getNameCache() {
		return nameCache;
	}

	public void register(String tableName, TableInfo tableInfo) {
		// The key must equal the table's own name, case included.
		if (!tableName.equals(tableInfo.name)) {
			Exceptions.fail();
		}
		this.tablesByName.put(tableName, tableInfo);
		// Registering a name again replaces both entries; names that differ only by case share the
		// lower-case slot, and the later registration wins there.
		this.tablesByLowerName.put(tableName.toLowerCase(Locale.US), tableInfo);
	}

	/**
	 * Tries the exact name first, then the lower-case map: with "Orders" registered, "ORDERS"
	 * still finds it.
	 */
	public Result<TableInfo> findTable(String tableName) {
		TableInfo res;
		if ((res = this.tablesByName.get(tableName)) != null) {
			return Result.of(res);
		}
		if ((res = this.tablesByLowerName.get(tableName.toLowerCase(Locale.US))) != null) {
			return Result.of(res);
		}
		return Result.empty();
	}

	public Collection<TableInfo> getTables() {
		return this.tablesByName.values();
	}

	public int count() {
		return this.tablesByName.size();
	}

	/**
	 * One factory per index of every registered table, keyed by signature and replacing any
	 * factory already under that signature.
	 */
	public void rebuildFactories() {
		for (TableInfo tableInfo : this.getTables()) {
			for (int x = 0; x < tableInfo.indexes.length; ++x) {
				TableDef.IndexDef index = tableInfo.indexes[x];
				final Converter<CacheSession.Storage, Transaction> fact = createFactory(index);
				this.factories.put(index.signature, fact);
			}
		}
	}

	/**
	 * An unknown signature, such as any signature before rebuildFactories has run, goes to
	 * Exceptions.fail.
	 */
	public Converter<CacheSession.Storage, Transaction> getFactory(String index) {
		Converter<CacheSession.Storage, Transaction> factory = this.factories.get(index);
		if (null != factory) {
			return factory;
		}
		return Exceptions.fail();
	}

}

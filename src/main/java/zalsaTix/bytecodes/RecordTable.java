/*
 * Base for typed tables whose rows live in RecordPages held by a CacheSession Storage. Its
 * PageFactory builds an empty page for a new Span or decodes an existing Page through handle, and
 * load asks the store for the page at a key, passing the factory to loadContent to build it.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.CacheSession.Storage;

public abstract class RecordTable<T> extends RecordCursor<T> {
	protected final Class<T> type;
	protected final Storage store;
	protected final BoundedSerializer<T> schema;
	protected final PageFactory factory;

	class PageFactory implements PageSourceFactory {
		final Class<T> type;
		final BoundedSerializer<T> schema;

		public PageFactory(Class<T> type, BoundedSerializer<T> schema) {
			this.type = type;
			this.schema = schema;
		}

		public RecordPage<T> create(final Span pos) {
			final RecordPage<T> np = new RecordPage<T>(type, schema, pos);
			np.finish();
			return np;
		}

		@Override
		public PageSource create(Page tuple) {
			ByteBufferStream stream = tuple.getStream();
			RecordPage<T> ret = new RecordPage<T>(type, schema, tuple.getPage());
			ret.handle(stream);
			return ret;
		}
	}

	public RecordTable(final Class<T> type, final Storage store, final BoundedSerializer<T> schema) {
		this.type = type;
		this.store = store;
		this.schema = schema;
		this.factory = new PageFactory(type, schema);
	}

	/**
	 * A page's Span starts at the key and covers the page size rounded by PageFile.roundUp.
	 */
	protected Span keyInfo(long newkey) {
		return Span.of(newkey,
				PageFile.roundUp(RecordPage.pageSize(this.schema)));
	}

	public RecordPage<T> load(long key) {
		Span info = this.keyInfo(key);
		return (RecordPage<T>) store.getPage(info).loadContent(factory);
	}
}

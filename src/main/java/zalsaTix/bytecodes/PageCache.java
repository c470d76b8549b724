package zalsaTix.bytecodes;

/**
 * Caches pages by span, falling back to registered sync packets and then to the byte store.
 */
public class PageCache implements RefHolder.ReleaseListener, Disposable {

	private LruCache<Span, Page> pages;
	private EntryList<SyncPacket> syncs;
	private BaseStorage storage;
	private ByteStore byteStore;
	private final boolean readOnly;

	public PageCache(BaseStorage storage, int pageCount, boolean readOnly) {
		this.readOnly = readOnly;
		this.syncs = new EntryList<SyncPacket>();
		this.storage = storage;
		this.byteStore = storage.openStore();
		pages = new LruCache<Span, Page>(pageCount);
		pages.setLabel("Config.CachePageCount");
	}

	@Override
	public void dispose() {
		storage = ResourceCloser.close(storage);
		byteStore = null;
		pages = null;
		syncs = null;
	}

	public void clear() {
		pages.clear();
	}

	public BaseStorage getStorage() {
		return storage;
	}

	public PageCache lock() {
		return this;
	}

	/**
	 * A negative span length fails before any read is attempted.
	 */
	private Page readPage(Span sp) {
		if (sp.length < 0) {
			return Exceptions.fail();
		}
		Page page = new Page(sp, (PageWriter) null);
		fillPage(page);
		return page;
	}

	/**
	 * Fills the page's bytes from the byte store and stamps the cache's
	 * read-only flag into released.
	 */
	public Page fillPage(Page page) {
		Span sp = page.getPage();
		byteStore.readInto(sp.start, page.getBytes(), 0, sp.length);
		page.released = readOnly;
		return page;
	}

	public Page putPage(Span sp, Page page) {
		Page target;
		// A marked (new) page gets a fresh placeholder instead of a lookup, so no store read happens
		// for it.
		if (page.state instanceof PageStates.MarkedPageState) {
			target = new Page.EmptyPage(sp);
		} else {
			target = getPage(sp);
		}
		target.state = PageStates.updateBackup;
		// The cache keeps the passed page, while the caller gets back target marked updateBackup.
		pages.put(sp, page);
		return target;
	}

	/**
	 * Lookup order is cache, then sync packets newest first, then the byte store.
	 */
	public Page getPage(Span sp) {
		synchronized (lock()) {
			Page page = pages.get(sp);
			if (page != null) {
				return page;
			}
			// newest sync packets take precedence
			synchronized (syncs) {
				for (int i = syncs.size() - 1; i >= 0; i--) {
					SyncPacket entry = syncs.get(i);
					page = entry.pages.get(sp);
					if (page != null) {
						return page;
					}
				}
			}
			// Only a page loaded from the store is cached here; pages found in sync packets are
			// returned without caching.
			page = readPage(sp);
			page.state = PageStates.load;
			return pages.put(sp, page);
		}
	}

	public void register(SyncPacket sp) {
		synchronized (syncs) {
			syncs.add(sp);
		}
	}

	public void unregister(SyncPacket sp) {
		synchronized (syncs) {
			syncs.removeItem(sp);
		}
	}

}

/*
 * Shares one page cache among concurrent storage sessions and serializes their commits. The
 * session keeps a chain of reference-counted cache layers headed by cacheHead. Each Storage pins
 * the head when it opens, collects its own pending pages, and reads through its pinned layer, so
 * commits made after it opened stay invisible to it. Commits run under commitLock: pending pages
 * pass through the index and table stores into a SyncPacket, and applyChanges installs them in the
 * page cache and the head layer and pushes a new head. The action it returns then attaches the
 * packet to storage outside the lock. The first error is kept in failure and rethrown by every
 * later open, flush or commit.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.E.DataBaseShutdownException;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.Map;

public final class CacheSession implements Disposable {
    /**
     * Replaced by pushCacheLayer after each commit that carries pages. openSession and
     * applyChanges read it only while holding the page store lock.
     */
    private volatile RefHolder<CacheLayer> cacheHead;
    private DatabaseInstance database;
    /**
     * Set to the Storage currently inside commitLock and reset in a finally block. Storage.getPage
     * compares itself against it to skip its pinned layer during its own commit.
     */
    private Storage buffer;
    private PageCache pageStore;
    private OrderedLock pageRegistry = new OrderedLock();
    /**
     * dispose sets failure and closes the page store under this lock, so the attach step checks
     * failure under the same lock before touching the store.
     */
    private Object disposeLock = new Object();
    private Object commitLock = new Object();
    /**
     * Every writer keeps an existing value, so the first recorded error is never replaced.
     */
    volatile RuntimeException failure;

    /**
     * One version boundary of the cache. pageMap holds, per address, the page recorded by commits
     * made since this layer became the head, and next points at the layer that was head before it.
     * A reader pinned here checks pageMap before falling back to the shared page store.
     */
    class CacheLayer implements Disposable {
        private CacheSession owner;
        private volatile PageMap<Span, Page> pageMap = null;
        RefHolder<CacheLayer> next;

        /**
         * Registers a listener on the older holder, so this layer relinks past that holder when it
         * is released.
         */
        public CacheLayer(RefHolder<CacheLayer> next, CacheSession owner) {
            this.next = next;
            this.owner = owner;
            if (next != null) {
                next.releaseCallback = new CacheListener();
            }
        }

        private class CacheListener extends Callback<RefHolder<CacheLayer>> {
            @Override
            public void accept(RefHolder<CacheLayer> released) {
                // Skips the released layer by taking its successor, then moves this listener onto
                // the new successor so the chain keeps shrinking as old layers are released. A
                // null successor ends the chain.
                next = next.getValue().next;
                if (next != null) {
                    next.releaseCallback = this;
                }
            }
        }

        public Page getPage(Span address) {
            // The page store lock keeps a concurrent applyChanges from installing pages between
            // the layer lookup and the store lookup.
            synchronized (owner.pageStore.lock()) {
                if (pageMap != null) {
                    Page page = pageMap.get(address);
                    if (page != null) {
                        return page;
                    }
                }
                return owner.pageStore.getPage(address);
            }
        }

        /**
         * A layer that already holds the address keeps its entry, and the walk stops there. Each
         * layer therefore keeps the first page recorded for an address since it became head. For
         * example, two commits writing the same address both reach their head layers, but only the
         * first also reaches the layers below.
         */
        public void putPage(Span address, Page page) {
            if (pageMap == null) {
                pageMap = new PageMap<>();
            }
            if (!pageMap.containsKey(address)) {
                pageMap.putNew(address, page);
                if (next != null) {
                    next.getValue().putPage(address, page);
                }
            }
        }

        /**
         * Used by commitWith: a hit on the pinned layer means a later commit wrote that address.
         */
        public boolean containsPage(Span address) {
            if (pageMap == null) {
                return false;
            }
            return pageMap.containsKey(address);
        }

        @Override
        public void dispose() {
            owner = null;
            next = null;
        }
    }

    /**
     * Runs inside commitWith under commitLock before any page is written. Any result other than OK
     * aborts the commit with that result, and a thrown exception becomes IndexConstraint.
     */
    public static abstract class CommitAction {
        public abstract CommitResult execute();
    }

    /**
     * One transaction's view of the cache. It pins a cache layer for consistent reads, collects
     * created, updated and deleted pages in pages keyed by address, and hands them to commit,
     * commitWith or flush. Each of those sets finished and nulls pages in a finally block.
     */
    public static final class Storage implements Disposable {
    /**
     * Set once a commit path begins; dispose flushes only while it is still false.
     */
    boolean finished;
    public Socket socket;
        private CacheLayer cacheLayer;
        private CacheSession owner;
        PageMap<Span, Page> pages = new PageMap<>();
        /**
         * Created on first getCache call and used as the target when pages are serialized.
         */
        private ByteBufferStream cache = null;
        private RefHolder<CacheLayer> cacheNode;

    public static Storage open(RefHolder<CacheLayer> cacheNode, CacheSession owner, Socket socket) {
        return new Storage(cacheNode, owner, socket);
    }

    private Storage(RefHolder<CacheLayer> cacheLayer, CacheSession owner, Socket socket) {
        // addRef keeps the pinned layer alive until dispose releases it.
        cacheLayer.addRef();
        this.cacheNode = cacheLayer;
        this.cacheLayer = cacheLayer.getValue();
            this.owner = owner;
            this.socket = socket;
        finished = false;
    }

        public ByteBufferStream getCache() {
        if (this.cache == null) {
            cache = BufferPool.createSmall();
            }
            return cache;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (owner != null) {
            RuntimeException failure = owner != null ? owner.failure : null;
                dispose();
            Message.BoxNotClosed.print(socket.ID + " " + (failure != null ? " CD " : ""));
            }
        }

        @Override
        public void dispose() {
            // Flushing and releasing the pinned node happen only while no failure is recorded;
            // otherwise the references are just dropped.
            if (cacheLayer != null && owner.failure == null) {
            if (!this.finished) {
                flush();
            }
            if (this.cacheNode != null) {
                this.cacheNode.release();
                this.cacheNode = null;
                }
            }
            cacheLayer = null;
            pages = null;
            owner = null;
            cache = null;
        }

        public CacheSession getOwner() {
            return owner;
        }

        public SyncPacket newSnapshot() {
            return new SyncPacket(socket);
        }

        /**
         * Commit path used when the storage is discarded without an explicit commit. On a
         * replicated database it sends pending pages through writePages with a fresh packet and
         * runs the resulting action. Otherwise it only marks the storage finished.
         */
        public void flush() {
        this.finished = true;
        if (!owner.database.replicated) {
                return;
            }
            Action applyAction = null;
            if (owner.failure != null) {
                throw owner.failure;
            }
            try {
                if (pages.size() > 0) {
                    // Publishing this as owner.buffer makes getPage read the page store directly
                    // while writePages runs.
                    synchronized (owner.commitLock) {
                        owner.buffer = this;
                        try {
                        applyAction = writePages(false, newSnapshot());
                        } finally {
                            owner.buffer = null;
                        }
                    }
                }
                if (applyAction != null) {
                // Runs after commitLock is released, so the storage attach does not hold up other
                // commits.
                applyAction.run();
                applyAction = null;
                }
            } catch (Throwable e) {
                // Keeps the first recorded failure, which blocks every later session of this
                // CacheSession, then rethrows the original error.
                owner.failure = owner.failure != null ? owner.failure : wrapError(e);
                Exceptions.rethrow(e);
            } finally {
                pages = null;
            }
        }

        /**
         * Applies a packet built elsewhere, only on non-replicated databases; a replicated one
         * returns Duplicate. No conflict check is made, and the packet goes straight to
         * applyChanges.
         */
        public CommitResult commit(SyncPacket pkt) {
            if (owner.database.replicated) {
                return CommitResult.Duplicate;
            }
            this.finished = true;
            if (owner.failure != null) {
                throw owner.failure;
            }
            try {
                Action applyAction = null;
                synchronized (owner.commitLock) {
                    owner.buffer = this;
                    try {
                    applyAction = applyChanges(pkt);
                    } finally {
                        owner.buffer = null;
                    }
                }
                if (applyAction != null) {
                applyAction.run();
                applyAction = null;
                }
                return CommitResult.OK;
            } catch (Throwable e) {
                owner.failure = owner.failure != null ? owner.failure : wrapError(e);
                return Exceptions.rethrow(e);
            } finally {
                pages = null;
            }
        }

        /**
         * Main commit path, for replicated databases only; a non-replicated one returns Duplicate.
         * Under commitLock it checks for conflicts, runs the external task, serializes the pending
         * pages and writes them through writePages into pkt.
         */
        public CommitResult commitWith(SyncPacket pkt, CommitAction externalTask) {
            if (!owner.database.replicated) {
                return CommitResult.Duplicate;
            }
            this.finished = true;
            Action applyAction = null;
            if (owner.failure != null) {
                throw owner.failure;
            }
            try {
                synchronized (owner.commitLock) {
                    if (pages.size() > 0) {
                        // Pages in a marked state came from createPage, directly or through
                        // markDeleted, and are skipped. For any other page, the pinned layer
                        // holding its address means a commit made since this storage opened wrote
                        // it.
                        for (Map.Entry<Span, Page> mapping : pages) {
                            if (mapping.getValue().state instanceof PageStates.MarkedPageState) {
                                continue;
                            }
                            if (cacheLayer.containsPage(mapping.getKey())) {
                                // flush() still marks the storage finished and passes the pending
                                // pages through writePages with a fresh packet before Conflict is
                                // returned.
                                flush();
                                return CommitResult.Conflict;
                            }
                        }
                    }
                    owner.buffer = this;
                    try {
                        if (externalTask != null) {
                            try {
                                CommitResult prepare = externalTask.execute();
                                if (prepare != CommitResult.OK) {
                                    flush();
                                    return prepare;
                                }
                                // Runs only after the task returned OK. Each pending page is
                                // serialized into this storage's cache stream.
                                for (Map.Entry<Span, Page> mapping : pages) {
                                    mapping.getValue().serialize(getCache());
                                }
                            } catch (Exception e) {
                                // Any exception from the task or the serialization is printed when
                                // enabled and reported as IndexConstraint, not recorded as a
                                // failure.
                                if (BoxSystem.performance.PrintEnable) {
                                    Message.printMessage(e.getMessage(), new Object[0]);
                                }
                                flush();
                                return CommitResult.IndexConstraint;
                            }
                        }
                    applyAction = writePages(true, pkt);
                    } finally {
                        owner.buffer = null;
                    }
                }
                if (applyAction != null) {
                applyAction.run();
                applyAction = null;
                }
                return CommitResult.OK;
            } catch (Throwable e) {
                owner.failure = owner.failure != null ? owner.failure : wrapError(e);
                return Exceptions.rethrow(e);
            } finally {
                pages = null;
            }
        }

        /**
         * Drives pending pages through the index store until it produces no new ones, then flushes
         * the table store and applies the packet. Each round marks its pages dirty and passes them
         * to update. The next round takes only the pages the update added that are still not
         * dirty. For example, two pending pages whose update allocates one more give a round of
         * two, then a round of one, then the loop ends.
         */
        private Action writePages(boolean packetCopied, SyncPacket targetPacket) {
            // When the caller's packet should carry the original pending pages, they are copied in
            // before pages is cleared.
            if (packetCopied && pages.size() > 0) {
                for (Map.Entry<Span, Page> mapping : pages) {
                    targetPacket.pages.putNew(mapping.getKey(), mapping.getValue());
                }
            }
            // pages handed to the index store once all writes are done
            EntryList<Span> ref = new EntryList<>();
            // Clearing pages leaves only what update adds during the round.
            PageMap<Span, Page> pageMap = new PageMap<>(pages);
            pages.clear();
            while (pageMap.size() > 0) {
                for (Map.Entry<Span, Page> mapping : pageMap) {
                    mapping.getValue().dirty = true;
                    // Addresses collected for release: tombstones when packetCopied is set,
                    // otherwise pages in a marked state.
                    if (packetCopied) {
                        if (mapping.getValue() instanceof Page.TombstonePage) {
                            ref.add(mapping.getKey());
                        }
                    } else {
                        if (mapping.getValue().state instanceof PageStates.MarkedPageState) {
                            ref.add(mapping.getKey());
                        }
                    }
                }
                owner.database.getIndexStore().update(this, packetCopied, pageMap);
                // Only the first round uses the caller's flag; every later round passes true.
                packetCopied = true;
                // A newMark page added during this round takes newMarkEnd from a processed page at
                // the same address.
                if (pages.size() > 0) {
                    for (Map.Entry<Span, Page> mapping : pageMap) {
                        if (mapping.getValue().state == PageStates.newMarkEnd) {
                            Page pending = pages.get(mapping.getKey());
                            if (pending != null && pending.state == PageStates.newMark) {
                                pending.state = PageStates.newMarkEnd;
                            }
                        }
                    }
                }
                pageMap.clear();
                if (pages.size() > 0) {
                    for (Map.Entry<Span, Page> mapping : pages) {
                        if (!mapping.getValue().dirty) {
                            pageMap.putNew(mapping.getKey(), mapping.getValue());
                        }
                    }
                }
            }
            // Collected addresses are released to the index store only after all rounds finish.
            owner.database.getIndexStore().release(ref);
            ref = null;
            owner.database.getTableStore().flush(this);
            // Pages produced by the rounds are still held in pages and join the packet before it
            // is applied.
            if (pages.size() > 0) {
                for (Map.Entry<Span, Page> mapping : pages) {
                    targetPacket.pages.putNew(mapping.getKey(), mapping.getValue());
                }
            }
            if (!owner.database.replicated) {
                if (targetPacket.pages.size() > 0) {
                    Exceptions.fail("!EMST");
                }
            }
            return applyChanges(targetPacket);
        }

        /**
         * Installs a packet. It serializes the pages (replicated) or refills them from the page
         * store (non-replicated). Then, under the page store lock, it puts each page in the store,
         * records it in the head layer and pushes a new head. The returned action, or null for a
         * packet without pages, attaches the packet to storage.
         */
        private Action applyChanges(SyncPacket snapshot) {
            boolean packetEmpty = !owner.database.replicated;
            pages.clear();
            if (owner.database.replicated) {
                if (snapshot.pages.size() > 0) {
                    for (Map.Entry<Span, Page> mapping : snapshot.pages) {
                        mapping.getValue().serialize(getCache());
                    }
                }
            }
            // Each packet page gets the stored bytes copied over its own, up to the shorter
            // length, and is then written through its writer. For example, a 4096-byte stored page
            // and an 8192-byte packet page copy 4096 bytes.
            if (packetEmpty) {
                for (Map.Entry<Span, Page> mapping : snapshot.pages) {
                    Page existing = owner.pageStore.getPage(mapping.getKey());
                    int sz = Math.min(existing.getBytes().length, mapping.getValue().getBytes().length);
                    ArrayCopy.copy(existing.getBytes(), 0, mapping.getValue().getBytes(), 0, sz);
                    mapping.getValue().serialize(null).write(mapping.getValue());
                }
            }
            synchronized (owner.pageStore.lock()) {
                if (snapshot.pages.size() > 0) {
                    CacheLayer target = owner.cacheHead.getValue();
                    for (Map.Entry<Span, Page> mapping : snapshot.pages) {
                        // The head layer records the page returned by the store, not the packet
                        // page.
                        Page handed = owner.pageStore.putPage(mapping.getKey(), mapping.getValue());
                        target.putPage(mapping.getKey(), handed);
                    }
                    // The new head starts empty, so sessions opened from now on go straight to the
                    // page store. Older sessions still see the recorded pages through their
                    // layers.
                    owner.pushCacheLayer();
                    owner.pageStore.register(snapshot);
                }
                // A schema change rebuilds the row store index and empties the page cache.
                if (snapshot.schemaChanged) {
                    owner.database.getRowStore().rebuildIndex(this);
                    owner.pageStore.clear();
                }
            }
            if (snapshot.pages.size() > 0) {
                return owner.pageRegistry.acquireTurn(new Action() {
                    @Override
                    public void run() {
                        try {
                            synchronized (owner.disposeLock) {
                                if (owner.failure != null) {
                                    throw owner.failure;
                                }
                                owner.pageStore.getStorage().attach(snapshot);
                            }
                            owner.pageStore.unregister(snapshot);
                        } catch (Exception e) {
                            owner.failure = owner.failure != null ? owner.failure : wrapError(e);
                            Exceptions.rethrow(e);
                        }
                    }
                });
            }
            return null;
        }

        private Object handlerLock = new Object();

        /**
         * Reports the error through the unhandled-exception hook unless it is the failure already
         * recorded. It then returns it as a RuntimeException, wrapping checked exceptions.
         */
        private RuntimeException wrapError(Throwable e) {
            synchronized (handlerLock) {
                if (e != owner.failure) {
                    BoxSystem.performance.CallUnhandledException(this, e);
                }
                if (e instanceof RuntimeException) {
                    return (RuntimeException) e;
                }
                return new RuntimeException(e);
            }
        }

        /**
         * The size is rounded by PageFile.roundUp and the index store is tried first. An empty
         * span falls back to the table store, and the page gets state newMark or newMarkCall to
         * match.
         */
        public Page createPage(int sz, PageSource writer) {
            sz = PageFile.roundUp(sz);
        PageStates mark = PageStates.newMark;
            Span slot = owner.database.getIndexStore().allocate(sz);
            if (slot.isEmpty()) {
            mark = PageStates.newMarkCall;
                slot = owner.database.getTableStore().allocate(sz);
            }
            Page alloc = new Page(slot, writer);
            alloc.state = mark;
            pages.putNew(slot, alloc);
            return alloc;
        }

        /**
         * Replaces any pending page at the address with a tombstone that keeps its state, so a
         * page created here stays marked. An untouched address gets callDelete, and deleting an
         * address that already holds a tombstone fails.
         */
        public void markDeleted(Span s) {
        PageStates mark = PageStates.callDelete;
            Page handed = pages.get(s);
            if (handed != null) {
                if (handed instanceof Page.TombstonePage) {
                    Exceptions.fail();
                }
                mark = handed.state;
            }
            Page.TombstonePage removedPage = new Page.TombstonePage(s);
            removedPage.state = mark;
            pages.put(s, removedPage);
        }

        /**
         * A pending page keeps its state and only swaps its content. Otherwise a new page is
         * registered in callUpdate.
         */
        public void updatePage(Span address, PageSource writer) {
            Page handed = pages.get(address);
            if (handed != null) {
                handed.setContent(writer);
            } else {
                handed = new Page(address, writer);
                handed.state = PageStates.callUpdate;
                pages.putNew(address, handed);
            }
        }

        /**
         * Lookup order: this storage's pending pages, then the page store during this storage's
         * own commit, then the pinned layer.
         */
        public Page getPage(Span address) {
            Page page = pages.get(address);
            if (page != null) {
                return page;
            }
            if (owner.buffer == this) {
                // while this storage commits, read straight from the page store
                return owner.pageStore.getPage(address);
            }
            return cacheLayer.getPage(address);
        }
    }

    @Override
    public void dispose() {
        synchronized (disposeLock) {
            if (this.failure == null) {
                this.failure = new DataBaseShutdownException("CD");
            }
            pageStore = ResourceCloser.close(pageStore);
            cacheHead.release();
            pageRegistry = null;
            cacheHead = null;
            database = null;
            commitLock = null;
            disposeLock = null;
        }
    }

    /**
     * The new head points at the old holder, and the session's own reference to the old head is
     * then released.
     */
    private void pushCacheLayer() {
        RefHolder<CacheLayer> old = this.cacheHead;
        this.cacheHead = new RefHolder<>(new CacheLayer(this.cacheHead, this), pageStore.lock());
        old.release();
    }

    public PageCache getPageStore() {
        return pageStore;
    }

    public CacheSession(BaseStorage storage, DatabaseInstance ownerDb) {
        int size = ownerDb.getConfig().CachePageCount;
        failure = null;
        database = ownerDb;
        pageStore = new PageCache(storage, size, ownerDb.replicated);
        cacheHead = new RefHolder<>(new CacheLayer(null, this), pageStore.lock());
    }

    /**
     * Pinning under the page store lock keeps a concurrent commit from swapping the head mid-open.
     */
    public Storage openSession(Socket socket) {
        if (failure != null) {
            throw failure;
        }

        synchronized (pageStore.lock()) {
            return Storage.open(cacheHead, this, socket);
        }
    }
}

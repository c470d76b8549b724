package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

import java.util.Map;

/**
 * The pool of freed pages. Free spans persist in a B-tree of spans whose root the file header keeps
 * as poolSpan, and a copy in memory hands them out again for pages of the same size. A span
 * handed out stays in the tree until the commit that uses it takes it out; spans given back by
 * release go into the tree at the next update.
 */
public final class PagePool {

    private Span root = Span.empty();
    /**
     * free is the in-memory copy of the tree. released holds the spans not yet inserted into the
     * tree.
     */
    private final EntryList<Span> free = new EntryList<Span>();
    private final EntryList<Span> released = new EntryList<Span>();

    public synchronized void reset() {
        // Clears only the in-memory state; the tree pages in storage are left as they are.
        root = Span.empty();
        free.clear();
        released.clear();
    }

    /**
     * Allocates the empty root page of a new pool and returns its span.
     */
    public synchronized Span createRoot(CacheSession.Storage storage) {
        root = TableAccessor.forDefault(storage).newUpdater().allocate().getPage();
        return root;
    }

    /**
     * Opens the pool stored at span and reads its free spans into memory.
     */
    public synchronized void initialize(CacheSession.Storage storage, Span span) {
        reset();
        root = span;
        BTree<Span> tree = TableAccessor.createHandle(TableAccessor.forDefault(storage).newReader(), root,
                Span.COMPARATOR);
        for (Span sp : CursorIterable.wrap(tree.openCursor(true))) {
            free.add(sp);
        }
        Message.EmptyPageCount.print(free.size());
    }

    /**
     * A free span of exactly size bytes, or Span.empty() when there is none.
     */
    public synchronized Span allocate(int size) {
        // Scans from the end, so the most recently added matching span is reused first. Only exact
        // sizes match: a request for 4096 never takes an 8192 span.
        for (int i = free.size() - 1; i >= 0; i--) {
            Span sp = free.get(i);
            if (sp.length == size) {
                free.removeAt(i);
                return sp;
            }
        }
        return Span.empty();
    }

    /**
     * Runs in every round of a commit: released spans go into the tree, and on a commit the spans
     * its pages took from the pool (newMark) leave the tree and become newMarkEnd. Tree pages are
     * written through storage.
     */
    public synchronized void update(CacheSession.Storage storage, boolean packetCopied, PageMap<Span, Page> pages) {
        BTree<Span> tree = TableAccessor.createHandle(TableAccessor.forDefault(storage).newUpdater(), root,
                Span.COMPARATOR);
        for (Span sp : released) {
            // A span given back without a commit was never taken out of the tree.
            CommitResult r = tree.insert(sp);
            if (r != CommitResult.OK && r != CommitResult.Duplicate) {
                Exceptions.fail();
            }
        }
        released.clear();
        // Setting the state to newMarkEnd keeps a page from being removed from the tree again in
        // later rounds.
        if (packetCopied) {
            for (Map.Entry<Span, Page> mapping : pages) {
                if (mapping.getValue().state == PageStates.newMark) {
                    tree.remove(mapping.getKey());
                    mapping.getValue().state = PageStates.newMarkEnd;
                }
            }
        }
    }

    /**
     * Gives spans back: pages a commit deleted, or pages a box allocated and closed without
     * commit.
     */
    public synchronized void release(EntryList<Span> spans) {
        for (Span sp : spans) {
            released.add(sp);
            // The span also goes into free at once, so it can be handed out before the next update
            // writes it to the tree.
            free.add(sp);
        }
    }
}

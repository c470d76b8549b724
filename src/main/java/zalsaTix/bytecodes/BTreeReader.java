/*
 * Each page holds numbered slots, each with a key and a link to a child page whose keys sort
 * before that key; 0 means no link, and keys past a page's last slot have no child to descend
 * into. Every operation starts at the page with the root span's start id and fetches further pages
 * from the RecordCursor by id. searchPage finds a key or its insertion point, and seek and
 * openRangeCursor build on it. RangeCursor walks slots with an explicit stack and stops at a
 * SearchResult computed once by searchPage.
 */
package zalsaTix.bytecodes;

// Read side of the B-tree: page walks, cursors and key lookup.
public final class BTreeReader<T> {

    // Root page span
    Span context;
    RecordCursor<T> storage;

    public BTreeReader(RecordCursor<T> storage, Span context) {
        this.storage = storage;
        this.context = context;
    }

    public RecordCursor<T> getStorage() {
        return storage;
    }

    /**
     * Breadth-first walk: each pass copies the queue as one level, clears it, and queues the
     * nonzero child links of slots 1..size of every page in that level. The result holds the root
     * first and then the pages level by level. An empty root gives a one-page list, and any empty
     * page found below the root ends the walk through Exceptions.fail.
     */
    public EntryList<RecordPage<T>> collectPages() {
        // Storage
        RecordCursor<T> store = storage;
        EntryList<RecordPage<T>> result = new EntryList<RecordPage<T>>(1024);
        EntryList<RecordPage<T>> queue = new EntryList<RecordPage<T>>();

        // Root
        RecordPage<T> root = store.getPage(context.start);
        result.add(root);
        if (root.entries.size() == 0) {
            return result;
        }
        queue.add(root);

        // BFS
        while (queue.size() > 0) {
            EntryList<RecordPage<T>> levels = new EntryList<RecordPage<T>>(queue);
            queue.clear();
            for (RecordPage<T> cur : levels) {
                short count = cur.entries.size();
                for (int i = 1; i <= count; i++) {
                    long childId = cur.entries.getChild(i);
                    if (childId != 0L) {
                        RecordPage<T> child = store.getPage(childId);
                        queue.add(child);
                        result.add(child);
                        if (child.entries.size() == 0) {
                            Exceptions.fail();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * No begin bound and the EMPTY end result, so the walk covers every key.
     */
    public IteratorProvider<T> openCursor(boolean ascending) {
        return openRangeCursor(null, null, ascending);
    }

    // One end of a key range.
    public static final class KeyBound<T> {
        public AbstractComparator<T> comparator;
        public T key;
    }

    /**
     * Stack-based in-order walk between a begin bound and an end search result, in either
     * direction.
     */
    public static final class RangeCursor<T>
            extends AbstractCursor<RangeCursor.CursorState<T>, RangeCursor.CursorPosition<T>, T> {

        /**
         * Shared by every stack position. begin is the bound the walk starts from (low when
         * ascending, high when descending), and end is where it stops. bounded turns true once
         * later pages no longer need clipping against begin.
         */
        public static final class CursorState<T> {
            public RecordCursor<T> storage;
            public boolean forward;
            public boolean bounded;
            public SearchResult<T> end;
            public KeyBound<T> begin;
        }

        /**
         * One page on the walker stack with the inclusive window of slots still to visit; forward
         * scans take slots from low, backward scans from high.
         */
        public static final class CursorPosition<T> {
            public RecordPage<T> page;
            public short low;
            public short high;
            // Set once the child link at the current slot has been descended into.
            public boolean exhausted;
        }

        /**
         * Clipping can leave low past high when no key on the root falls in range, and then an
         * empty cursor is returned. Example: ascending from 25 on a root holding 10, 20, 30 with
         * no links gives low 3 and high 3.
         */
        public static <T> IteratorProvider<T> create(
                RecordCursor<T> storage,
                RecordPage<T> root,
                SearchResult<T> end,
                KeyBound<T> begin,
                boolean forward) {
            CursorState<T> state = new CursorState<T>();
            state.storage = storage;
            state.forward = forward;
            state.bounded = false;
            state.end = end;
            state.begin = begin;

            RangeCursor<T> cursor = new RangeCursor<T>();
            cursor.state = state;

            CursorPosition<T> pos = new CursorPosition<T>();
            pos.page = root;
            pos.low = 1;
            pos.high = root.entries.size();
            pos.exhausted = false;
            cursor.narrowRange(pos);
            if (pos.low > pos.high) {
                return Cursor.<T>empty();
            }

            cursor.walker.push(pos);
            return new Cursor<T>(cursor);
        }

        @Override
        public boolean moveNext() {
            if (walker.isEmpty()) {
                return false;
            }
            if (state.forward) {
                return scanForward();
            } else {
                return scanBackward();
            }
        }

        /**
         * Clips the slot window of a freshly entered page to the begin bound until a key has been
         * emitted or the bound no longer applies; bounded makes later calls no-ops.
         */
        private void narrowRange(CursorPosition<T> pos) {
            if (state.bounded) {
                return;
            }
            RecordPage<T> page = pos.page;
            if (state.forward) {
                if (state.begin != null) {
                    // A found key starts the window at itself so it is included; otherwise the
                    // window starts at the insertion slot, whose child may still hold keys at or
                    // above the bound. bounded is not set here, so every page entered before the
                    // first emission is clipped the same way.
                    int idx = page.entries.search(state.begin.key, state.begin.comparator);
                    if (idx > 0) {
                        pos.low = (short) idx;
                    } else {
                        pos.low = (short) ~idx;
                    }
                } else {
                    state.bounded = true;
                }
            } else {
                if (state.begin != null) {
                    // A found bound caps the window at its slot and ends clipping, since every
                    // child at or left of that slot holds smaller keys. An insertion slot past
                    // high means every key on the page sorts below the bound. Otherwise high stops
                    // at the first greater key, whose child is then searched but whose key is not
                    // emitted.
                    int idx = page.entries.search(state.begin.key, state.begin.comparator);
                    if (idx > 0) {
                        pos.high = (short) idx;
                        state.bounded = true;
                    } else {
                        short pos0 = (short) ~idx;
                        if (pos0 > pos.high) {
                            state.bounded = true;
                        } else {
                            pos.high = pos0;
                        }
                    }
                } else {
                    state.bounded = true;
                }
            }
        }

        /**
         * Descends through the child link at slot low before emitting that slot's key, so each
         * child is walked before its key. A child whose clipped window is empty is skipped by
         * popping the parent again, which is already marked exhausted. After emitting, low
         * advances and the position is pushed back only while slots remain.
         */
        private boolean scanForward() {
            CursorPosition<T> c = walker.pop();

            // Descend until the walker reaches the next addressable key or a leaf boundary.
            while (!c.exhausted) {
                long childId = c.page.entries.getChild(c.low);
                if (childId == 0L) {
                    break;
                }
                c.exhausted = true;
                walker.push(c);
                RecordPage<T> childPage = state.storage.getPage(childId);
                c = new CursorPosition<T>();
                c.page = childPage;
                c.low = 1;
                c.high = childPage.entries.size();
                c.exhausted = false;
                narrowRange(c);
                if (c.low > c.high) {
                    c = walker.pop();
                }
            }

            // Stop once the scan passes the position found for the end bound.
            if (c.page.matches(state.end.page)) {
                // A negative end index gives the insertion slot of the high bound, whose key
                // already lies above it. Example: for bound 20 on a leaf holding 10 and 30,
                // end.index is ~2, so 10 is emitted and the scan ends when low reaches 2.
                int endIdx = state.end.index;
                if (endIdx > 0) {
                    if (endIdx < c.low) {
                        return false;
                    }
                    if (endIdx == c.low) {
                        // The bound key is the last one: emit it and drop every position left.
                        current = c.page.entries.getValue(c.low);
                        walker.clear();
                        return true;
                    }
                } else if (~endIdx <= c.low) {
                    return false;
                }
            }

            // After the first emission every later key is larger, so begin no longer clips any
            // page.
            state.bounded = true;
            current = c.page.entries.getValue(c.low);

            c.low++;
            c.exhausted = false;
            if (c.low <= c.high) {
                walker.push(c);
            }
            return true;
        }

        /**
         * Runs from high downward. Each round checks the end bound, emits the key at high once
         * bounded, then pushes the rest of the page and then that key's child, so the child's keys
         * come out before key high-1. Rounds that emit nothing, for keys above the begin bound,
         * loop until a key is emitted or the stack empties.
         */
        private boolean scanBackward() {
            CursorPosition<T> c = walker.pop();

            for (;;) {
                boolean exactEnd = false;
                if (c.page.matches(state.end.page)) {
                    int endIdx = state.end.index;
                    if (endIdx > 0) {
                        if (endIdx > c.high) {
                            return false;
                        }
                        if (endIdx == c.high) {
                            // The bound key is the last one; its left child holds smaller keys.
                            exactEnd = true;
                        }
                    } else {
                        if (~endIdx > c.high) {
                            return false;
                        }
                        if (~endIdx == c.high) {
                            // Bound reached on this page: drop the position without descending.
                            exactEnd = true;
                        }
                    }
                }

                // exhausted marks a position whose higher slot has already been handled, so its
                // remaining slots all sort below the begin bound.
                if (c.exhausted) {
                    state.bounded = true;
                }

                boolean emitted = false;
                if (state.bounded) {
                    current = c.page.entries.getValue(c.high);
                    emitted = true;
                }

                // On exactEnd the stack is cleared instead of descending. Otherwise slot high is
                // consumed, and its child, clipped like the root, is pushed last so it is walked
                // next.
                if (exactEnd) {
                    walker.clear();
                } else {
                    long childId = c.page.entries.getChild(c.high);
                    c.high--;
                    c.exhausted = true;
                    if (c.high >= c.low) {
                        walker.push(c);
                    }
                    if (childId != 0L) {
                        RecordPage<T> childPage = state.storage.getPage(childId);
                        c = new CursorPosition<T>();
                        c.page = childPage;
                        c.low = 1;
                        c.high = childPage.entries.size();
                        c.exhausted = false;
                        narrowRange(c);
                        if (c.high >= c.low) {
                            walker.push(c);
                        }
                    }
                }

                if (emitted) {
                    return true;
                }
                if (walker.isEmpty()) {
                    return false;
                }
                c = walker.pop();
            }
        }
    }

    /**
     * Both bounds are inclusive and either may be null. The bound the walk runs toward is resolved
     * once through searchPage, while the starting bound is applied page by page as a KeyBound; low
     * and high swap these roles when descending. An empty root, or a low bound above the high one
     * by the low bound's comparator, gives an empty cursor.
     */
    public IteratorProvider<T> openRangeCursor(
            KeyBound<T> low,
            KeyBound<T> high,
            boolean ascending) {
        RecordPage<T> page = storage.getPage(context.start);

        if (page.entries.size() == 0) {
            return Cursor.<T>empty();
        }

        if (low != null && high != null
                && low.comparator.compare(low.key, high.key) > 0) {
            return Cursor.<T>empty();
        }

        if (ascending) {
            SearchResult<T> end = (SearchResult<T>) SearchResult.EMPTY;
            if (high != null) {
                end = searchPage(storage, page, high.comparator, high.key);
            }
            return RangeCursor.create(storage, page, end, low, ascending);
        }

        SearchResult<T> end = (SearchResult<T>) SearchResult.EMPTY;
        if (low != null) {
            end = searchPage(storage, page, low.comparator, low.key);
        }
        return RangeCursor.create(storage, page, end, high, ascending);
    }

    public static final class SearchResult<T> {
        public static final SearchResult<?> EMPTY = new SearchResult<Object>(null, 0);

        public RecordPage<T> page;
        // Negative index is the bitwise complement of the insertion position.
        public int index;

        public SearchResult(RecordPage<T> page, int index) {
            this.page = page;
            this.index = index;
        }

        public T getValue() {
            return page.entries.getValue(index);
        }

        public boolean isFound() {
            return page != null && index > 0;
        }

        /**
         * Example: index ~3 (that is -4) gives 3, the same slot number a found key at slot 3
         * reports.
         */
        public int getPosition() {
            return index > 0 ? index : ~index;
        }
    }

    public SearchResult<T> seek(AbstractComparator<T> comparator, T key) {
        RecordPage<T> page = storage.getPage(context.start);
        if (page.entries.size() == 0) {
            return (SearchResult<T>) SearchResult.EMPTY;
        }

        return searchPage(storage, page, comparator, key);
    }

    /**
     * Returns a found key at once. Otherwise it follows the child link at the insertion slot until
     * the link is 0, then returns that page with the negative index. An insertion slot past the
     * last key has no child, so the result falls back to the direct parent and its own negative
     * index. Example: parent 10, 20, 30 with child 21, 28 under slot 3; searching 29 gives ~3 in
     * the child, past its size, so the parent with ~3 is returned.
     */
    private static <T> SearchResult<T> searchPage(
            RecordCursor<T> store,
            RecordPage<T> page,
            AbstractComparator<T> comparator,
            T key) {
        // One object reused for the latest parent; only its final state can be returned.
        SearchResult<T> parent = new SearchResult<T>(null, 0);
        boolean hasParent = false;
        for (;;) {
            int idx = page.entries.search(key, comparator);
            if (idx >= 0) {
                return new SearchResult<T>(page, idx);
            }

            int pos = ~idx;
            if (pos > page.entries.size()) {
                if (hasParent) {
                    return parent;
                }
                return new SearchResult<T>(page, idx);
            }
            long childId = page.entries.getChild((short) pos);
            if (childId == 0L) {
                return new SearchResult<T>(page, idx);
            }
            parent.page = page;
            parent.index = idx;
            hasParent = true;
            page = store.getPage(childId);
        }
    }
}

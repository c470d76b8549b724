/*
 * Edits the page tree that BTreeReader walks, starting from the page at the root span's start.
 * Insertion searches down to the slot where the key belongs, recording each page and slot on a
 * PathStack, then unwinds that path. A page with room takes the key; a full one is split by
 * splitPage, and the promoted key moves up with a link to the new page of smaller keys. Removal
 * finds the key, refills its slot from the largest key under its child or merges that child in,
 * then frees a page left empty and clears its parent's link.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

// Write side of the B-tree: insert and remove.
public final class BTreeWriter<T> {
    // Body Page len Max
    private final short MAX_PAGE_SIZE = RecordPage.SlotIndex.size;

    // Physical location metadata
    private final Span context;
    private final RecordCursor<T> storage;

    /**
     * Splits of the root add keys to this same page, so the root id stays fixed.
     */
    private final long rootId;

    public BTreeWriter(RecordCursor<T> storage, Span context, AbstractComparator<T> comparator) {
        this.context = context;
        this.rootId = context.start;
        this.storage = storage;
        this.comparator = comparator;
        this.deferred = false;
    }

    AbstractComparator<T> comparator;
    /**
     * When true, a root split always puts the promoted entry at the root's slot 1 instead of
     * calling insertUpward; the constructor sets it false.
     */
    private boolean deferred;

    /**
     * Callers must edit the returned page, which for a read-only input is the one storage.loadPage
     * gives for the same id.
     */
    private RecordPage<T> ensureWritable(RecordPage<T> page) {
        if (page.readOnly) {
            // A writable page must be materialized from storage before mutation.
            return storage.loadPage(page.getId());
        }
        return page;
    }

    static class SplitResult<T> {
        public RecordPage<T> left;
        public RecordPage<T> right;
    }

    /**
     * Inserts source slots startIndex..endIndex, each with its child link, into the target at
     * slots insertAt+1 onward. Removal then runs from endIndex down so lower indexes stay valid
     * while slots are dropped. Example: moving slots 1..3 with insertAt 0 puts them at target
     * slots 1, 2 and 3, ahead of its old first entry. With removeFromSource false the source is
     * left intact, and callers that drain a child this way free it afterwards.
     */
    private SplitResult<T> moveEntries(
            RecordPage<T> source,
            short startIndex,
            short endIndex,
            RecordPage<T> target,
            short insertAt,
            boolean removeFromSource) {
        // Computes dst
        RecordPage<T> dest = ensureWritable(target);
        // src front index
        short write = insertAt;
        for (int i = startIndex; i <= endIndex; i++) {
            T value = source.entries.getValue(i);
            long child = source.entries.getChild(i);
            write++;
            dest.entries.insert(write, value, child);
        }
        // remove src elements
        if (removeFromSource) {
            source = ensureWritable(source);
            for (int i = endIndex; i >= startIndex; i--) {
                source.entries.removeAt(i);
            }
        }
        SplitResult<T> result = new SplitResult<T>();
        result.left = source;
        result.right = dest;
        return result;
    }

    static class InsertResult<T> {
        public RecordPage<T> page;
        public CommitResult result;
    }

    /**
     * Appends after the last slot, so callers must pass a key that sorts after every key on the
     * page.
     */
    private InsertResult<T> insertInto(RecordPage<T> page, T key, long child) {
        RecordPage<T> writable = ensureWritable(page);
        InsertResult<T> result = new InsertResult<>();
        var bsize = writable.entries.size();
        boolean ok = writable.entries.insert((short) (bsize + 1), key, child);
        result.result = CommitResult.ToEBool(ok);
        result.page = writable;
        return result;
    }

    /**
     * pageEmptied reports that the page the call started from was freed, so the link to it must be
     * cleared.
     */
    static class RemoveResult<T> {
        public T value;
        public boolean pageEmptied;
    }

    // Takes the last key out of the rightmost path below the given page.
    private RemoveResult<T> removeRightmost(long rootId) {
        if (rootId == 0) {
            Exceptions.fail();
        }
        // Going down, each page loses its last slot and records that slot's key and child, then
        // the walk follows that child until a slot has no link.
        PathStack steps = PathStack.fullSteps();
        long pageId = rootId;
        boolean removed = false;
        do {
            RecordPage<T> page = storage.getPage(pageId);
            short last = page.entries.size();
            var key = page.entries.getValue(last);
            pageId = page.entries.getChild(last);
            page = ensureWritable(page);
            page.entries.removeAt(last);

            steps.push(page, last, key, pageId);
        } while (pageId != 0);
        // Going up, each page gets back, at the slot it lost, the key removed one level below,
        // keeping its link unless that page was freed. The key returned is the starting page's own
        // last key, the largest in its subtree. Example: page 10, 40 whose slot 2 links to leaf
        // 20, 30 returns 40, slot 2 takes 30, and the leaf keeps 20.
        T key = null;
        do {
            PathStack.FullStep step = (PathStack.FullStep) steps.pop();
            RecordPage<T> page = (RecordPage<T>) step.page;
            Short pos = (Short) step.index;
            long childId = (Long) step.child;
            if (childId == 0) {
                if (page.entries.size() == 0) {
                    storage.free(page.getId());
                    removed = true;
                }
            } else {
                if (removed) {
                    removed = false;
                    childId = 0;
                }
                page.entries.insert(pos, key, childId);
            }
            key = (T) step.value;

        } while (!steps.isEmpty());

        RemoveResult<T> result = new RemoveResult<>();
        result.value = key;
        result.pageEmptied = removed;
        return result;
    }

    /**
     * Follows slot 1 links down to a page whose slot 1 has none, removes that slot and returns its
     * key, the smallest in the subtree. Only one level is repaired: an emptied page is freed and
     * its parent's slot 1 link set to 0. pageEmptied is true only when the starting page was that
     * page.
     */
    private RemoveResult<T> removeLeftmost(long childId) {
        if (childId == 0L) {
            Exceptions.fail();
        }
        PathStack steps = PathStack.steps();
        Object carry = null;
        boolean removed = false;
        int slot = 1;

        // Walk down the left spine while recording the path needed to fix child links on
        // unwind.
        for (;;) {
            RecordPage<T> page = storage.getPage(childId);

            // Keep following the first child until the current branch page has no child
            // link.
            childId = page.entries.getChild(slot);

            // Leftmost key: take it out of this page.
            if (childId == 0L) {
                carry = page.entries.getValue(slot);
                page = ensureWritable(page);
                page.entries.removeAt(slot);
            }

            steps.push(page, childId);

            if (childId == 0L) {
                break;
            }
        }

        // Repair ancestor child pointers on the way back up.
        for (;;) {
            PathStack.Step step = (PathStack.Step) steps.pop();
            RecordPage<T> current = (RecordPage<T>) step.page;
            long parentChildId = (Long) step.key;

            // Free pages left empty by the removal.
            if (parentChildId == 0L) {
                if (current.entries.size() == 0) {
                    storage.free(current.getId());
                    removed = true;
                }
                if (!steps.isEmpty()) {
                    continue;
                }
            } else {
                if (removed) {
                    current = ensureWritable(current);
                    current.entries.setChild(slot, 0L);
                    removed = false;
                }
            }

            break;
        }

        RemoveResult<T> result = new RemoveResult<>();
        result.value = (T) carry;
        result.pageEmptied = removed;
        return result;
    }

    /**
     * Integer division runs first, so a page size of 10 gives (10 / 3) * 2 = 6.
     */
    private short getSplitThreshold() {
        return (short) ((MAX_PAGE_SIZE / 3) * 2);
    }

    /**
     * Called on a page above a split before the promoted key goes in. When the children at pos and
     * pos+1 both exist and their entries plus the separator at pos stay under MAX_PAGE_SIZE, the
     * separator and all left-child entries move into the right child and the left page is freed.
     * The separator gets link 0 because the keys once under it now precede it. Example: left 1, 2
     * and right 8 under separator 5 give a right child of 1, 2, 5, 8.
     */
    private RecordPage<T> mergeChildren(RecordPage<T> page, short pos) {
        var lPos = pos;
        var rPos = (short) (lPos + 1);

        var isize = page.entries.size();
        // rPos must still be a slot of this page.
        if (lPos < isize) {
            var leftId = page.entries.getChild(lPos);
            var rightId = page.entries.getChild(rPos);
            if (leftId == 0L || rightId == 0L) {
                // Merge only when both children exist
                return page;
            }
            RecordPage<T> leftChild = storage.getPage(leftId);

            RecordPage<T> rightChild = storage.getPage(rightId);

            if (leftChild.entries.size() + rightChild.entries.size() + 1 < MAX_PAGE_SIZE) {
                // Move the separator key and the left child into the right child
                page = ensureWritable(page);
                rightChild = ensureWritable(rightChild);
                var key = page.entries.getValue(lPos);
                page.entries.removeAt(lPos);
                rightChild.entries.insert(1, key, 0);

                var split = moveEntries(leftChild, (short) 1, leftChild.entries.size(), rightChild,
                        (short) 0, false);
                // Free an empty child page
                var drained = split.left;
                var filled = split.right;
                storage.free(drained.getId());
            }
        }
        return page;
    }

    static class PromotedEntry<T> {
        public RecordPage<T> page;
        public T key;
        public long pointer;
    }

    /**
     * Moves the first splitIndex-1 entries of a full page into a newly allocated page. The
     * promoted key is the key at splitIndex when that slot has no link; otherwise it is the
     * smallest key under that link, which sorts between slots splitIndex-1 and splitIndex. The
     * original page keeps the larger keys and gets the pending entry appended. The result gives
     * that page, the promoted key, and the new page's id as the link the key should carry.
     */
    private PromotedEntry<T> splitPage(RecordPage<T> page, T key, long child) {
        // split mid pos Keys: less 1 left more 1
        T promoted;
        long promotedChild;
        SplitResult<T> split;
        var splitIndex = getSplitThreshold();
        long insertSubTree = page.entries.getChild(splitIndex);
        if (insertSubTree == 0L) {
            promoted = page.entries.getValue(splitIndex);
            var left = ensureWritable(page);
            left.entries.removeAt(splitIndex);
            var right = storage.allocate();
            promotedChild = right.getId();
            split = moveEntries(left, (short) 1, (short) (splitIndex - 1), right, (short) 0, true);

        } else {
            // split by left MIN
            var removeChild = removeLeftmost(insertSubTree);
            promoted = removeChild.value;
            var left = ensureWritable(page);
            // If taking the smallest key freed the child page itself, its link at splitIndex is
            // cleared before entries move.
            if (removeChild.pageEmptied) {
                left.entries.setChild(splitIndex, 0L);
            }
            var right = storage.allocate();
            promotedChild = right.getId();
            split = moveEntries(left, (short) 1, (short) (splitIndex - 1), right, (short) 0, true);
        }

        var inserted = insertInto(split.left, key, child);
        var left = inserted.page;
        PromotedEntry<T> result = new PromotedEntry<>();
        result.page = left;
        result.key = promoted;
        result.pointer = promotedChild;
        return result;
    }

    /**
     * Used when the root split and was the only page on the path; res starts as the root. Each
     * round checks the page the pending key links to. If its slot 1 has no child, the entry goes
     * in at res slot 1 and the work ends. Otherwise that child is unlinked and hung under res's
     * slot 1, after the smallest key of res's old first child, when there is one, moves in front
     * of it. res then moves to that child, which appends the pending entry if it has room or is
     * split to give the next round's entry.
     */
    private void insertUpward(RecordPage<T> freePage, T key, long path) {
        var res = freePage;
        res = ensureWritable(res);

        for (;;) {
            RecordPage<T> page = storage.getPage(path);
            long leftChild = page.entries.getChild(1);
            if (leftChild == 0L) {
                // Attach the promoted pointer and stop the split propagation here.
                res.entries.insert(1, key, path);
                break;
            }

            // Clear the duplicated left child pointer before reattaching the page.
            page = ensureWritable(page);
            page.entries.setChild(1, 0L);

            // Repair the current root to child1 link before descending.
            long firstChild = res.entries.getChild(1);
            if (firstChild != 0L) {

                var childRoot = removeLeftmost(firstChild);
                var li = childRoot.value;
                var isempty = childRoot.pageEmptied;
                if (isempty) {
                    res.entries.setChild(1, 0L);
                }
                res.entries.insert(1, li, leftChild);
            } else {
                res.entries.setChild(1, leftChild);
            }

            var child = storage.getPage(leftChild);
            res = ensureWritable(child);

            if (res.entries.size() < MAX_PAGE_SIZE) {
                var sres = insertInto(res, key, path);
                res = sres.page;
                break;
            }

            // split mid pos Keys: less 1 left more 1
            var split = splitPage(res, key, path);
            key = split.key;
            path = split.pointer;
        }
    }

    /**
     * Returns CommitResult.Duplicate when the comparator finds an equal key, leaving the tree
     * unchanged.
     */
    public CommitResult insert(T value) {
        return insertAt(rootId, value, 0);
    }

    public Result<T> remove(T key) {
        return removeFrom(rootId, key);
    }

    // Removes the key and returns the removed value.
    private Result<T> removeFrom(long rootId, T key) {
        var nextPageId = rootId;
        PathStack steps = PathStack.steps();

        for (;;) {
            var pageId = nextPageId;
            var page = storage.getPage(pageId);

            // An empty root means there is nothing to remove, while an empty page reached below it
            // ends in Exceptions.fail.
            if (page.entries.size() == 0) {
                if (pageId == this.rootId) {
                    return Result.empty();
                }
                Exceptions.fail();
            }

            // Only the page holding the key is made writable. Pages passed on the way down are
            // recorded with their negative search result, which later gives the parent slot to
            // clear.
            int cpos = page.entries.search(key, comparator);
            if (cpos > 0) {
                page = ensureWritable(page);
            }
            // save
            steps.push(page, cpos);

            if (cpos > 0) {
                // The child at the found slot holds the keys just below the removed one. If the
                // page and that child fit under MAX_PAGE_SIZE together, all of the child's entries
                // fill the gap at cpos and the child is freed. Otherwise the largest key under the
                // child fills the gap. Example: removing 20 from 10, 20, 30 whose slot 2 links to
                // 12, 15 leaves 10, 12, 15, 30.
                long rightId = page.entries.getChild(cpos);

                // Save data
                var result = Result.of(page.entries.getValue(cpos));
                page.entries.removeAt(cpos);

                if (rightId != 0L) {
                    var selfLen = page.entries.size();
                    RecordPage<T> rightChild = storage.getPage(rightId);

                    if (selfLen + rightChild.entries.size() < MAX_PAGE_SIZE) {
                        // Merge right
                        var split = moveEntries(rightChild, (short) 1,
                                rightChild.entries.size(), page, (short) (cpos - 1), false);
                        var drained = split.left;
                        var filled = split.right;
                        // Free an empty child page
                        storage.free(drained.getId());

                    } else {
                        var removedRightKey = removeRightmost(rightId);
                        if (removedRightKey.pageEmptied) {
                            rightId = 0;
                        }
                        page.entries.insert(cpos, removedRightKey.value, rightId);
                    }
                }

                // inner nodes / Dynamic Merge
                boolean removed = false;
                do {
                    PathStack.Step step = (PathStack.Step) steps.pop();
                    RecordPage<T> stepPage = (RecordPage<T>) step.page;
                    Integer stepIndex = (Integer) step.key;
                    if (stepIndex <= 0) {
                        // repair parent
                        stepIndex = ~stepIndex;
                        if (removed) {
                            stepPage = ensureWritable(stepPage);
                            stepPage.entries.setChild(stepIndex, 0);
                        }
                        break;
                    }

                    if (stepPage.getId() == this.rootId) {
                        break;
                    }

                    if (stepPage.entries.size() == 0) {
                        storage.free(stepPage.getId());
                        removed = true;
                    }

                } while (!steps.isEmpty());
                return result;
            }

            // A slot past the last key, or one with no child, means the key is absent.
            if (cpos < 0) {
                cpos = ~cpos;
                if (cpos > page.entries.size()) {
                    return Result.empty();
                }
                var childId = page.entries.getChild(cpos);
                if (childId == 0L) {
                    return Result.empty();
                }
                nextPageId = childId;
                continue;
            }
            Exceptions.fail();
        }
    }

    /**
     * Descends from the root, recording each page with its insertion slot, until that slot has no
     * child or lies past the last key; an empty root just takes the key. Unwinding tries the
     * recorded pages from the bottom. The first with room takes the pending entry at its slot, and
     * each full one is split, its promoted key and new page id becoming the entry for the page
     * above. A split root keeps its id and receives the promoted entry itself.
     */
    private CommitResult insertAt(long rootId, T key, long rightId) {
        var nextPageId = rootId;
        PathStack steps = PathStack.steps();
        for (;;) {
            var id = nextPageId;
            var page = storage.getPage(id);
            var initSize = page.entries.size();

            if (initSize == 0) {
                // Empty page case
                return insertInto(page, key, rightId).result;
            }
            var index = page.entries.search(key, comparator);
            if (index < 0) {
                index = ~index;
                steps.push(page, index);
                if (index <= initSize) {
                    long nodeId = page.entries.getChild((short) index);
                    if (nodeId != 0L) {
                        nextPageId = nodeId;
                        continue;
                    }
                }
                break;
            }
            return CommitResult.Duplicate;
        }

        int stepCount = 0;
        boolean canSplit = false;
        do {
            stepCount++;
            PathStack.Step step = (PathStack.Step) steps.pop();
            RecordPage<T> current = (RecordPage<T>) step.page;
            Integer currentIndex = (Integer) step.key;

            var curLen = current.entries.size();
            if (curLen < MAX_PAGE_SIZE && currentIndex <= MAX_PAGE_SIZE) {
                // Only pages above a split try mergeChildren, and only when a slot follows the
                // insertion slot.
                if (canSplit && currentIndex < curLen) {
                    // merge
                    current = mergeChildren(current, currentIndex.shortValue());
                }
                // Insert
                current = ensureWritable(current);
                current.entries.insert(currentIndex, key, rightId);
                return CommitResult.OK;
            }

            // Split
            RecordPage<T> freePage = current;
            // A full page takes the new entry at its slot and gives up its last entry, the
            // largest, which splitPage can then append. Example: a page size of 4 holding 10, 20,
            // 30, 40 with 25 inserted keeps 10, 20, 25, 30 and leaves 40 pending.
            if (currentIndex <= MAX_PAGE_SIZE) {
                // Fill up
                T tempKey = freePage.entries.getValue(MAX_PAGE_SIZE);
                var tempChild = freePage.entries.getChild(MAX_PAGE_SIZE);

                freePage = ensureWritable(freePage);
                freePage.entries.removeAt(MAX_PAGE_SIZE);
                freePage.entries.insert(currentIndex, key, rightId);

                key = tempKey;
                rightId = tempChild;
            }
            var split = splitPage(freePage, key, rightId);
            current = split.page;
            key = split.key;
            rightId = split.pointer;

            canSplit = true;

        } while (!steps.isEmpty());

        // Root split
        RecordPage<T> page = storage.getPage(rootId);

        if (deferred || rightId == 0 || stepCount > 1) {
            page.entries.insert(1, key, rightId);
        } else {
            // Upward
            insertUpward(page, key, rightId);
        }
        return CommitResult.OK;
    }
}

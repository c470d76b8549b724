package zalsaTix.bytecodes;

/**
 * The page operations a B-tree runs on: read a page, take a writable copy that later reads
 * return, allocate an empty page, and drop a page.
 */
public abstract class RecordCursor<T> {

    public abstract RecordPage<T> getPage(long id);

    public abstract RecordPage<T> loadPage(long id);

    public abstract RecordPage<T> allocate();

    /**
     * Takes a page id, the same kind of id getPage and loadPage take.
     */
    public abstract void free(long id);
}

/*
 * Maps row pointers to record pages held in the storage's pending page map. free turns a slot into
 * a tombstone, allocate creates a fixed-size page, and loadPage swaps a read-only page for a
 * writable view.
 */
package zalsaTix.bytecodes;

/**
 * Record table whose page writes go into the storage session's pending page map. forUpdate is the
 * flag loadPage() passes to forWrite.
 */
public class UpdatableAccessor<T> extends RecordTable<T> {

    public UpdatableAccessor(Class<T> rowType, CacheSession.Storage context, BoundedSerializer<T> rowFormat, boolean writable) {
        super(rowType, context, rowFormat);
        forUpdate = writable;
    }

    private boolean forUpdate;

    @Override
    public void free(long rowPointer) {
        Span slot = keyInfo(rowPointer);
        store.markDeleted(slot);
    }

    @Override
    public RecordPage<T> getPage(long rowPointer) {
        return load(rowPointer);
    }

    @Override
    public RecordPage<T> allocate() {
        // Every page has the length keyInfo reports for pointer 0, so allocation needs no row
        // pointer.
        int fixedSize = keyInfo(0L).length;
        // The page is created without a writer; updatePage then sets the new RecordPage as its
        // content.
        Page pageHandle = store.createPage(fixedSize, null);
        RecordPage<T> instance = factory.create(pageHandle.getPage());
        store.updatePage(pageHandle.getPage(), instance);
        return instance;
    }

    @Override
    public RecordPage<T> loadPage(long rowPointer) {
        RecordPage<T> pageView = getPage(rowPointer);
        if (pageView.readOnly) {
            pageView = pageView.forWrite(forUpdate);
            // Registering the writable view replaces the pending page's content, so the pending
            // map holds the view that will be modified.
            store.updatePage(pageView.getPage(), pageView);
        }
        return pageView;
    }
}

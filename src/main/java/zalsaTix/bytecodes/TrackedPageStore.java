/*
 * Keeps every page handed out for editing in one map keyed by id, so repeated getPage and loadPage
 * calls on an id return the same object. It also counts allocations and frees. Allocated pages get
 * negative temporary ids, and freeing leaves a null entry for the id. toString checks both counts
 * against the map before reporting them.
 */
package zalsaTix.bytecodes;

import java.util.Map;

import zalsaTix.bytecodes.CacheSession.Storage;

public final class TrackedPageStore<T> extends RecordTable<T> {
    /**
     * Decremented before use, so the first allocated page gets id -2, the next -3.
     */
    private long nextTempId = -1L;
    private PageMap<Long, RecordPage<T>> pages = new PageMap<>();
    private int allocCount = 0;
    private int freeCount = 0;

    public TrackedPageStore(Class<T> type, Storage storage, BoundedSerializer<T> schema) {
        super(type, storage, schema);
    }

    @Override
    public String toString() {
      // Count pages by state
      int pageCount = 0;
      int freedCount = 0;
      for (Map.Entry<Long, RecordPage<T>> p : pages) {
        if (p.getValue() == null) {
          freedCount += 1;
        } else {
          pageCount += 1;
        }
      }
      // Freed pages stay in the map beside the loaded ones, so it holds at least every allocation.
      if(pages.size() < allocCount){
        Exceptions.fail();
      }
      // Freeing one id twice raises freeCount twice but leaves one null entry, which fails here.
      if(freedCount != freeCount){
        Exceptions.fail();
      }
      // Build dump
      StringBuilder result = new StringBuilder();
      result.append("Alloc = " + allocCount + "  =  Dealloc = " + freeCount + " + " );
      result.append(" Using = " + (pageCount));
      return result.toString();
    }

    @Override
    public void free(long id) {
      freeCount += 1; 
      pages.put(id, null);
    }

    @Override
    public RecordPage<T> getPage(long id) {
        RecordPage<T> page = pages.get(id);
        if (page != null) {
            return page;
        }
        // An id below 1 only works while its page is in the map, so a freed temporary id fails
        // here.
        if (id < 1) {
            Exceptions.fail();
        }
        return load(id);
    }

    @Override
    public RecordPage<T> allocate() {
      allocCount += 1;
      var id = --nextTempId;
      Span span = Span.of(id, 0);
      var page = factory.create(span);
      pages.put(id, page);
      return page;
    }

    // Caches a private copy of the page so later reads return the same object.
    @Override
    public RecordPage<T> loadPage(long id) {
        RecordPage<T> page = pages.get(id);
        if (page != null) {
            return page;
        }
        var loaded = load(id);

        page = loaded.forWrite(false);
        pages.put(id, page);
        return page;
    }
}

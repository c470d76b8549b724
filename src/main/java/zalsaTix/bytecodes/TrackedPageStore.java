package zalsaTix.bytecodes;

import java.util.Map;

/**
 * Page store that tracks allocations and frees. New pages get negative temporary ids counting down
 * from -2, and freed ids stay mapped to null.
 */
public final class TrackedPageStore<T> extends PageStore<T> {
    private long nextTempId = -1L;
    private PageMap<Long, Page<T>> pages = new PageMap<>();
    private int allocCount = 0;
    private int freeCount = 0;

    public TrackedPageStore(Class<T> type, Storage storage, Schema<T> schema) {
        super(type, storage, schema);
    }

    @Override
    public String toString() {
      // Count pages by state
      int pageCount = 0;
      int freedCount = 0;
      for (Map.Entry<Long, Page<T>> p : pages) {
        if (p.getValue() == null) {
          freedCount += 1;
        } else {
          pageCount += 1;
        }
      }
      // Freed pages stay in the map, so the map size must equal the allocation count.
      if(pages.size() != allocCount){
        Exceptions.fail();
      }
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
      pages.set(id, null);
    }

    @Override
    public Page<T> getPage(long id) {
        Page<T> page = pages.get(id);
        if (page != null) {
            return page;
        }
        // Ids below 1 exist only in the map; uncached ones fail.
        if (id < 1) {
            Exceptions.fail();
        }
        return readPage(id);
    }

    @Override
    public Page<T> allocate() {
      allocCount += 1;
      var id = --nextTempId;
      Span span = Span.of(id, 0);
      var page = new Page<>(storage, schema, span);
      page.initialize();
      pages.put(id, page);
      return page;
    }

    // Caches a private copy of the page so later reads return the same object.
    @Override
    public Page<T> loadPage(long id) {
        Page<T> page = pages.get(id);
        if (page != null) {
            return page;
        }
        var loaded = readPage(id);

        page = loaded.copy(false);
        pages.put(id, page);
        return page;
    }
}

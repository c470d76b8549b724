package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;

/**
 * Facade: writes and remove go through the writer, cursors and seek through the reader, both on the
 * same store and root span.
 */
public class BTree<T> {
    final BTreeWriter<T> writer;
    final BTreeReader<T> reader;

    public BTree(RecordCursor<T> store, Span span, AbstractComparator<T> comparator) {
        this.writer = new BTreeWriter<T>(store, span, comparator);
        this.reader = new BTreeReader<T>(store, span);
    }

    public CommitResult insert(T value) {
        return writer.insert(value);
    }

    public Result<T> remove(T key) {
        return writer.remove(key);
    }

    public IteratorProvider<T> openCursor(boolean ascending) {
        return reader.openCursor(ascending);
    }

    public Result<T> seek(AbstractComparator<T> comparator, T target) {
        BTreeReader.SearchResult<T> searchResult = reader.seek(comparator, target);
        if (searchResult.isFound()) {
            return Result.of(searchResult.getValue());
        }
        return Result.empty();
    }

    public BTreeReader<T> getReader() {
        return reader;
    }
}

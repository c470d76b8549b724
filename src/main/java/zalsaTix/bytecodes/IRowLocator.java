package zalsaTix.bytecodes;

/**
 * Something stored at a row position: the position and the span of its page.
 */
public interface IRowLocator {
    long getId();

    Span getPage();
}

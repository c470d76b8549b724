/*
 * Builds a PageSource over a given page's content.
 */
package zalsaTix.bytecodes;

public interface PageSourceFactory {
	PageSource create(Page page);
}

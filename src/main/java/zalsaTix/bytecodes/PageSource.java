/*
 * Produces the PageWriter that emits a page's content, given a scratch buffer.
 */
package zalsaTix.bytecodes;

public interface PageSource {
	PageWriter open(Page page, ByteBufferStream buffer);
}

/*
 * Emits one page's content into a ByteSink.
 */
package zalsaTix.bytecodes;

public interface PageWriter {
	void write(ByteSink out);
}

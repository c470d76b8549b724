/*
 * A PageSource that ignores the page and buffer it is given and always hands back one fixed
 * PageWriter. EMPTY pairs it with a writer that emits nothing, for pages created without content.
 */
package zalsaTix.bytecodes;

public final class ConstantSource implements PageSource {

	public final static ConstantSource EMPTY = new ConstantSource(NoopWriter.INSTANCE);

	final PageWriter writer;

	public static class NoopWriter implements PageWriter {

		public static final NoopWriter INSTANCE = new NoopWriter();

		@Override
		public void write(ByteSink out) {
		}
	}

	public ConstantSource(PageWriter writer) {
		this.writer = writer;
	}

	@Override
	public PageWriter open(Page page, ByteBufferStream buffer) {
		return writer;
	}

}

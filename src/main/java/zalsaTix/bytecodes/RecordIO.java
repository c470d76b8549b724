/*
 * Turns byte arrays and serialized objects into records, each addressed by a Span, on top of a
 * CacheSession storage. Incoming bytes are copied into a ByteArraySource, which the store keeps as
 * the page's content. On a later write that source yields a ByteArrayPageWriter bounded by the
 * page's span. The object methods serialize into the store's shared cache buffer first and then go
 * through createRecord or writeRecord, so that buffer is reused on every call.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.CacheSession.Storage;

public final class RecordIO {

	final Storage store;

	public final static RecordIO create(Storage store) {
		return new RecordIO(store);
	}

	/**
	 * Copies exactly input.getLength() bytes, not the whole backing array, so trailing unused
	 * capacity is left out.
	 */
	public final static PageWriter createWriter(Page page, ByteBufferStream input) {
		byte[] dst = new byte[input.getLength()];
		ArrayCopy.copy(input.getBytes(), 0, dst, 0, dst.length);
		return new ByteArraySource(dst).open(page, null);
	}

	static class ByteArraySource implements PageSource {
		private byte[] bytes;

		public byte[] getBytes() {
			return this.bytes;
		}

		public static class ByteArraySourceFactory implements PageSourceFactory {

			public static final ByteArraySourceFactory INSTANCE = new ByteArraySourceFactory();

			@Override
			public PageSource create(Page page) {
				return new ByteArraySource(page.getBytes());
			}
		}

		public ByteArraySource(byte[] bytes) {
			this.bytes = bytes;
		}

		static class ByteArrayPageWriter implements PageWriter {
			ByteArraySource source;
			Span span;

			public ByteArrayPageWriter(ByteArraySource source, Span sp) {
				this.source = source;
				this.span = sp;
			}

			@Override
			public void write(ByteSink out) {
				// Clamps to the shorter of data and span: with a 64-byte span and 40 bytes of
				// data, 40 bytes go to span.start, while 80 bytes of data would be cut to 64.
				int len = Math.min(source.bytes.length, span.length);
				out.write(span.start, source.bytes, 0, len);
			}
		}

		@Override
		public PageWriter open(Page page, ByteBufferStream buffer) {
			return new ByteArrayPageWriter(this, page.getPage());
		}
	}

	public RecordIO(Storage store) {
		this.store = store;
	}

	/**
	 * Allocates a page of capacity bytes and fills it with length bytes from src. When src is null
	 * the page is created empty.
	 */
	public Span createRecord(final int capacity, byte[] src, int start, int length) {
		if (length > capacity) {
			Exceptions.fail();
		}
		if (src == null) {
			Page page = store.createPage(capacity, ConstantSource.EMPTY);
			return page.getPage();
		}
		// The copy decouples the page from src, which for the object methods is the shared cache
		// buffer that the next serialization overwrites.
		byte[] bytes = new byte[length];
		ArrayCopy.copy(src, start, bytes, 0, bytes.length);

		Page page = store.createPage(capacity, new ByteArraySource(bytes));
		return page.getPage();
	}

	/**
	 * The record keeps its span: a shorter payload replaces the content without resizing, and the
	 * store receives a fresh copy of the bytes.
	 */
	public void writeRecord(Span sp, byte[] src, int start, int length) {
		if (length > sp.length) {
			Exceptions.fail();
		}
		byte[] bytes = new byte[length];
		ArrayCopy.copy(src, start, bytes, 0, bytes.length);
		store.updatePage(sp, new ByteArraySource(bytes));
	}

	public void deleteRecord(Span sp) {
		store.markDeleted(sp);
	}

	public ByteReader openStream(Span sp) {
		return new ByteBufferStream(readBytes(sp));
	}

	/**
	 * The cast relies on loadContent returning the source built by ByteArraySourceFactory, which
	 * wraps page.getBytes().
	 */
	public byte[] readBytes(Span sp) {
		Page page = store.getPage(sp);
		ByteArraySource bas = (ByteArraySource) page.loadContent(ByteArraySource.ByteArraySourceFactory.INSTANCE);
		return bas.getBytes();
	}

	public <V> V readObject(Span sp, ObjectSerializer<V> serializer) {
		ByteReader input = openStream(sp);
		return serializer.DBObjectReader(input);
	}

	/**
	 * Serializer size rules: zero fails, a positive size is a fixed capacity the payload must fit,
	 * and a negative size makes the capacity equal the written length.
	 */
	public <V> Span insertObject(V v, ObjectSerializer<V> serializer) {
		int configSize = serializer.getSize();
		if (configSize == 0) {
			return Exceptions.fail();
		}
		ByteBufferStream buffer = store.getCache();
		buffer.setPosition(0);
		ByteWriter bs = buffer;
		serializer.DBObjectWriter(bs, v);
		int size = 0;
		// Example: size 32 with 20 bytes written gives a 32-byte record holding 20 bytes, leaving
		// room for later growth in place; size -1 with 20 bytes gives a 20-byte record.
		if (configSize > 0) {
			if (bs.getLength() > configSize) {
				return Message.OverAllocatedSpace.raise(configSize, bs.getLength());
			}
			size = configSize;
		} else {
			size = bs.getLength();
		}
		return createRecord(size, bs.getBytes(), 0, bs.getLength());
	}

	public <V> void updateObject(Span sp, V v, ObjectSerializer<V> serializer) {
		if (sp.isEmpty()) {
			Exceptions.fail();
		}
		ByteBufferStream buffer = store.getCache();
		buffer.setPosition(0);
		ByteWriter bs = buffer;
		serializer.DBObjectWriter(bs, v);
		if (bs.getLength() > sp.length) {
			Message.OverAllocatedSpace.raise(sp.length, bs.getLength());
		}
		writeRecord(sp, bs.getBytes(), 0, bs.getLength());
	}

	/**
	 * Returns the span the object now lives at, which may differ from sp, so callers must keep the
	 * returned value.
	 */
	public <V> Span saveObject(Span sp, V v, ObjectSerializer<V> serializer) {
		if (sp.isEmpty()) {
			return Exceptions.fail();
		}
		ByteBufferStream buffer = store.getCache();
		buffer.setPosition(0);
		ByteWriter bs = buffer;
		serializer.DBObjectWriter(bs, v);
		int configSize = serializer.getSize();
		if (configSize > 0 && bs.getLength() > configSize) {
			return Message.OverAllocatedSpace.raise(configSize, bs.getLength());
		}
		// Fits in place: with a 16-byte span, a 12-byte payload overwrites it and sp comes back.
		if (bs.getLength() <= sp.length) {
			writeRecord(sp, bs.getBytes(), 0, bs.getLength());
			return sp;
		} else {
			// Too big, for example 24 bytes into a 16-byte span: the old record is marked deleted
			// and a new one is allocated, so the old span must not be used afterwards.
			deleteRecord(sp);
			int size = 0;
			if (configSize >= 0) {
				size = configSize;
			} else {
				size = bs.getLength();
			}
			return createRecord(size, bs.getBytes(), 0, bs.getLength());
		}
	}
}

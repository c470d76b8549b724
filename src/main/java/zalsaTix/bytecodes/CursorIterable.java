/*
 * Adapts cursor-style iterators to Java's Iterable, and writes or reads length-prefixed sequences
 * on a ByteBufferStream. A CursorIterable asks its IteratorProvider for a fresh ResettableIterator
 * on each iterator() call. writeAll emits a null flag, then each byte array as length plus bytes,
 * then -1; readAll reads the flag and returns a lazy StreamIterable that walks that framing.
 */
package zalsaTix.bytecodes;

import java.util.Iterator;

public class CursorIterable<T> implements Iterable<T> {
	final IteratorProvider<T> source;

	public CursorIterable(IteratorProvider<T> source) {
		this.source = source;
	}

	public static <T> Iterable<T> wrap(final IteratorProvider<T> source) {
		return new CursorIterable<T>(source);
	}

	@Override
	public Iterator<T> iterator() {
		return new CursorIterator<T>(source.getIterator());
	}

	/**
	 * Moving happens in hasMore, not in current, so each next must be preceded by exactly one
	 * hasNext.
	 */
	static class CursorIterator<T> implements Iterator<T> {
		final ResettableIterator<T> cursor;

		public CursorIterator(ResettableIterator<T> cursor) {
			super();
			this.cursor = cursor;
		}

		@Override
		public boolean hasNext() {
			return this.cursor.hasMore();
		}

		@Override
		public T next() {
			return this.cursor.current();
		}

		@Override
		public void remove() {
			Exceptions.fail();
		}

	}

	public static ByteBufferStream writeAll(final Iterable<byte[]> source,
			final ByteBufferStream stream) {
		if (!stream.writeBoolean(source == null)) {
			for (final byte[] bytes : source) {
				stream.writeInt(bytes.length);
				stream.writeBytes(bytes);
			}
		}
		// The -1 terminator is written even for a null source, so the stream always carries an end
		// marker.
		stream.writeInt(-1);
		return stream;
	}

	public static <T> Iterable<T> readAll(final Class<T> type,
			final ByteBufferStream stream) {
		if (stream.readFlag()) {
			return null;
		}
		return new StreamIterable<T>(stream, type);
	}

	public static class StreamIterable<T> implements Iterable<T> {
		ByteBufferStream stream;
		ObjectSerializer<T> codec;

		public StreamIterable(ByteBufferStream stream, Class<T> type) {
			this.stream = stream;
			codec = SerializerFactory.serializerOf(type);
		}

		@Override
		public Iterator<T> iterator() {
			return new StreamIterator();
		}

		class StreamIterator implements Iterator<T> {

			private int len;
			private int pos = -1;

			@Override
			public boolean hasNext() {
				if (pos == Integer.MAX_VALUE) {
					return false;
				}
				if (pos > 0) {
					stream.setPosition(pos);
				}
				len = stream.readInt();
				if (len != -1) {
					pos = stream.getPosition() + len;
					return true;
				}
				pos = Integer.MAX_VALUE;
				return false;
			}

			@Override
			public T next() {
				return codec.DBObjectReader(stream);
			}

			@Override
			public void remove() {
				Exceptions.fail();
			}

		}

	}

}

/*
 * Carries one replication packet: the originating socket, a schema-changed flag, changed pages
 * keyed by Span, and optionally a list of entities. serialize writes a length-prefixed,
 * magic-tagged frame, and parse rebuilds it, returning null when the length, the magic or either
 * trailing socket-ID check fails. Pages are stored as PageWriters; writePages streams them as
 * (position, length, bytes) runs, and readPages turns those runs back into BytesPage slots that
 * point into the packet's own byte array.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.OPEntity;
import zalsaTix.LocalServer.Replication.Socket;

import java.util.Map;
import java.util.UUID;

public final class SyncPacket {

	/**
	 * Fixed marker written right after the length; parse rejects any frame whose second field
	 * differs.
	 */
	static final UUID MAGIC = UUID.fromString("4ee8dccb-0170-453f-8f55-bec0b95da43c");
	public byte[] raw;

	public void reset() {
	}

	public SyncPacket(Socket socket) {
		this.socket = socket;
	}

	public Socket socket;

	public EntryList<OPEntity> entities;

	public void addEntity(OPEntity e) {
		if (this.entities == null) {
			entities = new EntryList<OPEntity>();
		}
		entities.add(e);
	}

	public boolean schemaChanged = false;

	public PageMap<Span, Page> pages = new PageMap<Span, Page>();

	public static class BytesPage implements PageWriter {

		/**
		 * A slot maps bytes at offset in data to the target span they belong to.
		 */
		public class Slot {
			public Span span;
			public int offset;
		}

		EntryList<Slot> slots = null;
		public final byte[] data;

		/**
		 * Only a page with exactly one slot can be returned as one array; zero or several slots
		 * give null.
		 */
		public byte[] extract() {
			if (slots != null && slots.size() == 1) {
				Slot s = slots.get(0);
				byte[] dst = new byte[s.span.length];
				ArrayCopy.copy(this.data, s.offset, dst, 0, dst.length);
				return dst;
			}
			return null;
		}

		public BytesPage(byte[] data) {
			this.data = data;
		}

		public void addSlot(long start, int len, int position) {
			if (slots == null) {
				slots = new EntryList<Slot>();
			}
			Slot s = new Slot();
			s.offset = position;
			s.span = Span.of(start, len);
			slots.add(s);
		}

		/**
		 * Replays each slot to its original span start, in the order the slots were added.
		 */
		@Override
		public void write(ByteSink sink) {
			if (slots != null) {
				for (Slot s : slots) {
					sink.write(s.span.start, data, s.offset, s.span.length);
				}
			}
		}

	}

	private static class PageRegistrar {

		/**
		 * Writes span.length bytes of the source, starting at offset, to span.start; the source's
		 * bytes are read when write runs, not when the page is registered.
		 */
		static class RegionWriter implements PageWriter {
			Span span;
			ByteSource source;
			int offset;

			public RegionWriter(Span sp, ByteSource source, int offset) {
				this.span = sp;
				this.source = source;
				this.offset = offset;
			}

			@Override
			public void write(ByteSink sink) {
				sink.write(this.span.start, source.getBytes(), this.offset, this.span.length);
			}
		}

		public static void registerPage(SyncPacket syncPacket, ByteSource source, long start, int length, int startoffset) {
			Span sp = Span.of(start, length);
			RegionWriter w = new RegionWriter(sp, source, startoffset);
			ConstantSource cs = new ConstantSource(w);
			Page page = new Page(sp, cs);
			syncPacket.pages.put(sp, page);
		}
	}

	public void addPage(ByteSource source, long start, int length, int startoffset) {
		PageRegistrar.registerPage(this, source, start, length, startoffset);
	}

	private static final Serializer<Socket> SOCKET_SERIALIZER = Socket.Serializer;

	/**
	 * When entity is true, the entity section and a second socket ID must follow, so parse must
	 * use the same entity mode as the producing side.
	 */
	public static SyncPacket parse(byte[] data, boolean entity) {
		SyncPacket packet = new SyncPacket(Socket.Empty());
		packet.raw = data;
		ByteBufferStream input = new ByteBufferStream(data);
		// The leading int is the total frame length including itself, so data must be exactly one
		// frame with no trailing bytes.
		if (input.readInt() != data.length) {
			return null;
		}
		UUID magic = input.readUUID();
		if (!MAGIC.equals(magic)) {
			return null;
		}
		packet.socket = SOCKET_SERIALIZER.DBObjectReader(input);
		packet.schemaChanged = input.readBoolean();
		readPages(input, packet.pages);
		// The socket ID after the pages must match the socket just read, which catches a page
		// section read with the wrong length.
		if (!input.readUUID().equals(packet.socket.ID)) {
			return null;
		}

		if (entity) {
			if (!input.readFlag()) {
				int count = input.readInt();
				packet.entities = new EntryList<OPEntity>();
				for (int i = 0; i < count; i++) {
					OPEntity opEntity = OPEntity.Serializer.DBObjectReader(input);
					packet.entities.add(opEntity);
				}
			}
			magic = input.readUUID();
			if (!magic.equals(packet.socket.ID)) {
				return null;
			}
		}
		return packet;
	}

	/**
	 * Layout is length, magic, socket, schemaChanged, pages, socket ID, optional entities, then socket ID
	 * again.
	 */
	public void serialize(ByteBufferStream buffer) {
		ByteBufferStream out = buffer;
		out.setPosition(0);
		// A parsed packet re-emits its original bytes unchanged instead of being re-encoded from
		// its fields.
		if (raw != null) {
			out.writeBytes(this.raw);
			return;
		}
		// placeholder, replaced by the total length once the body is written
		out.writeInt(-1);
		out.writeUUID(MAGIC);
		SOCKET_SERIALIZER.DBObjectWriter(out, socket);
		out.writeFlag(schemaChanged);
		writePages(pages, out);
		out.writeUUID(socket.ID);

		// The flag is true when entities is null; parse reads the count and entities only when it
		// reads false.
		if (!out.writeBoolean(entities == null)) {
			out.writeInt(entities.size());
			for (OPEntity opEntity : entities) {
				OPEntity.Serializer.DBObjectWriter(out, opEntity);
			}
		}
		out.writeUUID(socket.ID);
		// Back-patches the placeholder: if the frame ends at 120 bytes, the first int becomes 120
		// and the position returns to 120.
		int len = out.getLength();
		out.setPosition(0);
		out.writeInt(len);
		out.setPosition(len);
	}

	/**
	 * Encodes each write as its target offset, a byte count, and then the bytes.
	 */
	static class StreamSink implements ByteSink {
		private ByteWriter stream;

		public StreamSink(ByteWriter stream) {
			this.stream = stream;
		}

		@Override
		public void write(long dstOffset, byte[] src, int offset, int len) {
			stream.writeLong(dstOffset);
			stream.writeInt(len);
			stream.writeBytesRange(src, offset, len);
		}
	}

	/**
	 * Per page: its span, then the runs its writer emits, then -1 as the run terminator; an empty
	 * span ends the list.
	 */
	public static void writePages(PageMap<Span, Page> pages, ByteWriter out) {
		StreamSink sink = new StreamSink(out);
		for (Map.Entry<Span, Page> entry : pages) {
			Span sp = entry.getKey();
			Page page = entry.getValue();
			out.writeSegment(sp);
			PageWriter writer = page.serialize(null);
			writer.write(sink);
			out.writeLong(-1);
		}
		out.writeSegment(Span.empty());
	}

	/**
	 * Mirrors writePages, reading runs until the -1 position and pages until an empty span.
	 */
	public static void readPages(ByteReader input, PageMap<Span, Page> pages) {
		while (true) {
			Span sp = input.readSegment();
			if (sp.isEmpty()) {

				break;
			}
			// Every page shares the input's whole array; slots hold offsets into it, so no page
			// bytes are copied.
			BytesPage rc = new BytesPage(input.getBytes());
			while (true) {
				long position = input.readLong();
				if (position == -1) {
					break;
				}
				int length = input.readInt();
				int offset = input.getPosition();
				// Rejects a run with a negative field or one that runs past the array, for example
				// offset 90 with length 20 in a 100-byte array.
				if (position < 0 || length < 0 || offset < 0 || offset > rc.data.length
						|| length > rc.data.length - offset) {
					Exceptions.fail();
					return;
				}
				rc.addSlot(position, length, offset);
				// Skips over the run's bytes so the next read lands on the following position
				// marker.
				input.setPosition(offset + length);
			}
			pages.put(sp, new Page(sp, rc));
		}
	}

}

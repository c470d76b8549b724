/*
 * Holds one fixed-size on-disk page of up to 600 fixed-width rows, each a serialized value plus a
 * long. Rows live in numbered slots 1..600 of values and extras, while keys[1..count] lists slot
 * numbers in row order, so inserts and removals shift only shorts. SlotIndex does ordered search
 * and edits, recording touched slots in states and the lowest changed row position in firstDirty.
 * handle loads a page and leaves it read-only; forWrite yields a writable page, and open writes
 * the header only if new, the keys from firstDirty on, and touched slots, skipping the rest.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Array;

public final class RecordPage<T> implements IRowLocator, Equivalence<RecordPage<T>>,
		Listener, PageSource {
	private BoundedSerializer<T> schema;
	public SlotIndex<T> entries;
	private short[] keys;
	private short count;
	private short firstDirty;
	private EntryList<Short> freeList;
	private T[] values;
	private long[] extras;
	private Span info;
	private boolean isNew;
	private PageMap<Short, SlotState> states;
	public boolean readOnly;

	/**
	 * Comparison by Span, used by matches in place of equals and hashCode, which both go through
	 * Exceptions.fail.
	 */
	public static <T> boolean sameKey(RecordPage<T> a, RecordPage<T> b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return a.info.matches(b.info);
	}

	@Override
	public boolean matches(RecordPage<T> obj) {
		return RecordPage.sameKey(this, obj);
	}

	@Override
	public boolean equals(final Object obj) {
		return Exceptions.fail();
	}

	@Override
	public int hashCode() {
		return Exceptions.fail();
	}

	/**
	 * Tells open what to write for a slot: inserted writes the value, updated writes the long;
	 * defaults sets both.
	 */
	static final class SlotState {
		public boolean inserted;
		public boolean updated;

		public static final SlotState defaults() {
			return of(true, true);
		}

		public static SlotState of(final boolean insert, final boolean update) {
			final SlotState ret = new SlotState();
			ret.inserted = insert;
			ret.updated = update;
			return ret;
		}
	}

	public final static class SlotIndex<T> {
		public static final short size = 600;
		final RecordPage<T> page;

		public SlotIndex(final RecordPage<T> central) {
			this.page = central;
		}

		// Returns the 1-based position of a match, or the complement of the insert position.
		public int search(final T inserting, final AbstractComparator<T> compare) {
			final int rightPos = size();
			// An empty page fails, so the first row must go in through insert(1, ...).
			if (rightPos == 0) {
				Exceptions.fail();
			}
			{
				// The last row is checked first so appends cost one comparison; e.g. with rows
				// 10,20,30 a key of 40 returns ~4, that is -5, meaning insert at position 4.
				final int rightComp = compare.compare(
						this.getValue(rightPos), inserting);
				if (rightComp == 0) {
					return rightPos;
				}
				if (rightComp < 0) {
					return ~(rightPos + 1);
				}
				// A single row greater than the key means insert at 1, and ~1 is -2.
				if (rightPos == 1) {
					return -2;
				}
			}
			{
				final int leftComp = compare.compare(this.getValue(1), inserting);
				if (leftComp == 0) {
					return 1;
				}
				if (leftComp > 0) {
					return -2;
				}
			}
			// between
			return binarySearch(inserting, compare, 2, rightPos - 1, true);

		}

		/**
		 * Searches positions low..high inclusive; when they cross, o true gives ~low, the
		 * insertion point, and o false gives ~high. With rows 10,20,30 and key 25 the call covers
		 * only position 2, finds 20 below 25 and returns ~3.
		 */
		private int binarySearch(final T inserting,
				final AbstractComparator<T> compare, int low, int high, final boolean o) {
			while (true) {
				if (low > high) {
					if (o) {
						return ~low;
					}
					return ~high;
				}
				final int mid = low + ((high - low) >> 1);

				final int comp = compare.compare(this.getValue(mid), inserting);
				if (comp == 0) {
					return mid;
				}
				if (comp < 0) {
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
		}

		public short size() {
			short s = this.page.count;
			if (s < 0 || s > size) {
				Exceptions.fail();
			}
			return s;
		}

		public long getChild(final int idx) {
			// Slot numbers are 1-based while values and extras are 0-based, hence the -1.
			int s = this.getKeyAt(idx) - 1;
			return this.page.extras[s];
		}

		public T getValue(final int idx) {
			int s = getKeyAt(idx) - 1;
			return this.page.values[s];
		}

		public void setChild(final int idx, final long newExtra) {
			if (this.page.readOnly) {
				Exceptions.fail();
			}
			if (idx <= 0 || idx > this.size()) {
				Exceptions.fail();
			}
			if (newExtra != 0 && this.getChild(idx) != 0) {
				Exceptions.fail(); // getChild()!=0 -> newExtra==0
			}
			short key = this.getKeyAt(idx);
			this.page.setExtra(key, newExtra);
		}

		/**
		 * Accepts positions 1..count+1 on a page with room; takeFreeSlot raises count before the
		 * shift, and clearing data[cur+2] keeps a zero after the new last key. E.g. with count 3
		 * and idx 2, keys at 2..3 move to 3..4 and the new slot number goes into position 2.
		 */
		public boolean insert(final int idx, final T element,
				final long extra) {
			if (this.page.readOnly) {
				Exceptions.fail();
			}
			if (idx <= 0 || idx > size) {
				Exceptions.fail();
			}
			final short cur = size();
			if (cur == size) {
				Exceptions.fail();
			}
			if (idx > cur + 1) {
				Exceptions.fail();
			}
			final short[] data = this.page.keys;
			final short newKey = this.takeFreeSlot();
			data[cur + 1 + 1] = 0;
			for (int i = cur; i >= idx; --i) {
				data[i + 1] = data[i];
			}
			data[idx] = newKey;
			this.page.putSlot(newKey, element, extra, (short) (idx - 1));
			return true;
		}

		/**
		 * cur is read before releaseSlot lowers count, so the loop shifts keys[idx+1..cur+1] left,
		 * pulling the zero after the last key into position cur. The slot's value and long stay in
		 * the arrays but no key refers to them.
		 */
		public boolean removeAt(final int idx) {
			if (this.page.readOnly) {
				Exceptions.fail();
			}
			final short cur = size();
			if (idx <= 0 || idx > cur) {
				Exceptions.fail();
			}
			final short[] rowKeys = this.page.keys;
			this.releaseSlot(rowKeys[idx]);
			for (int i = idx; i <= cur; ++i) {
				rowKeys[i] = rowKeys[i + 1];
			}
			this.page.markFirst((short) (idx - 1));
			return true;
		}

		/**
		 * freeSlots runs before the slot is added, so a list built now still sees this slot as
		 * used and does not list it twice.
		 */
		private void releaseSlot(final short keyIdx) {
			if (this.page.readOnly) {
				Exceptions.fail();
			}
			EntryList<Short> free = this.freeSlots();
			if (keyIdx <= 0 || keyIdx > size) {
				Exceptions.fail();
			}
			free.add(keyIdx);
			this.page.count--;
		}

		/**
		 * Built lazily from keys on first need: every slot number in 1..600 not among the live
		 * keys, in ascending order.
		 */
		private EntryList<Short> freeSlots() {
			if (this.page.freeList == null) {
				EntryList<Short> free = new EntryList<Short>(size);
				this.page.freeList = free;
				final boolean[] b = new boolean[size + 1];
				final short[] s = this.page.keys;
				final short count = size();
				for (int i = 1; i <= count; ++i) {
					b[s[i]] = true;
				}
				for (int i = 1; i < b.length; ++i) {
					if (!b[i]) {
						free.add((short) i);
					}
				}
			}
			return this.page.freeList;
		}

		private short takeFreeSlot() {
			if (this.page.readOnly) {
				Exceptions.fail();
			}
			if (this.size() == size) {
				Exceptions.fail();
			}
			final EntryList<Short> free = this.freeSlots();
			// Taking from the end makes allocation last-in first-out; on a fresh page the first
			// insert gets slot 600.
			final int lastIdx = free.size() - 1;
			final short lastKey = free.get(lastIdx);
			free.removeAt(lastIdx);
			this.page.count++;
			return lastKey;
		}

		public short getKeyAt(final int idx) {
			if (idx <= 0 || idx > this.size()) {
				Exceptions.fail();
			}
			return this.page.keys[idx];
		}
	}

	/**
	 * Header Span, a 2-byte count, 600 two-byte keys and 600 slots of value plus 8 bytes; e.g. a
	 * 16-byte value gives 2 + 1200 + 14400 + Span.SIZE.
	 */
	public static <T> int pageSize(final BoundedSerializer<T> schema) {
		final int valueSize = schema.getSize();
		if (valueSize <= 0) {
			Exceptions.fail();
		}
		return 1 * 2 + SlotIndex.size * 2 + (valueSize + 4 + 4) * SlotIndex.size + Span.SIZE;
	}

	/**
	 * Makes a writable copy of a clean, already-stored page: arrays are cloned so edits do not
	 * reach the source, though values shares its element objects, and states starts empty so only
	 * later changes are written.
	 */
	private RecordPage(final RecordPage<T> copy) {
		this.readOnly = false;
		this.keys = copy.keys.clone();
		this.count = copy.count;
		this.firstDirty = copy.firstDirty;
		if (copy.freeList != null) {
			this.freeList = new EntryList<Short>(copy.freeList);
		}
		this.schema = copy.schema;
		this.info = copy.info;
		this.values = copy.values.clone();
		this.extras = copy.extras.clone();
		this.entries = new SlotIndex<T>(this);
		this.states = new PageMap<Short, SlotState>();
		if (this.info.start == 0 || this.info.length == 0) {
			Exceptions.fail();
		}
		if (copy.isNew || copy.firstDirty != -1) {
			Exceptions.fail();
		}
	}

	public RecordPage(final Class<T> classType, final BoundedSerializer<T> schema, final Span info) {
		if (info.start > 0 && RecordPage.pageSize(schema) > info.length) {
			Exceptions.fail();
		}
		if (info.start >= 0 && info.length == 0) {
			Exceptions.fail();
		}
		this.readOnly = false;
		// Index 0 is unused, 1..600 hold keys and the last entry is the zero after the final key.
		this.keys = new short[SlotIndex.size + 1 + 1];
		this.count = 0;
		this.firstDirty = 0;
		this.freeList = null;
		this.schema = schema;
		this.info = info;
		this.values = (T[]) Array.newInstance(classType, SlotIndex.size);
		this.extras = new long[SlotIndex.size];
		this.entries = new SlotIndex<T>(this);
		this.states = new PageMap<Short, SlotState>();
		this.isNew = true;
	}

	/**
	 * Only a read-only page can be opened for writing: inner reuses this object with a fresh
	 * states map, otherwise a separate copy is returned.
	 */
	public RecordPage<T> forWrite(final boolean inner) {
		if (this.readOnly) {
			if (inner) {
				this.readOnly = false;
				this.states = new PageMap<Short, SlotState>();
				return this;
			}
			return new RecordPage<T>(this);
		} else {
			return Exceptions.fail();
		}
	}

	@Override
	public void handle(final ByteReader stream) {
		stream.setPosition(0);
		this.info = stream.readSegment();
		// The returned number of keys becomes count, and the unused key positions are skipped to
		// reach the slots.
		this.count = (short) stream.readShortArray(this.keys, 1);
		this.firstDirty = -1;
		stream.setPosition(stream.getPosition() + 2 * (SlotIndex.size - this.count));
		final int rowLength = this.schema.getSize();
		if (rowLength < 1 || this.count > SlotIndex.size) {
			Exceptions.fail();
		}
		// Every live slot is marked so the loop below reads all of them; putNew fails on a slot
		// number listed twice.
		for (int i = 1; i <= this.count; ++i) {
			this.states.putNew(this.keys[i], SlotState.defaults());
		}
		final EntryList<Short> slotList = new EntryList<Short>(this.states.keys());
		slotList.sort();
		int prev = 0;
		for (int xi = 0; xi < slotList.size(); ++xi) {
			{
				final Short x = slotList.get(xi);
				final SlotState state = this.states.getRequired(x);
				// free counts unused slots between the previous slot and x, each rowLength + 8
				// bytes; e.g. slots 3 then 7 skip 2 and then 3 slots.
				final int free = x - prev - 1;
				if (free < 0) {
					Exceptions.fail();
				}
				stream.setPosition(stream.getPosition() + (rowLength + 4 + 4) * free);
				prev = x;
				final SpaceReservations.Reservation sp = new SpaceReservations.Reservation(
						stream, rowLength);
				if (state.inserted) {
					this.values[x - 1] = this.schema.DBObjectReader(stream);
				}
				// Moves to the end of the rowLength span whatever the value used, so the long is
				// read at its fixed offset.
				sp.padToLimit();
				if (state.updated) {
					this.extras[x - 1] = stream.readLong();
				} else {
					stream.setPosition(stream.getPosition() + 4 + 4);
				}
			}
		}
		stream.setPosition(stream.getPosition() + (rowLength + 4 + 4) * (SlotIndex.size - prev));
		this.checkInfo(this.info);
		this.readOnly = true;
		this.states = null;
		this.isNew = false;
	}

	private void checkInfo(final Span info) {
		if (info.start == 0 || info.length != PageFile.roundUp(RecordPage.pageSize(this.schema))) {
			Exceptions.fail();
		}
	}

	@Override
	public void finish() {
		return;
	}

	private void putSlot(final short idx, final T value, final long extra, final short curIdx) {
		this.states.put(idx, SlotState.defaults());
		final int i = idx - 1;
		this.values[i] = value;
		this.extras[i] = extra;
		this.markFirst(curIdx);
	}

	/**
	 * Keeps the smallest 0-based row position changed since the last write; -1 means no key
	 * changed.
	 */
	private void markFirst(final short curIdx) {
		if (this.firstDirty == -1) {
			this.firstDirty = curIdx;
		} else if (this.firstDirty > curIdx) {
			this.firstDirty = curIdx;
		}
	}

	private void setExtra(final short key, final long newExtra) {
		SlotState state = this.states.get(key);
		// A slot with no state yet gets inserted false, so open writes only its long and skips its
		// value span.
		if (state == null) {
			state = new SlotState();
			state.inserted = false;
		}
		state.updated = true;
		this.states.put(key, state);
		final int i = key - 1;
		this.extras[i] = newExtra;
	}

	@Override
	public PageWriter open(final Page owner, final ByteBufferStream toc) {
		if (this.readOnly) {
			return Exceptions.fail();
		}
		this.readOnly = true;
		final SegmentRecorder cache = new SegmentRecorder(toc);
		if (this.isNew) {
			cache.stream.writeSegment(this.info);
		} else {
			cache.skip(Span.SIZE);
		}
		// Key positions before firstDirty are unchanged and skipped; keys from firstDirty + 1
		// onward are rewritten, then the unused key space is skipped. With no dirty key the whole
		// key area of 601 shorts is skipped.
		if (this.firstDirty != -1) {
			cache.skip(2 * this.firstDirty);
			cache.stream.writeShorts(this.keys, this.firstDirty + 1, this.count - this.firstDirty + 1);
			cache.skip((SlotIndex.size - this.count) * 2);
		} else {
			cache.skip(2 * (SlotIndex.size + 1));
		}
		final int rowLength = this.schema.getSize();
		if (rowLength < 1) {
			Exceptions.fail();
		}

		final EntryList<Short> slotList = new EntryList<Short>(this.states.keys());
		slotList.sort();
		int prev = 0;
		for (int xi = 0; xi < slotList.size(); ++xi) {
			final Short x = slotList.get(xi);
			final SlotState state = this.states.getRequired(x);
			final int free = x - prev - 1;
			if (free < 0) {
				Exceptions.fail();
			}
			cache.skip((rowLength + 4 + 4) * (free));
			prev = x;
			if (state.inserted) {
				final SpaceReservations.Reservation sp = new SpaceReservations.Reservation(
						cache.stream, rowLength);
				this.schema.DBObjectWriter(cache.stream, this.values[x - 1]);
				// Skips what the reservation reports as left, so the long starts after the full
				// rowLength span.
				cache.skip(sp.remaining());
			} else {
				cache.skip(rowLength);
			}
			if (state.updated) {
				cache.stream.writeLong(this.extras[x - 1]);
			} else {
				cache.skip(4 + 4);
			}
		}
		cache.skip((rowLength + 4 + 4) * (SlotIndex.size - prev));
		this.checkInfo(this.info);
		// Clearing these marks the page clean, the state the copy constructor requires.
		this.isNew = false;
		this.firstDirty = -1;
		this.states = null;
		return cache.finish(this.info);
	}

	@Override
	public Span getPage() {
		return this.info;
	}

	@Override
	public long getId() {
		return this.info.start;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		final short count = entries.size();
		sb.append("[").append(count).append("] ");
		for (int i = 1; i <= count; ++i) {
			sb.append(entries.getValue(i)).append(',');
		}
		return sb.toString();
	}
}

/*
 * Buffers row inserts and deletes for one table and applies them to its B-tree, keeping the
 * pending changes in order. commit applies the changes not yet applied to the base index with the
 * key comparator, and counts its progress in applied so that each change goes in once. A failure
 * is stored in result and throws, and every later commit throws again. persist replays the whole
 * list onto a working reader and clears the list on success. findByKey and openCursor commit
 * first, so they read the pending changes.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.E.CommitExpection;

@SuppressWarnings("unchecked")
public final class Transaction {
	TableAccessor<CachedValue> index;
	TableDef.IndexDef tableInfo;
	BoundedSerializer<CachedValue> source;
	AbstractComparator<CachedValue> keyComparator;
	AbstractComparator<CachedValue> valueComparator;
	KeyAccessor factory;

	RecordCursor<CachedValue> baseIndex;
	RecordCursor<CachedValue> workingIndex;

	static enum Action {
		Add, Remove
	}

	public static final class Change {
		public final CachedValue row;
		public final boolean isAdd;

		public Change(CachedValue row, boolean s) {
			this.row = row;
			this.isAdd = s;
		}
	}

	EntryList<Change> changes = null;
	/**
	 * Number of leading entries of changes already written to baseIndex; entries from this index
	 * on are pending.
	 */
	int applied;

	/**
	 * The value being applied and, when a removal took out a different row, that stored value;
	 * both go into the commit error message.
	 */
	Object currentValue;
	Object dbValue;

	public Transaction(CacheSession.Storage storage,
			TableDef.IndexDef tableInfo, IndexKeySerializer keySerializer,
			KeyAccessor factory) {
		this.index = TableAccessor.forKeyed(keySerializer, storage,
				tableInfo.name);
		this.tableInfo = tableInfo;
		this.source = keySerializer;
		this.txContext = tableInfo.storage;
		this.keyComparator = keySerializer.keyComparer;
		// getComparator hands out the value comparer for index queries.
		this.valueComparator = keySerializer.valueComparer;
		this.factory = factory;
		baseIndex = null;
		workingIndex = null;
		applied = 0;
	}

	public String getTableName() {
		return this.tableInfo.name;
	}

	public AbstractComparator<CachedValue> getComparator() {
		return this.valueComparator;
	}

	public <V> void insert(V value, Span stamp) {
		addChange(factory.toCell(value, stamp));
	}

	void addChange(CachedValue row) {
		if (changes == null) {
			changes = new EntryList<Change>();
		}
		changes.add(new Change(row, true));
	}

	public <V> void delete(V value, Span stamp) {
		final CachedValue cell = factory.toCell(value, stamp);
		if (changes == null) {
			changes = new EntryList<Change>();
		}
		changes.add(new Change(cell, false));
	}

	private CommitResult result = CommitResult.OK;
	public Span txContext;

	private boolean hasFailed() {
		if (result != CommitResult.OK) {
			return true;
		}
		return false;
	}

	private RecordCursor<CachedValue> throwCommitError() {
		// Builds the message from result, the table name and the two recorded values; the return
		// type lets callers write return throwCommitError().
		throw new CommitExpection(result + ":" + getTableName() + "  "
				+ EntryList.toDisplayString(currentValue) + " DB:"
				+ EntryList.toDisplayString(dbValue));
	}

	public RecordCursor<CachedValue> commit() {
		// A failure from an earlier commit persists, so this throws again before trying any
		// change.
		if (hasFailed()) {
			return throwCommitError();
		}
		result = this.applyChanges();
		if (hasFailed()) {
			return throwCommitError();
		}
		return baseIndex;
	}

	public RecordCursor<CachedValue> openPending() {
		if (workingIndex == null) {
			workingIndex = this.index.newReader();
		}
		return workingIndex;
	}

	public boolean hasUnapplied() {
		if (changes == null) {
			return false;
		}
		if (applied < changes.size()) {
			return true;
		}
		return false;
	}

	private CommitResult applyChanges() {
		if (baseIndex == null) {
			// The base cursor is created once and reused across commits.
			baseIndex = index.newCursor();
		}
		if (changes == null) {
			return CommitResult.OK;
		}

		if (applied < changes.size()) {
			BTree handle = TableAccessor.createHandle(baseIndex, txContext,
					keyComparator);
			// Stops at the first failing change without incrementing applied, so that change stays
			// pending.
			while (applied < changes.size()) {
				Change change = changes.get(applied);
				currentValue = change.row.getValue();
				if (change.isAdd) {
					CommitResult cResult = handle.insert(change.row);
					if (cResult != CommitResult.OK) {
						if (cResult == CommitResult.Duplicate) {
							return CommitResult.Duplicate;
						}
						Exceptions.fail();
					}
				} else {
					Result<CachedValue> removed = handle.remove(change.row);
					// A missing row and a row with another id both report Duplicate; for example,
					// removing id 7 when the removed row has id 9 stores that row's value in
					// dbValue.
					if (!removed.present) {
						return CommitResult.Duplicate;
					}
					if (removed.value.getId() != change.row.getId()) {
						dbValue = removed.value.getValue();
						return CommitResult.Duplicate;
					}
				}
				applied++;
			}
		}
		return CommitResult.OK;
	}

	boolean committing = false;

	public CommitResult persist() {
		if (hasFailed()) {
			return result;
		}
		// A second persist goes to Exceptions.fail(); committing is set even when there are no
		// changes.
		if (committing) {
			Exceptions.fail();
		}
		committing = true;
		if (this.changes == null) {
			return CommitResult.OK;
		}
		if (workingIndex == null) {
			workingIndex = index.newReader();
		}
		BTree handle = TableAccessor.createHandle(workingIndex, txContext,
				keyComparator);
		// Replays every change from the start onto the working reader, whatever applied holds.
		for (int i = 0; i < this.changes.size(); i++) {
			final Change change = this.changes.get(i);
			currentValue = change.row.getValue();
			if (change.isAdd) {
				CommitResult cResult = handle.insert(change.row);
				if (cResult != CommitResult.OK) {
					if (cResult == CommitResult.Duplicate) {
						return CommitResult.Duplicate;
					}
					Exceptions.fail();
				}
			} else {
				Result<CachedValue> removed = handle.remove(change.row);
				if (!removed.present) {
					return CommitResult.Duplicate;
				}
				if (removed.value.getId() != change.row.getId()) {
					return CommitResult.Duplicate;
				}
			}
		}
		// On success the buffer is dropped and applied is reset, so later commits start with no
		// pending changes.
		changes = null;
		applied = 0;
		return CommitResult.OK;
	}

	public Object getCurrentValue() {
		return currentValue;
	}

	private <K> Object toRowValue(final K key) {
		return factory.resolveKey(key);
	}

	public <K> CachedValue findByKey(final K key) {
		final RecordCursor<CachedValue> committed = commit();
		Object k = toRowValue(key);
		// The probe row holds only the resolved key with an empty span, and seek compares it with
		// the key comparator.
		CachedValue row = new CachedValue(Span.empty(), k);
		Result<CachedValue> v = TableAccessor.createHandle(committed,
				txContext, null).seek(keyComparator, row);
		if (v.present) {
			return v.value;
		}
		return null;
	}

	public IteratorProvider<CachedValue> openCursor(boolean ascending) {
		return TableAccessor.createHandle(commit(), txContext, null)
				.openCursor(ascending);
	}
}

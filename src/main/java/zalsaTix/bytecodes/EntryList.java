/*
 * Wraps an ArrayList as a growable list with index and value operations, sorting through an
 * optional AbstractComparator, and a ResettableIterator cursor so it can act as an
 * IteratorProvider. Constructors copy from another EntryList, a Collection, an array or an
 * IteratorProvider; the last two accept null and yield an empty list.
 */
package zalsaTix.bytecodes;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class EntryList<T> implements IteratorProvider<T>, Iterable<T> {
	private final ArrayList<T> list;

	/**
	 * Returns the backing list itself, so changes through it show in this EntryList.
	 */
	public Collection<T> asCollection() {
		return this.list;
	}

	public EntryList() {
		this.list = new ArrayList<T>();
	}

	public EntryList(final int cap) {
		this.list = new ArrayList<T>(cap);
	}

	@SuppressWarnings("unchecked")
	public EntryList(final EntryList<T> source) {
		// ArrayList.clone is shallow: the two lists share element references but not structure.
		this.list = (ArrayList<T>) source.list.clone();
	}

	public EntryList(final Collection<T> source) {
		this.list = new ArrayList<T>(source);
	}

	public EntryList(final IteratorProvider<T> source) {
		this();
		if (source != null) {
			for (final T n : CursorIterable.wrap(source)) {
				this.list.add(n);
			}
		}
	}

	public EntryList(final T[] source) {
		this.list = new ArrayList<T>();
		if (source != null) {
			for (final T n : source) {
				this.list.add(n);
			}
		}
	}

	@Override
	public String toString() {
		return this.list.toString();
	}

	@Override
	public Iterator<T> iterator() {
		return this.list.iterator();
	}

	public int size() {
		return this.list.size();
	}

	public void add(final T value) {
		this.list.add(value);
	}

	/**
	 * Removes the first element equal to t, if any.
	 */
	public void removeItem(final T t) {
		this.list.remove(t);
	}

	@SuppressWarnings("unchecked")
	public T[] toArray(final Class<T> type) {
		final T[] newArray = (T[]) Array.newInstance(type, this.list.size());
		return this.list.toArray(newArray);
	}

	public void sort() {
		this.sort(null);
	}

	public void sort(final AbstractComparator<T> comp) {
		EntryList.<T> sortList(this.list, comp);
	}

	public T get(final int idx) {
		return this.list.get(idx);
	}

	public void set(final int idx, final T value) {
		this.list.set(idx, value);
	}

	public void insert(final int idx, final T value) {
		this.list.add(idx, value);
	}

	/**
	 * Sorts a copy in an array and refills the list; with comp null the natural order is used, so
	 * elements must be Comparable. Arrays.sort on objects is stable, so equal elements keep their
	 * order.
	 */
	private static <E> void sortList(final List<E> list,
			final AbstractComparator<E> comp) {
		final Object[] a = list.toArray();
		if (comp == null) {
			Arrays.sort(a);
		} else {
			Arrays.sort(a, new Comparator<Object>() {
				@Override
				public int compare(final Object lhs, final Object rhs) {
					return comp.compare((E) lhs, (E) rhs);
				}
			});
		}
		list.clear();
		for (final Object a2 : a) {
			list.add((E) a2);
		}
	}

	public void removeAt(final int idx) {
		this.list.remove(idx);
	}

	public boolean contains(final T key) {
		return this.list.contains(key);
	}

	public void clear() {
		this.list.clear();
	}

	public void addAll(final Iterable<T> source) {
		// Another EntryList is added through its backing list in one call; any other Iterable
		// element by element.
		if (!(source instanceof EntryList<?>)) {
			for (final T n : source) {
				this.list.add(n);
			}
		} else {
			this.list.addAll(((EntryList<T>) source).list);
		}
	}

	@Override
	public ResettableIterator<T> getIterator() {
		return new ListCursor();
	}

	/**
	 * pos starts at -1 and hasMore steps it forward before checking bounds, so with two elements
	 * the calls yield true, true, false and current reads index 0 then 1.
	 */
	class ListCursor implements ResettableIterator<T> {

		int pos;

		ListCursor() {
			this.reset();
		}

		@Override
		public T current() {
			return EntryList.this.list.get(this.pos);
		}

		@Override
		public boolean hasMore() {
			++this.pos;
			if (this.pos < EntryList.this.list.size()) {
				return true;
			}
			return false;
		}

		@Override
		public void reset() {
			this.pos = -1;
		}
	}

	/**
	 * Object arrays become comma-joined text with nulls as [NULL], e.g. {"a", null} gives
	 * a,[NULL]; primitive arrays are not Object[] and fall through to their own toString.
	 */
	public static String toDisplayString(Object obj) {
		if (obj instanceof Object[]) {
			final StringBuilder sb = new StringBuilder();
			for (final Object c : (Object[]) obj) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(c == null ? "[NULL]" : c.toString());
			}
			return sb.toString();
		}
		if (obj == null) {
			obj = "[NULL]";
		}
		return obj.toString();
	}
}

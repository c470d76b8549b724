/*
 * Runs an index range scan. create splits the conditions through KeyRangeBuilder into start and
 * end keys plus a residual expression, and the query keeps rows inside the range that also satisfy
 * the residual. Bounds use the comparator passed in, and a missing bound leaves that end of the
 * scan open. getIterator hands this query to DelegatingIterator, and openFiltered builds a new
 * range cursor on each call.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprContext.ExprNode;
import zalsaTix.bytecodes.ExprNodes.NamedValueNode;

public class IndexQuery implements IteratorSource<CachedValue>,
		IteratorProvider<CachedValue> {
	RecordCursor<CachedValue> index;
	Span context;
	AbstractComparator<CachedValue> comparator;
	boolean ascending;
	CachedValue lower;
	CachedValue upper;
	Converter<CachedValue, Boolean> filter;

	public static IteratorProvider<CachedValue> create(
			RecordCursor<CachedValue> index, Span context, boolean ascending,
			NamedValueNode[] conditions,
			AbstractComparator<CachedValue> comparator) {
		KeyRangeBuilder builder = new KeyRangeBuilder(conditions);
		Result<KeyRangeBuilder.RangeResult> result = builder.buildRanges();
		// With no usable range the query yields nothing and never touches the index.
		if (!result.present) {
			return Cursor.empty();
		}
		CachedValue lower = result.value.startKey;
		CachedValue upper = result.value.endKey;
		final ExprNode residual = result.value.residual;
		Converter<CachedValue, Boolean> filter = null;
		if (residual != null) {
			filter = new Converter<CachedValue, Boolean>() {
				@Override
				public Boolean apply(CachedValue cell) {
					// The residual is evaluated with a row-only context, so it sees the row but no
					// session, and its result must be a Boolean.
					Object val = Evaluator.eval(residual, cell);
					return (Boolean) val;
				}
			};
		}
		return new IndexQuery(index, context, comparator, lower, upper, filter,
				ascending);
	}

	public IndexQuery(RecordCursor<CachedValue> index, Span context,
			AbstractComparator<CachedValue> comparator, CachedValue lower,
			CachedValue upper, Converter<CachedValue, Boolean> filter,
			boolean ascending) {
		this.index = index;
		this.context = context;
		this.comparator = comparator;
		this.lower = lower;
		this.upper = upper;
		this.filter = filter;
		this.ascending = ascending;
	}

	private IteratorProvider<CachedValue> buildRange() {
		// Each call creates a new handle; the scan comparator is set on each bound rather than on
		// the handle.
		BTree handle = TableAccessor.createHandle(index, context, null);
		BTreeReader.KeyBound lowerB = null;
		BTreeReader.KeyBound upperB = null;
		if (lower != null) {
			lowerB = new BTreeReader.KeyBound();
			lowerB.comparator = comparator;
			lowerB.key = lower;
		}
		if (upper != null) {
			upperB = new BTreeReader.KeyBound();
			upperB.comparator = comparator;
			upperB.key = upper;
		}
		return handle.getReader().openRangeCursor(lowerB, upperB, ascending);
	}

	public ResettableIterator<CachedValue> openFiltered() {
		// Without a residual the range cursor is returned bare, with no per-row filter.
		if (filter == null) {
			return buildRange().getIterator();
		}
		return new FilterCursor(buildRange(), filter).getIterator();
	}

	public ResettableIterator<CachedValue> getIterator() {
		return new DelegatingIterator<CachedValue>(this);
	}

	static final class FilterCursor extends FilteredCursor {
		Converter<CachedValue, Boolean> predicate;

		public FilterCursor(IteratorProvider<CachedValue> source,
				Converter<CachedValue, Boolean> predicate) {
			super(source);
			this.predicate = predicate;
		}

		protected boolean accept(CachedValue cell) {
			return predicate.apply(cell).booleanValue();
		}
	}
}

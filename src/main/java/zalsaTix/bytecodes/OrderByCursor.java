/*
 * Sorts rows by a list of order expressions. The first getIterator reads the whole source into a
 * list, sorts it and keeps it. Later calls iterate that same sorted list and do not read the
 * source again.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprNodes.OrderByNode;

public class OrderByCursor implements IteratorProvider<CachedValue> {

	IteratorProvider<CachedValue> source;
	EntryList<OrderByNode> orderBy;
	EvalContext context;
	EntryList<CachedValue> sorted;

	class OrderComparator extends AbstractComparator<CachedValue> {
		@Override
		public int compare(final CachedValue v1, final CachedValue v2) {
			// Keys are compared in list order and the first nonzero result decides; the shared
			// context's row is overwritten before each evaluation.
			for (int i = 0; i < orderBy.size(); i++) {
				OrderByNode by = orderBy.get(i);
				context.row = v1;
				Object p1 = Evaluator.eval(by.operand, context);
				context.row = v2;
				Object p2 = Evaluator.eval(by.operand, context);
				int r = Comparators.compare(p1, p2);
				if (r != 0) {
					// A true value keeps the comparison and false negates it, so keys 3 and 5 give
					// -1 ascending and 1 descending.
					if (by.value) {
						return r;
					} else {
						return 0 - r;
					}
				}
			}
			return 0;
		}
	}

	public static OrderByCursor of(IteratorProvider<CachedValue> source,
			Session context, EntryList<OrderByNode> orderBy) {
		return new OrderByCursor(source, context, orderBy);
	}

	public OrderByCursor(IteratorProvider<CachedValue> source,
			Session context, EntryList<OrderByNode> orderBy) {
		this.source = source;
		this.context = new EvalContext(context);
		this.orderBy = orderBy;
		this.sorted = null;
	}

	public ResettableIterator<CachedValue> getIterator() {
		if (sorted == null) {
			sorted = new EntryList<CachedValue>(32);
			for (CachedValue cell : CursorIterable.wrap(source)) {
				sorted.add(cell);
			}
			sorted.sort(new OrderComparator());
		}
		return sorted.getIterator();
	}
}

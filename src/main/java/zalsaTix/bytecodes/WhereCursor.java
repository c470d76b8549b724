/*
 * Keeps only rows whose condition evaluates to true, using one session context whose row is set to
 * each candidate before evaluation.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprContext.ExprNode;

public final class WhereCursor extends FilteredCursor {

	ExprNode condition;
	EvalContext context;

	public WhereCursor(IteratorProvider<CachedValue> source,
			Session context, ExprNode condition) {
		super(source);
		this.condition = condition;
		this.context = new EvalContext(context);
	}

	@Override
	protected boolean accept(CachedValue cell) {
		this.context.row = cell;
		return isTrue(Evaluator.eval(condition, this.context));
	}
}

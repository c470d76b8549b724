/*
 * Turns a query tree into a row pipeline: a TYPED root wraps a SELECT, whose FROM node carries the
 * clauses and the table field list. parsePlan gathers the WHERE, ORDER BY and LIMIT clauses.
 * compile then opens an index query on the table's committed rows and stacks a where filter, a
 * sort and a limit on it, in that order. The outer cursor converts each row to the requested type.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprContext.ExprNode;
import zalsaTix.bytecodes.ExprNodes.OrderByNode;
import zalsaTix.bytecodes.ExprNodes.FromNode;
import zalsaTix.bytecodes.ExprNodes.FieldListNode;
import zalsaTix.bytecodes.ExprNodes.NamedValueNode;
import zalsaTix.bytecodes.ExprNodes.LimitNode;
import zalsaTix.bytecodes.ExprNodes.SelectNode;
import zalsaTix.bytecodes.ExprNodes.TypedValueNode;
import zalsaTix.bytecodes.ExprNodes.WhereNode;

public final class QueryCompiler {

	public static <V> IteratorProvider<V> compile(Session database,
			ExprNode node) {
		return CastCompiler.compile(database, node);
	}

	static final class CastCompiler {

		@SuppressWarnings("unchecked")
		public static <V> IteratorProvider<V> compile(Session database,
				ExprNode node) {
			// Only a TYPED root is accepted; any other root fails.
			if (node.kind == NodeKind.TYPED) {
				TypedValueNode tvNode = new TypedValueNode(node);
				IteratorProvider<CachedValue> rows = TableCompiler.compile(
						database, tvNode.value);
				// A null row provider gives a null result instead of a cursor.
				if (rows != null) {
					return new ConvertCursor((Class<V>) tvNode.type, database,
							rows);
				}
				return null;
			}
			return Exceptions.fail();
		}
	}

	static class TableCompiler {

		public static IteratorProvider<CachedValue> compile(
				Session database, ExprNode node) {
			// The SELECT node's expression must be the FROM node that SelectCompiler reads.
			SelectNode tnode = new SelectNode(node);
			IteratorProvider<CachedValue> rows = new SelectCompiler(database,
					tnode.expression).compile();
			return rows;
		}
	}

	static class SelectCompiler {
		private final Session database;
		private final ExprNode node;

		public SelectCompiler(Session database, ExprNode node) {
			this.database = database;
			this.node = node;
		}

		public static class SelectPlan {
			public EntryList<OrderByNode> orderBy;
			public LimitNode limit;
			public WhereNode where;
		}

		/**
		 * Collects the select clauses. Multiple ORDER_BY_ASCENDING nodes add up in order, while a later
		 * LIMIT or WHERE replaces an earlier one.
		 */
		public static Result<SelectPlan> parsePlan(FromNode selectNode) {
			EntryList<OrderByNode> orderBy = null;
			LimitNode limit = null;
			WhereNode where = null;
			final ExprNode[] children = selectNode.condition.children;
			for (int i = 0; i < children.length; i++) {
				ExprNode exp = children[i];
				if (exp.kind == NodeKind.ORDER_BY_ASCENDING) {
					if (orderBy == null) {
						orderBy = new EntryList<OrderByNode>();
					}
					orderBy.add(new OrderByNode(exp));
				} else if (exp.kind == NodeKind.LIMIT) {
					limit = new LimitNode(exp);
				} else if (exp.kind == NodeKind.WHERE) {
					where = new WhereNode(exp);
					// Such a condition is evaluated once with no row, and its result must be a
					// Boolean. If it is false the whole plan is empty; if it is true it stays in
					// the plan and is still applied to each row.
					if (Literals.isEmptyCondition(where.operand)) {
						if (!((Boolean) Evaluator.eval(where.operand,
								(CachedValue) null)).booleanValue()) {
							return Result.empty();
						}
					}
				}
			}
			SelectPlan plan = new SelectPlan();
			plan.limit = limit;
			plan.orderBy = orderBy;
			plan.where = where;
			return Result.of(plan);
		}

		public IteratorProvider<CachedValue> compile() {
			FromNode selectNode = new FromNode(this.node);
			Result<SelectPlan> planr = parsePlan(selectNode);
			// An empty plan comes from a false constant WHERE, so no table is opened.
			if (!planr.present) {
				return Cursor.empty();
			}
			final EntryList<OrderByNode> orderBy = planr.value.orderBy;
			final LimitNode limit = planr.value.limit;
			final WhereNode where = planr.value.where;
			FieldListNode fieldListNode = new FieldListNode(
					selectNode.fallback);
			final NamedValueNode[] conditions = fieldListNode.fields;
			Transaction table = database.getTable(fieldListNode.name);
			// commit applies the table's pending changes before the scan and returns the committed
			// index; a failed commit throws.
			RecordCursor<CachedValue> committed = table.commit();
			Span context = table.txContext;
			boolean ascending = true;
			// The first condition's ascending flag sets the scan direction, and null means
			// ascending. conditions must hold at least one entry.
			if (conditions[0].ascending != null) {
				ascending = conditions[0].ascending;
			}
			IteratorProvider<CachedValue> rows = IndexQuery.create(committed,
					context, ascending, conditions, table.getComparator());
			// Order matters: the filter runs before sorting, and the limit counts rows after both,
			// so offset and limit pick from sorted, filtered rows.
			if (where != null) {
				rows = new WhereCursor(rows, this.database, where.operand);
			}
			if (orderBy != null && orderBy.size() > 0) {
				rows = OrderByCursor.of(rows, this.database, orderBy);
			}
			if (limit != null) {
				// lower is passed as the offset and upper as the row count.
				rows = new LimitCursor(rows, limit.lower, limit.upper);
			}
			return rows;
		}
	}
}

/*
 * Turns per-column conditions into start and end keys for a range scan, plus a residual condition
 * still to be checked. analyze reduces one condition tree to low and high bounds and a leftover
 * expression, using toEndpoint for column-versus-constant comparisons and merging bounds across
 * AND and OR. buildRanges runs analyze per column: one column gives scalar keys, several give
 * tuple keys filled from the leading columns. A null key leaves that side open.
 */
package zalsaTix.bytecodes;

public final class KeyRangeBuilder {
	public final static class RangeParts {
		public Endpoint lowBound;
		public Endpoint highBound;
		public ExprContext.ExprNode residual;

		/**
		 * Takes the high bound first and the low bound second, the reverse of the field order;
		 * every call in analyze follows this order.
		 */
		public RangeParts(Endpoint h, Endpoint l, ExprContext.ExprNode r) {
			this.highBound = h;
			this.lowBound = l;
			this.residual = r;
		}
	}

	public final static class RangeResult {
		public CachedValue startKey;
		public CachedValue endKey;
		public ExprContext.ExprNode residual;
	}

	public final static class Endpoint {
		public Object value;
		public boolean inclusive;

		public Endpoint(Object v, boolean inc) {
			this.value = v;
			this.inclusive = inc;
		}
	}

	/**
	 * minKey goes with an inclusive start or an exclusive end, and maxKey with an exclusive start
	 * or an inclusive end.
	 */
	static final Span minKey = Span.of(Long.MIN_VALUE, 0);
	static final Span maxKey = Span.of(Long.MAX_VALUE, 0);

	/**
	 * One entry per key column, in key order; each value holds that column's condition, and a bare
	 * COLUMN node gives no bound and no residual.
	 */
	private ExprNodes.NamedValueNode[] columns;

	private static class CompareOp extends NodeKind {
		protected CompareOp(int id, String name) {
			super(id, name);
		}
	}

	public KeyRangeBuilder(ExprNodes.NamedValueNode[] columns) {
		this.columns = columns;
	}

	public Result<RangeResult> buildRanges() {
		CachedValue start = null;
		CachedValue end = null;
		ExprContext.ExprNode residual = null;

		if (columns.length == 0) {
			// fail throws, so an empty column list never reaches the result.
			Exceptions.fail();
		} else if (columns.length == 1) {
			// Example: x >= 3 AND x < 9 gives start (minKey, 3), end (minKey, 9) and no residual.
			RangeParts parts = analyze(columns[0].value);

			// columns[0] is NamedValueNode here
			Endpoint lowB = parts.lowBound;
			if (lowB != null)
				start = new CachedValue(lowB.inclusive ? minKey : maxKey, lowB.value);

			Endpoint highB = parts.highBound;
			if (highB != null)
				end = new CachedValue(highB.inclusive ? maxKey : minKey, highB.value);

			residual = parts.residual;
		} else {
			Object[] startTuple = new Object[columns.length];
			Object[] endTuple = new Object[columns.length];
			boolean startInclusive = true;
			boolean endInclusive = true;
			boolean startIsSet = true;
			boolean endIsSet = true;

			// Example: a = 1, b > 5, c < 3 give an exclusive start tuple [1, 5, mark], an
			// inclusive end tuple [1, mark, mark] and residual b > 5 AND c < 3.
			for (int i = 0; i < columns.length; i++) {
				ExprNodes.NamedValueNode colNode = columns[i];
				// Unset slots stay equalsMark, so a tuple bound only fixes a leading run of columns.
				startTuple[i] = Tuples.Tuple.equalsMark;
				endTuple[i] = Tuples.Tuple.equalsMark;
				RangeParts parts = analyze(colNode.value);

				// Only the first column's analyzed residual is used; a later column's value that
				// is not a bare COLUMN joins the residual whole, even when it also set a tuple
				// slot.
				if (i == 0) {
					residual = parts.residual;
				} else if (colNode.value.kind != NodeKind.COLUMN) {
					if (residual == null) {
						residual = colNode.value;
					} else {
						// Combine using AND for tuple logic
						residual = ExprNodes.OperationNode.create(ExprContext.context, residual, CompareOp.AND,
								colNode.value);
					}
				}

				Endpoint lowEp = parts.lowBound;
				Endpoint highEp = parts.highBound;

				// Once a column lacks a low bound or has an exclusive one, later columns cannot
				// tighten the start tuple; the same holds for the end.
				if (startIsSet && startInclusive) {
					if (lowEp != null) {
						startTuple[i] = lowEp.value;
						startInclusive = lowEp.inclusive;
					} else {
						startIsSet = false;
					}
				}
				if (endIsSet && endInclusive) {
					if (highEp != null) {
						endTuple[i] = highEp.value;
						endInclusive = highEp.inclusive;
					} else {
						endIsSet = false;
					}
				}
			}

			// An inclusive all-equalsMark tuple bounds nothing, so that side stays open.
			if (startInclusive && Tuples.Tuple.isAllAny(startTuple)) {
				// This happens, for instance, when the first column has no low bound: nothing was
				// written and startInclusive is still true.
				start = null;
			} else {
				start = new CachedValue(startInclusive ? minKey : maxKey, startTuple);
			}

			if (endInclusive && Tuples.Tuple.isAllAny(endTuple)) {
				end = null;
			} else {
				end = new CachedValue(endInclusive ? maxKey : minKey, endTuple);
			}
		}

		RangeResult result = new RangeResult();
		result.residual = residual;
		result.endKey = end;
		result.startKey = start;
		return Result.of(result);
	}

	/**
	 * Returns null unless one operand is a COLUMN and the other a CONSTANT; the constant is
	 * evaluated without a row value. LESS and GREATER give exclusive endpoints.
	 */
	private static Result<Endpoint> toEndpoint(ExprNodes.OperationNode op) {
		boolean inc = op.operator == CompareOp.EQUAL || op.operator == CompareOp.LESS_EQUAL
				|| op.operator == CompareOp.GREATER_EQUAL;

		// The present flag records whether the column is on the left; it decides which side of the
		// range the constant bounds.
		if (op.left.kind == NodeKind.COLUMN && op.right.kind == NodeKind.CONSTANT) {
			Endpoint ep = new Endpoint(Evaluator.eval(op.right, (CachedValue) null), inc);
			return new Result<Endpoint>(true, ep);
		}
		if (op.right.kind == NodeKind.COLUMN && op.left.kind == NodeKind.CONSTANT) {
			Endpoint ep = new Endpoint(Evaluator.eval(op.left, (CachedValue) null), inc);
			return new Result<Endpoint>(false, ep);
		}
		return null;
	}

	@SuppressWarnings({ "incomplete-switch", "null" })
	private static RangeParts analyze(ExprContext.ExprNode node) {
		if (node.kind == NodeKind.COLUMN) {
			return new RangeParts(null, null, null);
		}

		if (node.kind.isOperator()) {
			ExprNodes.OperationNode op = new ExprNodes.OperationNode(node);
			Endpoint lowB = null;
			Endpoint highB = null;
			ExprContext.ExprNode resid = null;

			int cmp;
			if (op.operator == CompareOp.EQUAL) {
				Result<Endpoint> epR = toEndpoint(op);
				if (epR != null) {
					return new RangeParts(epR.value, epR.value, null);
				}
			} else if (op.operator == CompareOp.LESS || op.operator == CompareOp.LESS_EQUAL) {
				Result<Endpoint> epR = toEndpoint(op);
				if (epR != null) {
					// col < c bounds the high side, c < col the low side; the GREATER branch
					// mirrors this.
					if (epR.present)
						return new RangeParts(epR.value, null, null);
					return new RangeParts(null, epR.value, null);
				}
			} else if (op.operator == CompareOp.GREATER || op.operator == CompareOp.GREATER_EQUAL) {
				Result<Endpoint> epR = toEndpoint(op);
				if (epR != null) {
					if (epR.present)
						return new RangeParts(null, epR.value, null);
					return new RangeParts(epR.value, null, null);
				}
			} else if (op.operator == CompareOp.AND) {
				// If either side is an empty condition, the AND falls through and is kept whole as
				// residual without bounds.
				if (Literals.isEmptyCondition(op.right) || Literals.isEmptyCondition(op.left)) {
				} else {
					RangeParts rangeL = analyze(op.left);
					RangeParts rangeR = analyze(op.right);

					lowB = rangeL.lowBound;
					highB = rangeL.highBound;
					resid = rangeL.residual;

					// Intersection keeps the smaller high and larger low, and a tie resolves to
					// exclusive if either side is. Example: x >= 3 AND x > 5 leaves low 5
					// exclusive.
					if (highB != null) {
						if (rangeR.highBound != null) {
							cmp = Comparators.compare(highB.value, rangeR.highBound.value);
							if (cmp > 0 || (cmp == 0 && highB.inclusive)) {
								highB = rangeR.highBound;
							}

						}
					} else {
						highB = rangeR.highBound;
					}
					if (lowB != null) {
						if (rangeR.lowBound != null) {
							cmp = Comparators.compare(lowB.value, rangeR.lowBound.value);
							if (cmp < 0 || (cmp == 0 && lowB.inclusive)) {
								lowB = rangeR.lowBound;
							}
						}
					} else {
						lowB = rangeR.lowBound;
					}

					if (resid == null) {
						resid = rangeR.residual;
					} else if (rangeR.residual != null) {
						resid = ExprNodes.OperationNode.create(ExprContext.context, resid, CompareOp.AND,
								rangeR.residual);
					}

					return new RangeParts(highB, lowB, resid);

				}
			} else if (op.operator == CompareOp.OR) {
				if (Literals.isEmptyCondition(op.right) || Literals.isEmptyCondition(op.left)) {
				} else {
					RangeParts rangeL = analyze(op.left);
					RangeParts rangeR = analyze(op.right);

					lowB = rangeL.lowBound;
					highB = rangeL.highBound;

					// Union keeps the larger high and smaller low, prefers inclusive on ties, and
					// drops a bound either side lacks. Example: x < 3 OR x > 7 ends with no
					// bounds.
					if (highB != null) {
						if (rangeR.highBound != null) {
							cmp = Comparators.compare(highB.value, rangeR.highBound.value);
							if (cmp < 0 || (cmp == 0 && (highB.inclusive == false))) {
								highB = rangeR.highBound;
							}

						} else {
							highB = null;
						}
					}
					if (lowB != null) {
						if (rangeR.lowBound != null) {
							cmp = Comparators.compare(lowB.value, rangeR.lowBound.value);
							if (cmp > 0 || (cmp == 0 && (lowB.inclusive == false))) {
								lowB = rangeR.lowBound;
							}
						} else {
							lowB = null;
						}
					}

					// OR bounds only enclose both branches, so the whole node stays as residual.
					return new RangeParts(highB, lowB, node);

				}
			}
		}

		// Anything else, including comparisons toEndpoint cannot use, gives no bounds and the node
		// as residual.
		return new RangeParts(null, null, node);
	}
}

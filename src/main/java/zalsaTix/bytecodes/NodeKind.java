/*
 * Defines node and operator kinds as shared instances, each with a byte code and a label used in
 * tree dumps; the code compares kinds with ==. Operator kinds override evaluate to turn two
 * evaluated operands into a boolean, and the base evaluate goes to Exceptions.fail.
 */
package zalsaTix.bytecodes;

public class NodeKind {
	/**
	 * Constructor codes are narrowed to a byte, and isOperator compares these codes.
	 */
	public final byte code;

	private final String label;

	protected NodeKind(int code, String label) {
		this.code = (byte) code;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	public static final NodeKind NONE = new NodeKind(0, "None");
	public static final NodeKind VARIANTS = new NodeKind(1, "Variants");
	public static final NodeKind CONSTRAINTS = new NodeKind(2, "Constraints");
	public static final NodeKind CONSTANT = new NodeKind(3, "Constant");
	public static final NodeKind TYPED = new NodeKind(4, "Cast");
	public static final NodeKind SELECT = new NodeKind(5, "Select");
	public static final NodeKind TEXT = new NodeKind(8, "LoadCloumn");
	public static final NodeKind COLUMN = new NodeKind(9,
			"LoadCloumnFromIndex");
	public static final NodeKind FROM = new NodeKind(10, "From");
	public static final NodeKind FIELD_LIST = new NodeKind(11, "TableIndex");
	public static final NodeKind NAMED = new NodeKind(12, "IndexColumn");
	public static final NodeKind PARAMETER = new NodeKind(13, "Arg");
	public static final NodeKind WHERE = new NodeKind(14, "Where");
	public static final NodeKind ORDER_BY_ASCENDING = new NodeKind(15,
			"OrderByAscending");
	public static final NodeKind LIMIT = new NodeKind(16, "Limit");
	public static final NodeKind FUNCTION = new NodeKind(17,
			"FunctionExpression");

	/**
	 * OP_BEGIN and OP_END only mark the operator range; isOperator excludes both, so operators
	 * must take codes 21 to 29.
	 */
	public static final NodeKind OP_BEGIN = new NodeKind(20, "op_BeginNo");
	public static final NodeKind AND = new NodeKind(21, "&&") {
		@Override
		public boolean evaluate(final Object v1, final Object v2) {
			// Both operands are unboxed, so each must be a non-null Boolean; the evaluator
			// evaluates both sides of AND before this.
			if ((Boolean) v1 && (Boolean) v2) {
				return true;
			}
			return false;
		}
	};

	public static final NodeKind OR = new NodeKind(22, "||") {
		@Override
		public boolean evaluate(final Object v1, final Object v2) {
			// Both operands are unboxed here as well; the evaluator has already returned true when
			// the left side is true.
			if (!(Boolean) v1 && !(Boolean) v2) {
				return false;
			}
			return true;
		}
	};

	public static final NodeKind EQUAL = new NodeKind(23, "==") {
		@Override
		public boolean evaluate(final Object v1, final Object v2) {
			// Uses Comparators.compare, where null sorts first, so null == null is true and null <
			// 5 is true.
			if (Comparators.compare(v1, v2) == 0) {
				return true;
			}
			return false;
		}
	};

	public static final NodeKind NOT_EQUAL = new NodeKind(24, "!=") {
		@Override
		public boolean evaluate(final Object v1, final Object v2) {
			if (Comparators.compare(v1, v2) != 0) {
				return true;
			}
			return false;
		}
	};
	public static final NodeKind LESS = new NodeKind(25, "<") {
		@Override
		public boolean evaluate(final Object v1, final Object v2) {
			if (Comparators.compare(v1, v2) < 0) {
				return true;
			}
			return false;
		}
	};

	public static final NodeKind LESS_EQUAL = new NodeKind(26, "<=") {
		@Override
		public boolean evaluate(final Object v1, final Object v2) {
			if (Comparators.compare(v1, v2) <= 0) {
				return true;
			}
			return false;
		}
	};

	public static final NodeKind GREATER = new NodeKind(27, ">") {
		@Override
		public boolean evaluate(final Object v1, final Object v2) {
			if (Comparators.compare(v1, v2) > 0) {
				return true;
			}
			return false;
		}
	};
	public static final NodeKind GREATER_EQUAL = new NodeKind(28, ">=") {
		@Override
		public boolean evaluate(final Object v1, final Object v2) {
			if (Comparators.compare(v1, v2) >= 0) {
				return true;
			}
			return false;
		}
	};

	public static final NodeKind OP_END = new NodeKind(30, "op_EndNo");

	public boolean isOperator() {
		// Example: EQUAL has code 23, which lies between 20 and 30, so it counts; FUNCTION at 17
		// does not.
		if (code > OP_BEGIN.code && code < OP_END.code) {
			return true;
		}
		return false;
	}

	/**
	 * Non-operator kinds have no evaluation.
	 */
	public boolean evaluate(final Object v1, final Object v2) {
		return Exceptions.fail();
	}
}

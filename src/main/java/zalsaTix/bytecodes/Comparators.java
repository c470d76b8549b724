/*
 * Applies an operator kind to two values, and orders values with null before every non-null value
 * and otherwise by the left value's compareTo.
 */
package zalsaTix.bytecodes;

public final class Comparators {
	public static boolean evaluate(Object left, NodeKind operator, Object right) {
		return operator.evaluate(left, right);
	}

	@SuppressWarnings("unchecked")
	public static int compare(Object left, Object right) {
		if (left == null) {
			if (right == null) {
				return 0;
			}
			return -1;
		}
		if (right == null) {
			return 1;
		}
		return ((Comparable<Object>) left).compareTo(right);
	}
}

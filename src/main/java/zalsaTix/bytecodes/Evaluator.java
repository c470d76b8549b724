/*
 * Evaluates an expression tree against one row by recursion and returns the plain value of
 * constants, columns read by position or name, function calls and binary operators. Operator nodes
 * evaluate the left side and then the right, and pass both to NodeKind.evaluate. OR is the
 * exception: it stops when its left side is already true. Every recursive call shares one
 * EvalContext for the row and the session.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprContext.Attribute;
import zalsaTix.bytecodes.ExprContext.ExprNode;
import zalsaTix.bytecodes.ExprNodes.FunctionCallNode;
import zalsaTix.bytecodes.ExprNodes.IntNode;
import zalsaTix.bytecodes.ExprNodes.OperationNode;
import zalsaTix.bytecodes.ExprNodes.TextNode;

public final class Evaluator {

	/**
	 * Any non-Boolean, null included, counts as false, so OR then also evaluates its right side.
	 */
	private static boolean asBoolean(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return false;
	}

	public static Object eval(ExprNode exp, CachedValue tuple) {
		return eval(exp, new EvalContext(tuple));
	}

	public static Object eval(ExprNode exp, EvalContext context) {
		if (exp.kind == NodeKind.CONSTANT) {
			Object o = ((Attribute<?>) exp).getValue();
			return o;
		}
		if (exp.kind == NodeKind.COLUMN) {
			int cols = IntNode.readValue(exp);
			// Index -1 means the whole row value rather than one entry of getValues().
			if (cols == -1) {
				return context.row.getValue();
			}
			return context.row.getValues()[cols];
		}
		if (exp.kind == NodeKind.TEXT) {
			String fieldName = TextNode.getText(exp);
			// "*" yields the whole field map instead of one field.
			if (fieldName.equals("*")) {
				return context.row.getMap(context.database);
			}
			return context.row.getMap(context.database).BGetValue(fieldName);
		}
		if (exp.kind == NodeKind.FUNCTION) {
			final FunctionCallNode functionNode = new FunctionCallNode(exp);
			FunctionWrapper wrapper = (FunctionWrapper) functionNode.function;
			int argsc = functionNode.arguments.length;
			// ensureArgs supplies the array; arguments fill positions 0 to argsc-1 in order, and
			// execute receives the count with it.
			final Object[] args = wrapper.ensureArgs(argsc);
			for (int i = 0, j = argsc; i < j; i++) {
				ExprNode arg = functionNode.arguments[i];
				Object val = eval(arg, context);
				args[i] = val;
			}
			Object result = wrapper.execute(argsc, args);
			return result;
		}

		if (exp.kind.isOperator()) {
			OperationNode oNode = new OperationNode(exp);
			Object op1 = eval(oNode.left, context);
			if (oNode.operator == NodeKind.OR && asBoolean(op1)) {
				return true;
			}
			Object op2 = eval(oNode.right, context);
			return Comparators.evaluate(op1, oNode.operator, op2);
		}

		return Exceptions.fail();
	}
}

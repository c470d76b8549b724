/*
 * Walks, rewrites, searches and prints expression trees. forEachNode and rewrite are the general
 * traversals, and findIndexName uses forEachNode to find the table node. dump renders the indented
 * text that ExprNode.toString returns.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprContext.Attribute;
import zalsaTix.bytecodes.ExprContext.ExprNode;

public final class Transformer {

	public static void forEachNode(ExprContext.ExprNode node,
			final Converter<ExprContext.ExprNode, Boolean> visitor) {
		// Visits only descendants, not node itself, in pre-order; a false from the visitor skips
		// that child's subtree.
		if (node.children != null) {
			for (final ExprContext.ExprNode child : node.children) {
				if (visitor.apply(child).booleanValue()) {
					forEachNode(child, visitor);
				}
			}
		}
	}

	public static ExprContext.ExprNode rewrite(ExprContext.ExprNode node,
			Converter<ExprContext.ExprNode, ExprContext.ExprNode> rewriter) {
		ExprContext.ExprNode replaced = rewriter.apply(node);
		// A non-null replacement is returned as it is, without rewriting inside it.
		if (replaced != null) {
			return replaced;
		}
		ExprContext.ExprNode[] newChildren = null;
		if (node.children != null) {
			newChildren = new ExprContext.ExprNode[node.children.length];
			for (int i = 0; i < newChildren.length; ++i) {
				newChildren[i] = rewrite(node.children[i], rewriter);
			}
		}
		// Otherwise a new node is built even when nothing changed; null children stay null and
		// constants keep their value.
		return node.withChildren(newChildren);
	}

	public static String findIndexName(ExprContext.ExprNode node) {
		ExprContext.ExprNode root = node;
		// One-element array so the anonymous visitor can hand the name back. It stays null when no
		// FIELD_LIST node is found.
		final String[] names = new String[1];
		forEachNode(root, new Converter<ExprContext.ExprNode, Boolean>() {
			@Override
			public Boolean apply(ExprContext.ExprNode child) {
				if (child.kind == NodeKind.FIELD_LIST) {
					ExprNodes.FieldListNode tableIndexNode = new ExprNodes.FieldListNode(
							child);
					names[0] = tableIndexNode.name;
					// Do not descend into the table node; other branches are still searched, so a
					// later FIELD_LIST overwrites the name.
					return false;
				}
				return true;
			}
		});
		return names[0];
	}

	public static String dump(ExprNode exp, int indent) {
		StringBuilder str = new StringBuilder();
		// Each node starts on a new line with two spaces per indent level; AND over constants 1
		// and 2 prints "\r\n&& \r\n  [ 1 ] \r\n  [ 2 ] ".
		str.append("\r\n");
		for (int i = 0; i < indent; i++) {
			str.append("  ");
		}
		if (exp == null) {
			// A null node returns only this marker, without the newline and indent built above.
			return " [ ExpNULL ] ";
		}
		if (exp.kind == NodeKind.TEXT) {
			ExprNodes.TextNode textNode = new ExprNodes.TextNode(exp);
			str.append(exp.kind.toString()).append(" ");

			str.append("[").append(textNode.text).append("]  ");
		} else if (exp.kind == NodeKind.TYPED) {
			ExprNodes.TypedValueNode typedValue = new ExprNodes.TypedValueNode(
					exp);
			str.append(exp.kind.toString()).append(" ");
			str.append("[").append(typedValue.type).append("]");

			str.append(dump(typedValue.value, indent + 1));
		} else if (exp.kind == NodeKind.PARAMETER) {
			ExprNodes.ParameterNode paramNode = new ExprNodes.ParameterNode(exp);
			str.append(exp.kind.toString()).append(" ");
			str.append("[").append(paramNode.name).append("]");
		} else if (exp.kind == NodeKind.CONSTANT) {
			// Constants print only their bracketed value, with no kind label.
			Object o = ((Attribute<?>) exp).getValue();
			str.append("[ ");
			str.append(o);
			str.append(" ]");
		} else {
			// Any other kind prints its label and then each child one level deeper.
			str.append(exp.kind.toString()).append(" ");
			if (exp.children != null) {
				for (ExprNode ivalue : exp.children) {
					str.append(dump(ivalue, indent + 1)).append(" ");
				}
			}
		}
		return str.toString();
	}
}

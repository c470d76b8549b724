/*
 * Rewrites a query tree whose left side carries a String attribute so that work an index already
 * covers is removed, and throws otherwise. The root is viewed as a FromNode whose fallback
 * supplies the index fields. matchesIndexPrefix decides once whether the ascending order-by nodes
 * follow those fields. Each condition child is then kept, dropped or, for WHERE, stripped of
 * conjuncts found in index field values, and the rebuilt FromNode goes through bindIndex, which
 * turns index-field names into positions.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprContext.Attribute;
import zalsaTix.bytecodes.ExprContext.ExprNode;
import zalsaTix.bytecodes.ExprNodes.OrderByNode;
import zalsaTix.bytecodes.ExprNodes.FieldListNode;
import zalsaTix.bytecodes.ExprNodes.NamedValueNode;
import zalsaTix.bytecodes.ExprNodes.TextNode;
import zalsaTix.bytecodes.ExprNodes.WhereNode;

public final class ConditionRewriter {
	ExprContext owner;
	ExprNode root;

	ExprNodes.FromNode context;

	public ConditionRewriter(ExprContext owner, ExprNode root) {
		this.root = root;
		this.context = new ExprNodes.FromNode(root);
		this.owner = owner;
	}

	private final static class BoolOp extends NodeKind {
		protected BoolOp(int id, String name) {
			super(id, name);
		}
	}

	public ExprNode rewrite() {
		Attribute idx = context.left.attribute(String.class);
		if (idx != null) {
			ExprNodes.FieldListNode keyObj = new ExprNodes.FieldListNode(context.fallback);
			EntryList<ExprNode> list = new EntryList<ExprNode>();
			// Decided once for the whole condition: when the order keys line up with the index
			// fields, every boolean node is dropped below.
			boolean skipNamedCols=matchesIndexPrefix(context.condition.children, keyObj.fields);
			for (ExprNode nd : context.condition.children) {
				ExprNode rn = nd;
				// Only ascending order-by nodes are removed, and only when skipNamedCols holds;
				// kinds other than WHERE pass through unchanged.
				if (nd.kind == NodeKind.ORDER_BY_ASCENDING && skipNamedCols) {
					rn = null;
				} else if (nd.kind == NodeKind.WHERE) {
					rn = simplify(nd, keyObj);
				}
				// A WHERE whose conjuncts are all covered simplifies to null and is left out, like
				// a skipped order-by node.
				if (rn != null) {
					list.add( rn);
				}
			}
			ExprNode cdt = context.condition.withChildren(list.toArray(ExprNode.class));
			// The variants are left empty; index-field text nodes in the rebuilt tree are
			// then bound to positions.
			ExprNode rv= ExprNodes.FromNode.create(owner, context.left, ExprNodes.FromNode.createVariants(owner),
					cdt, context.fallback);
			return bindIndex(owner, rv, keyObj.fields);
		}
		// fail always throws, so a left side without a String attribute aborts the rewrite.
		return Exceptions.fail();
	}

	// Replaces text nodes naming an index field with that field's position (-1 for a single-field index).
	private static ExprNode bindIndex(final ExprContext owner, ExprNode nd, final NamedValueNode[] nvs) {
		return Transformer.rewrite(nd, new Converter<ExprNode, ExprNode>() {
			@Override
			public ExprNode apply(ExprNode item) {
				if (item.kind == NodeKind.TEXT) {
					ExprNodes.TextNode tn = new ExprNodes.TextNode(item);
					// The first field whose name equals the text wins; e.g. fields [a, b] turn
					// text b into 1.
					for (int i = 0; i < nvs.length; i++) {
						if (tn.text.equals(nvs[i].name)) {
							if (nvs.length == 1) {
								return ExprNodes.IntNode.create(owner, -1);
							}
							return ExprNodes.IntNode.create(owner, i);
						}
					}
					return null;
				}
				return null;
			}
		});
	}

	/**
	 * Gathers the ascending order-by children in order, ignoring other kinds; returns null if an
	 * operand is not text or the direction flag changes between keys, and an empty list when there
	 * are none.
	 */
	private EntryList<ExprNodes.OrderByNode> collectOrderKeys(ExprNode[] nodes) {
		Boolean lastAscending = null;
		EntryList<ExprNodes.OrderByNode> result = new EntryList<ExprNodes.OrderByNode>();
		for (ExprNode nd : nodes) {
			if (nd.kind == NodeKind.ORDER_BY_ASCENDING) {
				ExprNodes.OrderByNode bn = new ExprNodes.OrderByNode(nd);
				if (bn.operand.kind != NodeKind.TEXT) {
					return null;
				}
				if (lastAscending != null && bn.value != lastAscending) {
					return null;
				}
				lastAscending = bn.value;
				result.add( bn);
			}
		}
		return result;
	}

	/**
	 * True only for an EQUAL with one PARAMETER and one TEXT operand, in either order.
	 */
	private boolean isColumnEquality(ExprNode nd) {
		if (nd.kind.isOperator()) {
			ExprNodes.OperationNode op = new ExprNodes.OperationNode(nd);
			if (op.operator == NodeKind.EQUAL) {
				if ((op.left.kind == NodeKind.PARAMETER || op.right.kind == NodeKind.PARAMETER) && //
						(op.left.kind == NodeKind.TEXT || op.right.kind == NodeKind.TEXT)) {
					return true;
				}
			}
		}
		return false;
	}

	// 判断等值条件是否按索引字段顺序匹配（起始位置之前只允许列等式），匹配时可跳过条件中的这些节点。
	private boolean matchesIndexPrefix(ExprNode[] nodes, NamedValueNode[] indexFields) {
		EntryList<OrderByNode> orderKeys = collectOrderKeys(nodes);
		if (orderKeys == null || orderKeys.size() < 1) {
			return false;//必须包含至少一个等值条件
		}
		int offset = -1;
		boolean prefixMatched = false;
		// Identify prefix start offset using the first order key
		TextNode firstKey = new TextNode(orderKeys.get(0).operand);
		// Example: fields [a, b, c], where a's value is a = ? and the first key is b, stop at
		// offset 1; any other value for a returns false before b is reached.
		for (int i = 0; i < indexFields.length; i++) {
			NamedValueNode ifd = indexFields[i];
			if (ifd.name.equals(firstKey.text)) {
				offset = i;
				prefixMatched = true;
				break;
			}
			// fields before the match are skipped only if their value is a column equality
			if (isColumnEquality(ifd.value)) {
				continue;
			}
			return false;
		}
		if (!prefixMatched) {
			return false;
		}
		// Example: four index fields and a first match at offset 2 leave room for two order keys;
		// a third fails.
		if (orderKeys.size() > indexFields.length - offset) {
			return false;// more order keys than remaining capacity
		}

		// Key k must equal field offset+k in both name and direction, so keys b asc, c asc match
		// fields b asc, c asc but not c asc, b asc.
		for (int k = offset; k < offset + orderKeys.size(); k++) {
			NamedValueNode ifd = indexFields[k];
			// A field with no ascending flag never matches, so the prefix cannot be skipped.
			if (ifd.ascending == null || ifd.ascending.booleanValue() != orderKeys.get(k - offset).value) {
				return false;
			}
			TextNode name = new TextNode(orderKeys.get(k - offset).operand);
			if (!ifd.name.equals(name.text)) {
				return false;
			}
		}
		return true;
	}

	private ExprNode simplify(ExprNode node, FieldListNode ks) {
		ExprNode uop = new WhereNode(node).operand;
		EntryList<ExprNode> singles = collectConjuncts(ks);
		ExprNode result = stripCovered(uop, singles);
		if (result != null) {
			result = WhereNode.create(owner, result);
		}
		return result;
	}

	// 递归剔除已被索引字段覆盖的条件。
	private ExprNode stripCovered(ExprNode node, EntryList<ExprNode> singles) {
		if (singles.contains(node)) {
			return null;
		}
		// Only AND nodes are split; an OR or other operator stays whole even if one side is
		// covered. Example: (x AND y) AND z with x and y covered returns z.
		if (node.kind.isOperator()) {
			ExprNodes.OperationNode op = new ExprNodes.OperationNode(node);
			if (op.operator == BoolOp.AND) {
				ExprNode lnext = stripCovered(op.left, singles);
				ExprNode rnext=stripCovered(op.right, singles);
				if(lnext==null) return rnext; 
				if(rnext==null) return lnext;
				return ExprNodes.OperationNode.create(owner, lnext, BoolOp.AND,
						rnext);
			}
		}
		return node;
	}

	private EntryList<ExprNode> collectConjuncts(FieldListNode keys) {
		EntryList<ExprNode> result = new EntryList<ExprNode>();
		for (NamedValueNode keyField : keys.fields) {
			collectConjunctsInto(keyField.value, result);
		}

		return result;
	}

	/**
	 * Adds the node before its parts, so a field value x AND y yields x AND y, x and y, and a
	 * matching whole AND is removed in one step.
	 */
	private void collectConjunctsInto(ExprNode node, EntryList<ExprNode> target) {

		target.add( node);

		if (node.kind.isOperator()) {
			ExprNodes.OperationNode op = new ExprNodes.OperationNode(node);
			if (op.operator == BoolOp.AND) {
				collectConjunctsInto(op.left, target);
				collectConjunctsInto(op.right, target);
			}
		}
	}

}

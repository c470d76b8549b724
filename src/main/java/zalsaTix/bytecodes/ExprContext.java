/*
 * Builds expression trees, where ExprNode pairs a kind with a child array and Attribute is a
 * CONSTANT leaf holding a value. A shared instance serves as the factory, and withChildren copies
 * a node with new children while keeping its kind.
 */
package zalsaTix.bytecodes;

public class ExprContext {
	public static final ExprContext context = new ExprContext();

	public <T> Attribute<T> attribute(T value) {
		return new Attribute<T>(value);
	}

	public ExprNode node(NodeKind op, ExprNode... children) {
		return new ExprNode(op, children);
	}

	public static class ExprNode {
		public final NodeKind kind;
		public final ExprNode[] children;

		public ExprNode(NodeKind op, ExprNode... children) {
			this.kind = op;
			this.children = children;
		}

		public ExprNode withChildren(ExprNode[] newChildren) {
			return new ExprNode(kind, newChildren);
		}

		@SuppressWarnings("unchecked")
		public <T> Attribute<T> attribute(Class<T> type) {
			// Returns this only for an Attribute whose non-null value is an instance of type;
			// otherwise null.
			if (this instanceof Attribute) {
				Object val = ((Attribute<?>) this).value;
				if (val != null && type.isAssignableFrom(val.getClass())) {
					return (Attribute) this;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return Transformer.dump(this, 0);
		}
	}

	public static final class Attribute<T> extends ExprNode {

		public final T value;

		public Attribute(T value) {
			super(NodeKind.CONSTANT);
			this.value = value;
		}

		@Override
		public ExprNode withChildren(ExprNode[] newChildren) {
			return new Attribute<T>(value);
		}

		public Object getValue() {
			return value;
		}
	}
}

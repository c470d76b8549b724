/*
 * Wraps the expression tree's node kinds in small reader and builder types. Each constructor that
 * takes a node first checks its kind, reporting a mismatch through Message.UnexpectedExpression.
 * It then pulls the parts from fixed child positions, unwrapping Attribute values by cast. The
 * static create methods assemble children with ctx.node and ctx.attribute in the layout those
 * constructors read. Builders compose: FieldListNode builds its children through
 * NamedValueNode.build, FromNode.rewrite appends terms to a FROM's CONSTRAINTS, and
 * ParameterNode.bind walks a finished tree swapping PARAMETER nodes for argument attributes.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IFunction;
import zalsaTix.bytecodes.ExprContext.Attribute;
import zalsaTix.bytecodes.ExprContext.ExprNode;

// Node shapes of the expression tree: each type reads a node of its kind and builds new ones.
public abstract class ExprNodes {
    /**
     * Wraps a SELECT node whose single child is the expression it applies to.
     */
    public static final class SelectNode {
        public static final String WILDCARD = "*";
        public final ExprNode expression;

        public SelectNode(ExprNode node) {
            if (NodeKind.SELECT != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.SELECT, node.kind);
            }
            // Only the first child is kept; further children of the SELECT are not read, and a
            // SELECT with no children ends in ArrayIndexOutOfBoundsException.
            expression = node.children[0];
        }

        public static ExprNode create(ExprContext ctx, ExprNode expression, TableRegistry index) {
            // The SELECT's child is whatever IndexChooser.build returns for this expression and
            // registry, not the caller's node.
            expression = new IndexChooser(ctx, expression, index).build();
            return ctx.node(NodeKind.SELECT, expression);
        }
    }

    /**
     * Child layout of a NAMED node: name attribute, value node, ascending attribute.
     */
    public static final class NamedValueNode {
        public final String name;
        public final ExprNode value;
        /**
         * Null when the caller gave no ascending flag, which the two-argument constructor and
         * create overload both leave unset.
         */
        public final Boolean ascending;

        public NamedValueNode(String name, ExprNode value, Boolean ascending) {
            this.name = name;
            this.value = value;
            this.ascending = ascending;
        }

        public NamedValueNode(String name, ExprNode value) {
            this(name, value, null);
        }

        public NamedValueNode(ExprNode node) {
            if (NodeKind.NAMED != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.NAMED, node.kind);
            }
            // Child 0 must be an Attribute holding a String, and child 2 an Attribute whose value
            // is a Boolean or null; the cast to Boolean keeps null intact.
            name = (String) ((Attribute) node.children[0]).value;
            value = node.children[1];
            ascending = (Boolean) ((Attribute) node.children[2]).value;
        }

        public ExprNode build(ExprContext ctx) {
            return create(ctx, this.name, this.value, this.ascending);
        }

        public static ExprNode create(ExprContext ctx, String name, ExprNode value) {
            return create(ctx, name, value, null);
        }

        public static ExprNode create(ExprContext ctx, String name, ExprNode value, Boolean ascending) {
            // The ascending attribute is added even when the flag is null, so every NAMED node
            // built here has three children and the reading constructor can always take child 2.
            return ctx.node(NodeKind.NAMED, ctx.attribute(name), value, ctx.attribute(ascending));
        }
    }

    /**
     * Child layout of a FIELD_LIST: an optional name attribute, then one NAMED node per field.
     */
    public static final class FieldListNode {
        public String name;
        public NamedValueNode[] fields;

        public FieldListNode(ExprNode node) {
            if (NodeKind.FIELD_LIST != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.FIELD_LIST, node.kind);
            }
            // A FIELD_LIST with no children, as createEmpty makes, skips this block and leaves
            // name at its default null.
            if (node.children.length > 0) {
                Attribute a = (Attribute) node.children[0];
                // A null child in the name slot gives a null name instead of a
                // NullPointerException.
                if (a != null) {
                    name = (String) a.value;
                } else {
                    name = null;
                }
            }

            // With only the name child, fields is null rather than an empty array, so callers must
            // check it; four children give three fields read from children 1 to 3.
            if (node.children.length > 1) {
                fields = new NamedValueNode[node.children.length - 1];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new NamedValueNode(node.children[1 + i]);
                }
            } else {
                fields = null;
            }
        }

        /**
         * Null or zero fields fail, so this method never yields a FIELD_LIST with just a name;
         * createEmpty builds an empty one, and that has no name child at all.
         */
        public static ExprNode create(ExprContext ctx, String name, NamedValueNode... fs) {
            ExprNode[] children = null;
            if (fs != null && fs.length > 0) {
                children = new ExprNode[fs.length];
                for (int i = 0; i < children.length; i++) {
                    // Each field becomes its NAMED node through build, which keeps its ascending
                    // flag, null included.
                    children[i] = fs[i].build(ctx);
                }
            }
            if (children == null) {
                return Exceptions.fail();
            }
            // the name attribute goes in front of the fields
            return ctx.node(NodeKind.FIELD_LIST, ArrayConcat.insert(children, 0, new ExprNode[]{ctx.attribute(name)}));
        }

        public static ExprNode createEmpty(ExprContext ctx) {
            // No children at all, not even a name attribute; FieldListNode reads this as name null
            // and fields null.
            return ctx.node(NodeKind.FIELD_LIST, new ExprNode[]{});
        }

    }

    /**
     * Child layout of a FROM node: left attribute, VARIANTS, CONSTRAINTS condition, FIELD_LIST
     * fallback.
     */
    public static final class FromNode {
        public ExprNode left;
        public ExprNode right;
        public ExprNode condition;
        public ExprNode fallback;

        /**
         * Reads the four children in the order create writes them; a node with fewer than four
         * children ends in ArrayIndexOutOfBoundsException.
         */
        public FromNode(ExprNode node) {
            if (NodeKind.FROM != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.FROM, node.kind);
            }
            left = node.children[0];
            right = node.children[1];
            condition = node.children[2];
            fallback = node.children[3];
        }

        /**
         * Gives a name an empty VARIANTS, an empty CONSTRAINTS and, through the four-argument
         * create, an empty FIELD_LIST.
         */
        private static ExprNode withDefaults(ExprContext ctx, ExprNode node) {
            return create(ctx, node, createVariants(ctx), ctx.node(NodeKind.CONSTRAINTS, new ExprNode[]{}));
        }

        public static ExprNode create(ExprContext ctx, String name) {
            // A name containing a space is rejected through Message.InvalidName and its result
            // returned, the same rule TextNode.create applies.
            if (name.contains(" ")) {
                return Message.InvalidName.raise(new Object[]{name});
            }
            // The name becomes an Attribute, which passes the left check in the five-argument
            // create; create(ctx, "orders") gives FROM(orders, VARIANTS[], CONSTRAINTS[],
            // FIELD_LIST[]).
            return withDefaults(ctx, ctx.attribute(name));
        }

        /**
         * Here left must already be a FROM node; its first three parts are kept and right
         * becomes the new fallback, which must be a FIELD_LIST.
         */
        public static ExprNode create(ExprContext ctx, ExprNode left, ExprNode right) {
            // The constructor reports when left is not a FROM node.
            FromNode from = new FromNode(left);
            // The old fallback, child 3, is dropped and right takes its place.
            return create(ctx, from.left, from.right, from.condition, right);
        }

        /**
         * Produces an empty VARIANTS node.
         */
        public static ExprNode createVariants(ExprContext ctx) {
            return ctx.node(NodeKind.VARIANTS, new ExprNode[]{});
        }

        public static ExprNode create(ExprContext ctx, ExprNode left, ExprNode right, ExprNode condition) {
            return create(ctx, left, right, condition, null);
        }

        public static ExprNode create(ExprContext ctx, ExprNode left, ExprNode right, ExprNode condition, ExprNode fallback) {
            // The three-part overload always arrives here with null, so a FROM built without a
            // fallback gets an empty FIELD_LIST.
            if (null == fallback) {
                fallback = FieldListNode.createEmpty(ctx);
            }
            // All four parts are checked before building: left must be an Attribute, and the
            // others must be exactly VARIANTS, CONSTRAINTS and FIELD_LIST.
            if (!(left instanceof Attribute) || right.kind != NodeKind.VARIANTS || condition.kind != NodeKind.CONSTRAINTS || fallback.kind != NodeKind.FIELD_LIST) {
                return Exceptions.fail();
            }
            return ctx.node(NodeKind.FROM, left, right, condition, fallback);
        }

        /**
         * Appends one ORDER_BY_ASCENDING, WHERE or LIMIT term to the condition and rebuilds the node; PARAMETER
         * and every other kind fail.
         */
        public static ExprNode rewrite(ExprContext ctx, ExprNode node, ExprNode value) {
            if (NodeKind.FROM != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.FROM, node.kind);
            }
            if (value.kind == NodeKind.PARAMETER) {
                return Exceptions.fail();
            }
            if (value.kind != NodeKind.ORDER_BY_ASCENDING && value.kind != NodeKind.WHERE && value.kind != NodeKind.LIMIT) {
                return Exceptions.fail();
            }
            // Only the first three children are taken and the rebuild goes through the three-part
            // create, so an existing fallback is not carried over and the result holds an empty
            // FIELD_LIST.
            ExprNode left = node.children[0];
            ExprNode right = node.children[1];
            ExprNode condition = node.children[2];

            // New terms go last and earlier ones keep their order: CONSTRAINTS [WHERE] plus a
            // LIMIT becomes [WHERE, LIMIT].
            return FromNode.create(ctx, left, right, ctx.node(NodeKind.CONSTRAINTS, ArrayConcat.concat(condition.children, new ExprNode[]{value})));
        }

        /**
         * Adds the condition terms of the given kind to buffer in stored order, without clearing
         * buffer first; for [WHERE a, LIMIT, WHERE b] and WHERE it adds a, then b.
         */
        public void collect(NodeKind type, EntryList<ExprNode> buffer) {
            for (ExprNode k : condition.children) {
                if (k.kind == type) {
                    buffer.add(k);
                }
            }
        }

    }

    public static final class FunctionCallNode {
        public final IFunction function;
        public final ExprNode[] arguments;

        public FunctionCallNode(ExprNode node) {
            if (NodeKind.FUNCTION != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.FUNCTION, node.kind);
            }
            // Child 0 must be an Attribute holding the IFunction; children 1 onward are the
            // arguments, so a one-child node gives an empty array and a childless one ends in
            // NegativeArraySizeException.
            function = (IFunction) (((Attribute) node.children[0]).value);
            arguments = new ExprNode[node.children.length - 1];
            ArrayCopy.copy(node.children, 1, arguments, 0, arguments.length);
        }

        public static ExprNode create(ExprContext ctx, ExprNode node, ExprNode... params) {
            // The callee is accepted when it is a PARAMETER, which bind can later replace with an
            // argument attribute, or when its IFunction attribute lookup is non-null; anything
            // else fails.
            if (node.kind != NodeKind.PARAMETER && node.attribute(IFunction.class) == null) {
                return Exceptions.fail();
            }

            // The callee goes first and the params follow in order, the layout FunctionCallNode's
            // constructor reads.
            return ctx.node(NodeKind.FUNCTION, ArrayConcat.concat(new ExprNode[]{node}, params));
        }

    }

    public static final class OperationNode {
        public final ExprNode left;
        public final ExprNode right;
        public final NodeKind operator;

        /**
         * A non-operator node sets the fields to null and NONE before reporting, so the final
         * fields are assigned on both branches.
         */
        public OperationNode(ExprNode node) {
            if (!node.kind.isOperator()) {
                left = null;
                right = null;
                operator = NodeKind.NONE;
                Message.UnexpectedExpression.raise(new Object[]{"ET.*", node.kind});
            } else {
                left = node.children[0];
                right = node.children[1];
                operator = node.kind;
            }
        }

        /**
         * Here node is only a template for its operator kind; its children are not used, and the
         * new node has a and b as its two children.
         */
        public static ExprNode create(ExprContext ctx, ExprNode node, ExprNode a, ExprNode b) {
            if (!node.kind.isOperator()) {
                return Exceptions.fail();
            }
            return ctx.node(node.kind, a, b);
        }

        public static <T> ExprNode create(ExprContext ctx, ExprNode node, NodeKind type, T value) {
            // The plain value is wrapped as an Attribute and becomes the right operand, with node
            // on the left.
            return create(ctx, node, type, ctx.attribute(value));
        }

        /**
         * Unlike the three-node overload, node itself is the left operand and type gives the
         * operator.
         */
        public static ExprNode create(ExprContext ctx, ExprNode node, NodeKind type, ExprNode other) {
            if (!type.isOperator()) {
                Exceptions.fail();
            }
            return ctx.node(type, node, other);
        }
    }

    /**
     * Child layout of a TYPED node: class attribute, then the SELECT expression it types.
     */
    public static final class TypedValueNode {
        public final Class<?> type;
        public final ExprNode value;

        public static <T> ExprNode create(Class<T> type, ExprContext ctx, ExprNode expression) {
            // Only a SELECT can be typed; the class attribute goes first, so the constructor finds
            // it at child 0.
            if (expression.kind != NodeKind.SELECT) {
                Message.UnexpectedExpression.raise(NodeKind.SELECT, expression.kind);
            }
            Attribute a = ctx.attribute(type);
            return ctx.node(NodeKind.TYPED, a, expression);
        }

        public TypedValueNode(ExprNode node) {
            if (NodeKind.TYPED != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.TYPED, node.kind);
            }
            value = node.children[1];
            type = (Class<?>) ((Attribute) node.children[0]).value;
        }
    }

    /**
     * Child layout of a LIMIT node: lower and upper Long attributes.
     */
    public static final class LimitNode {

        public final long lower;
        public final long upper;

        public LimitNode(ExprNode node) {
            if (NodeKind.LIMIT != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.LIMIT, node.kind);
            }
            // Both children must be Attributes holding Long; a null value fails on unboxing with
            // NullPointerException.
            lower = (Long) ((Attribute) node.children[0]).value;
            upper = (Long) ((Attribute) node.children[1]).value;
        }

        public static ExprNode create(ExprContext ctx, ExprNode lower, ExprNode upper) {
            // A missing upper bound is stored as the attribute -1L; lower is passed through as
            // given, so it must be an Attribute of Long for LimitNode to read it back.
            if (null == upper) {
                upper = ctx.attribute(-1L);
            }
            return ctx.node(NodeKind.LIMIT, lower, upper);
        }

    }

    public static final class TextNode {

        /**
         * Reads child 0 without checking the node kind, unlike the constructor.
         */
        public static String getText(ExprNode node) {
            return (String) ((Attribute) node.children[0]).value;
        }

        public final String text;

        public static ExprNode create(ExprContext ctx, String text) {
            // Text with a space is rejected through Message.InvalidName and its result returned.
            if (text.contains(" ")) {
                return Message.InvalidName.raise(new Object[]{text});
            }
            Attribute a = ctx.attribute(text);
            return ctx.node(NodeKind.TEXT, a);
        }

        public TextNode(ExprNode node) {
            if (NodeKind.TEXT != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.TEXT, node.kind);
            }
            text = (String) ((Attribute) node.children[0]).value;
        }

    }

    /**
     * Reads and builds COLUMN nodes whose single child is an Integer attribute.
     */
    public static final class IntNode {
        public static final int NONE = -1;
        public final int value;

        public IntNode(ExprNode node) {
            if (NodeKind.COLUMN != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.COLUMN, node.kind);
            }
            value = (Integer) ((Attribute) node.children[0]).value;
        }

        /**
         * Same read as the constructor, but without the kind check.
         */
        public static int readValue(ExprNode node) {
            return (Integer) ((Attribute) node.children[0]).value;
        }

        public static ExprNode create(ExprContext ctx, int value) {
            Attribute a = ctx.attribute(value);
            return ctx.node(NodeKind.COLUMN, a);
        }

    }

    public static final class OrderByNode {
        public final ExprNode operand;
        public final boolean value;

        public OrderByNode(ExprNode node) {
            if (NodeKind.ORDER_BY_ASCENDING != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.ORDER_BY_ASCENDING, node.kind);
            }
            operand = node.children[0];
            // The Boolean is unboxed, so a null flag attribute throws NullPointerException.
            value = (Boolean) ((Attribute) node.children[1]).value;
        }

        /**
         * Builds the wrapper directly, with no node and no kind check.
         */
        public OrderByNode(ExprNode operand, boolean value) {
            this.operand = operand;
            this.value = value;
        }

        public static ExprNode create(ExprContext ctx, ExprNode operand, boolean value) {
            // Operand first and flag attribute second, the order the node constructor reads.
            return ctx.node(NodeKind.ORDER_BY_ASCENDING, operand, ctx.attribute(value));
        }
    }

    public static final class WhereNode {

        public final ExprNode operand;

        public WhereNode(ExprNode node) {
            if (NodeKind.WHERE != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.WHERE, node.kind);
            }
            operand = node.children[0];
        }

        public static ExprNode create(ExprContext ctx, ExprNode operand) {
            return ctx.node(NodeKind.WHERE, operand);
        }

    }

    public static final class ParameterNode {
        public String name;

        public ParameterNode(ExprNode node) {
            if (NodeKind.PARAMETER != node.kind) {
                Message.UnexpectedExpression.raise(NodeKind.PARAMETER, node.kind);
            }
            name = (String) ((Attribute) node.children[0]).value;
        }

        /**
         * The name is stored as given; bind parses it with Integer.parseInt, so only names such as
         * "0" or "2" can be bound.
         */
        public static ExprNode create(ExprContext ctx, String name) {
            Attribute a = ctx.attribute(name);
            return ctx.node(NodeKind.PARAMETER, a);
        }

        // Replaces each parameter node by the argument at the index its name spells.
        public static ExprNode bind(final ExprContext ctx, ExprNode node, final Object args[]) {
            return Transformer.rewrite(node, new Converter<ExprNode, ExprNode>() {

                @Override
                public ExprNode apply(ExprNode n) {
                    if (n.kind == NodeKind.PARAMETER) {
                        ParameterNode p = new ParameterNode(n);
                        // Name "2" picks args[2]; a non-numeric name throws NumberFormatException,
                        // and an index outside args throws ArrayIndexOutOfBoundsException.
                        Object v = args[Integer.parseInt(p.name)];
                        // IFunction arguments are wrapped in FunctionWrapper before becoming the
                        // attribute; any other value, null included, goes to ctx.attribute
                        // directly.
                        if (v instanceof IFunction) {
                            FunctionWrapper x = new FunctionWrapper((IFunction) v);
                            return ctx.attribute(x);
                        }
                        return ctx.attribute(v);
                    }
                    // Nodes of every other kind make apply return null.
                    return null;
                }
            });
        }

    }

}

/*
 * Extracts from a parsed query what index selection needs: the table name, the leading order-by
 * columns with their directions, the where-clause conditions grouped per column, and every column
 * name the where clause mentions. All of it is computed once in the constructor and left in public
 * fields for the caller to read. Grouping folds AND-joined conditions on the same column into one
 * expression. Parts of the where clause that do not reduce to a single column are left out.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprContext.*;
import zalsaTix.bytecodes.ExprNodes.*;

public final class Literals {

    final ExprContext context;
    private final ExprNode condition;

    public String table;
    /**
     * Order-by columns in query order, each carrying the direction value from its order node. It
     * is never null and is empty when there is no usable order-by.
     */
    public EntryList<NamedValueNode> keyConditions;
    /**
     * Per-column conditions from the where clause, or null when none can be extracted.
     */
    public NamedValueNode[] selectKeys;
    /**
     * Every text node name found in the where clause, with duplicates kept, or null when there are
     * none.
     */
    public EntryList<String> columns;

    public Literals(ExprContext context, ExprNode query) {
        this.context = context;
        this.condition = query;
        this.table = null;
        this.keyConditions = new EntryList<>();
        this.selectKeys = null;
        this.columns = null;
        analyze();
    }

    /**
     * Order-by children add key conditions up to the first one whose operand is not a plain text
     * node; later order-by children are then ignored. A second where child is treated as an error.
     */
    private void analyze() {
        var root = new FromNode(condition);

        // The from node's left side carries the table name as a string attribute.
        table = root.left.attribute(String.class).value;
        var cond = root.condition;
        boolean keyEnd = false;
        boolean whereEnd = false;
        for (var child : cond.children) {
            if (!keyEnd && child.kind == NodeKind.ORDER_BY_ASCENDING) {
                var order = new OrderByNode(child);
                var node = order.operand;
                if (node.kind == NodeKind.TEXT) {
                    var colname = new TextNode(node).text;
                    this.keyConditions.add(new NamedValueNode(colname, node, order.value));
                } else {
                    keyEnd = true;
                }
            }

            if (child.kind == NodeKind.WHERE) {
                if (!whereEnd) {
                    whereEnd = true;
                    selectKeys = extractRange(child);
                    var names = new EntryList<String>();

                    // Records every text node the traversal visits, so a column mentioned twice is
                    // listed twice.
                    Transformer.forEachNode(child, new Converter<ExprNode, Boolean>() {
                        @Override
                        public Boolean apply(ExprNode input) {
                            if (input.kind == NodeKind.TEXT) {
                                var colname = new TextNode(input).text;
                                names.add(colname);
                            }
                            return true;
                        }
                    });
                    this.columns = names.size() > 0 ? names : null;
                } else {
                    Exceptions.fail();
                }
            }
        }
    }

    /**
     * A where condition built only from constants and parameters yields no keys.
     */
    private NamedValueNode[] extractRange(ExprNode node) {
        var unode = new WhereNode(node);
        if (isEmptyCondition(unode.operand)) {
            return null;
        }
        return extractAndKeys(unode.operand);
    }

    /**
     * A condition on one column becomes a single entry, an AND merges the entries of both sides,
     * and any other operator yields null. When only one side of an AND yields entries, those are
     * returned alone. For example, (a > 1 AND b < 2) AND a < 5 gives [a: (a > 1) AND (a < 5), b: b
     * < 2].
     */
    private NamedValueNode[] extractAndKeys(ExprNode node) {
        var colname = extractName(node);
        if (colname != null) {
            return new NamedValueNode[] { new NamedValueNode(colname, node) };
        }

        if (node.kind.isOperator()) {

            var op = new OperationNode(node);
            if (op.operator == NodeKind.AND) {
                var la = extractAndKeys(op.left);
                var lb = extractAndKeys(op.right);

                if (la == null) {
                    return (lb);
                }
                if (lb == null) {
                    return (la);
                }
                // Conditions on the same column are merged with AND
                var bl = new EntryList<>(lb);
                // bl is a copy of the right side's entries so that matched ones can be removed,
                // leaving only the right-side columns absent on the left to be appended.
                for (int i = 0; i < la.length; i++) {
                    var dups = new EntryList<Integer>();
                    var fa = la[i];
                    for (int k = 0; k < bl.size(); k++) {
                        var fb = bl.get(k);
                        if (fa.name.equals(fb.name)) {
                            fa = new NamedValueNode(fa.name, OperationNode.create(context, fa.value, NodeKind.AND, fb.value));
                            dups.add(k);
                        }
                    }

                    la[i] = (fa);
                    for (Integer bi : dups) {
                        bl.removeAt(bi);
                    }
                }

                return (ArrayConcat.concat(la, bl.toArray(NamedValueNode.class)));
            }
        }

        return (null);
    }

    /**
     * Names the single column an expression constrains. That is either a field comparison, a
     * comparison whose other side is constant-only, or an AND/OR whose two sides name the same
     * column; for example, a = 1 OR a = 2 gives a. Not-equal expressions never name a column.
     */
    private String extractName(ExprNode node) {
        var name = extractField(node);
        if (name != null) {
            return name;
        }

        if (node.kind.isOperator() && node.kind != NodeKind.NOT_EQUAL) {
            var op = new OperationNode(node);
            if (isEmptyCondition(op.right)) {
                return extractName(op.left);
            }
            if (isEmptyCondition(op.left)) {
                return extractName(op.right);
            }

            if (op.operator == NodeKind.AND || op.operator == NodeKind.OR) {
                var ra = extractName(op.left);
                var rb = extractName(op.right);

                if (ra != null && ra.equals(rb)) {
                    return ra;
                }
            }
        }

        return null;

    }

    /**
     * A bare text node gives its text. An operator gives the text of its text operand only when
     * the other operand is constant-only; for example, a = ? gives a.
     */
    private String extractField(ExprNode node) {
        if (node.kind == NodeKind.TEXT) {
            return new TextNode(node).text;
        }

        if (node.kind == NodeKind.NOT_EQUAL) {
            return null;
        }

        if (isEmptyCondition(node)) {
            return null;
        }

        if (node.kind.isOperator()) {

            var op = new OperationNode(node);
            if (op.left.kind == NodeKind.TEXT && isEmptyCondition(op.right)) {
                return extractField(op.left);
            }
            if (op.right.kind == NodeKind.TEXT && isEmptyCondition(op.left)) {
                return extractField(op.right);
            }

        }
        return null;
    }

    /**
     * True for constants, parameters and operator trees whose leaves are all constants or
     * parameters; any other leaf makes it false.
     */
    public static boolean isEmptyCondition(ExprNode node) {
        if (node.kind != NodeKind.CONSTANT && node.kind != NodeKind.PARAMETER) {
            if (node.kind.isOperator()) {
                var op = new OperationNode(node);
                if (isEmptyCondition(op.left) && isEmptyCondition(op.right)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

}

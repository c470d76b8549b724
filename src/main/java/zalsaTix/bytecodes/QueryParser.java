/*
 * Turns query text of the form "from table [where cond] [order by cols] [limit start[, end]]" into
 * an expression tree. The text is split into clauses by keyword, and the where clause is parsed
 * into groups joined by & and |. Each leaf is then parsed into a comparison between values, where
 * a value is a column name, a ? parameter or a bracket list. Parameters are numbered from 0 by a
 * counter held in the parser instance, and compile makes a new parser for each query text. compile
 * caches the bound tree per query string in the current version's name cache, and bindParams later
 * fills in the parameter values.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprContext.*;
import zalsaTix.bytecodes.ExprNodes.*;

public class QueryParser {
    private final String query;
    /**
     * Next parameter number; each nextParam call advances it.
     */
    private int paramIndex;

    public QueryParser(String query) {
        this.query = query;
        paramIndex = 0;

    }

    /**
     * Returns a parameter node named by the current counter, giving "0", then "1", and so on.
     */
    private ExprNode nextParam() {
        var s = Integer.toString(paramIndex++);
        return ParameterNode.create(ExprContext.context, s);
    }

    /**
     * Returns null when the session has no version or an empty one. Otherwise it reuses the cached
     * tree for the exact query string; on a miss it parses the text, binds it to the registry and
     * stores the result.
     */
    public static ExprNode compile(String str, Session sh) {

        var ds = sh.getVersion();
        if (ds == null || ds.count() == 0) {
            return null;
        }
        var map = ds.getNameCache();
        var val = map.get(str);
        if (val != null) {
            return val;
        }
        var parser = new QueryParser(str);
        val = parser.bindCacheKey(ds);

        if (val == null) {
            Exceptions.fail();
        }

        map.put(str, val);

        return val;
    }

    /**
     * Parses the text and wraps it in a select node built against the registry.
     */
    private ExprNode bindCacheKey(TableRegistry registry) {
        var ir = parseQuery();
        ir = SelectNode.create(ExprContext.context, ir, registry);
        return ir;
    }

    /**
     * Fills the cached tree's parameter nodes from params and wraps the result as a typed value of
     * clazz.
     */
    public static <T> ExprNode bindParams(Class<T> clazz, ExprNode cacheKey, Object[] params) {

        var ir = ParameterNode.bind(ExprContext.context, cacheKey, params);

        ir = TypedValueNode.create(clazz, ExprContext.context, ir);
        return ir;
    }

    /**
     * Adds clauses to the from node in a fixed order: the where clause, then each order-by column,
     * then the limit. The where clause's parameters are therefore numbered before those of
     * order-by and limit.
     */
    public ExprNode parseQuery() {
        // Trim and remove multiple spaces
        var query = this.query.trim().replace("   ", " ").replace("  ", " ");

        // Keywords are matched case-sensitively and with their spaces, so the query must start
        // with lowercase "from ".
        if (!query.startsWith(keywords[0])) {
            return Message.UnexpectedExpression.raise(new Object[] { "from", query });
        }

        // Slots 0 to 3 hold the table text and the where, order-by and limit clause texts; a
        // clause that is absent leaves its slot null.
        var split = splitClauses(query);
        ExprNode queryNode = FromNode.create(ExprContext.context, split[0].trim()); // Table name

        // where clause
        if (split[1] != null) {
            var whereNode = parseExpression(split[1]);
            var condNode = WhereNode.create(ExprContext.context, whereNode);
            queryNode = FromNode.rewrite(ExprContext.context, queryNode, condNode);
        }

        // sort order clause
        if (split[2] != null) {
            String col = null;
            StringBuilder key = null;
            // Commas split the order-by list, but a bracket list such as [a, ?] has commas of its
            // own. Pieces from one containing '[' up to one containing ']' are therefore rejoined
            // into key and parsed as one column. A second '[' before the list closes is a syntax
            // error. For example, "name desc, [a, ?] asc" yields "name" descending and "[a, ?]"
            // ascending.
            for (var k : split[2].trim().split(",")) {
                if (k.indexOf('[') > -1) {
                    if (key != null) {
                        return Message.QuerySyntax.raise(new Object[] { split[2] });
                    }
                    if (k.indexOf(']') > -1) {
                        col = k.trim();
                    } else {
                        key = new StringBuilder(k);
                        continue;
                    }
                }
                if (col == null) {
                    if (key != null) {
                        key.append(',').append(k);

                        if (k.indexOf(']') > -1) {
                            col = key.toString().trim();
                            key = null;
                        } else {
                            continue;
                        }
                    } else {
                        col = k;
                    }
                }

                if (col != null) {
                    // Strip an explicit " asc" suffix
                    String ascSuffix = " asc";
                    if (col.endsWith(ascSuffix)) {
                        col = col.substring(0, col.length() - ascSuffix.length()).trim();
                    }

                    // Default to ascending unless "desc" is specified
                    boolean isAsc = true;
                    // Only text longer than " desc" can carry the suffix, so a column text of
                    // "desc" alone stays ascending.
                    if (col.length() > descSuffix.length()) {
                        // Check if it end with "desc"
                        isAsc = col.lastIndexOf(descSuffix) != col.length() - descSuffix.length();
                        if (!isAsc) {
                            // If it is "a desc", NOT "adesc" because it is ended by word boundary
                            // Remove suffix "desc" then
                            col = col.substring(0, col.length() - descSuffix.length());
                        }
                    }

                    var orderNode = parseExpression(col);
                    var orderByNode = OrderByNode.create(ExprContext.context, orderNode, isAsc);
                    queryNode = FromNode.rewrite(ExprContext.context, queryNode, orderByNode);
                }
                // Reset so that the next comma piece starts a fresh column.
                col = null;
            }
        }

        // The limit text is "start" or "start, end", where each part is a whole number or a ?
        // parameter; anything else is a syntax error. For example, "10, ?" gives a constant start
        // of 10 and a parameter end.
        if (split[3] != null) {
            ExprNode startNode = null, endNode = null;
            var limit = split[3].split(",");
            for (int i = 0; i < limit.length; i++) {
                limit[i] = limit[i].trim();
            }
            try {
                var startVal = Long.parseLong(limit[0]);
                startNode = ExprContext.context.attribute(startVal);
            } catch (Exception e) {
                if (limit[0].charAt(0) == '?') {
                    startNode = nextParam();
                } else {
                    return Message.QuerySyntax.raise(new Object[] { split[3] });
                }
            }

            if (limit.length > 1) {
                try {
                    long endValue = Long.parseLong(limit[1]);
                    endNode = ExprContext.context.attribute(endValue);
                } catch (Exception e) {
                    if (limit[1].charAt(0) == '?') {
                        endNode = nextParam();
                    } else {
                        return Message.QuerySyntax.raise(new Object[] { split[3] });
                    }
                }
            }

            var limitNode = LimitNode.create(ExprContext.context, startNode, endNode);
            queryNode = FromNode.rewrite(ExprContext.context, queryNode, limitNode);
        }

        return queryNode;
    }

    /**
     * Wrapping the text in parentheses lets parseGroup read it as one group. A stray ')' ends the
     * group early and leaves pos short of the length. For example, "a = 1)" becomes "(a = 1))",
     * the scan stops at position 7 of 8, and a syntax error is raised.
     */
    private ExprNode parseExpression(String expr) {
        // Wrap the expression in a group so the group parser consumes it whole
        int[] pos = new int[1];
        expr = "(" + expr + ")";
        var condNode = parseGroup(expr, pos, expr.length());

        // The whole input must have been consumed
        if (pos[0] != expr.length()) {
            return Message.QuerySyntax.raise(new Object[] { expr });
        }

        return resolveParams(condNode);
    }

    /**
     * The group tree's leaves are raw text attributes, and each string-valued attribute is
     * replaced by the comparison parsed from it.
     */
    private ExprNode resolveParams(ExprNode exprNode) {

        var rewriter = Transformer.rewrite(exprNode, new Converter<ExprNode, ExprNode>() {

            @Override
            public ExprNode apply(ExprNode input) {
                if (input instanceof Attribute) {
                    Object val = ((Attribute<?>) input).getValue();
                    if (val instanceof String) {
                        return parseCondition((String) val);
                    }
                }
                return null;
            }

        });

        return rewriter;
    }

    /**
     * Splits at the first operator found: the text before it is the left value, and the text after
     * the operator is the right value. Any later operator characters stay in the right text, and
     * text with no operator becomes one value. For example, "age >= ?" finds '>' at index 4
     * followed by '=', giving GREATER_EQUAL with left "age " and right " ?".
     */
    private ExprNode parseCondition(String cond) {
        int l = 0, r = cond.length();
        // A trailing space gives a last operator a next character to read; r ends at the text.
        cond = cond + " ";
        NodeKind op = SqlOperators.NONE;
        String left = null, right = null;
        for (int i = 0; i < r; i++) {
            int step = 0;
            switch (cond.charAt(i)) {
                // A '!' must be followed by '='; a lone '!' raises a syntax error.
                case '!': {
                    op = (cond.charAt(i + 1) == '=')
                            ? SqlOperators.NOT_EQUAL
                            : Message.QuerySyntax.raise(new Object[] { cond });
                    step = 2;
                    break;
                }
                case '&': {
                    op = SqlOperators.AND;
                    step = 1;
                    break;
                }
                case '|': {
                    op = SqlOperators.OR;
                    step = 1;
                    break;
                }
                case '=': {
                    op = SqlOperators.EQUAL;

                    if (cond.charAt(i + 1) == '=') {
                        step = 2;
                    } else if (cond.charAt(i + 1) == '>' || cond.charAt(i + 1) == '<' || cond.charAt(i + 1) == '!') {
                        return Message.QuerySyntax.raise(new Object[] { cond });
                    } else {
                        step = 1;
                    }
                    break;
                }
                case '>': {
                    if (cond.charAt(i + 1) == '=') {
                        op = SqlOperators.GREATER_EQUAL;
                        step = 2;
                    } else {
                        op = SqlOperators.GREATER;
                        step = 1;
                    }
                    break;
                }

                case '<': {
                    if (cond.charAt(i + 1) == '=') {
                        op = SqlOperators.LESS_EQUAL;
                        step = 2;
                    } else {
                        op = SqlOperators.LESS;
                        step = 1;
                    }
                    break;
                }

                default:
                    break;
            }

            // left and right are recomputed at every step, so only the values from the step that
            // finds the operator and breaks are used.
            left = cond.substring(l, i);
            right = cond.substring(i + step, r);
            if (op != SqlOperators.NONE) {
                break;
            }
        }

        if (op == SqlOperators.NONE) {
            return parseValue(cond);
        } else {
            ExprNode a = parseValue(left);
            ExprNode b = parseValue(right);
            var node = OperationNode.create(ExprContext.context, a, op, b);
            return node;
        }
    }

    /**
     * Values are trimmed and must not be empty. A bracket list becomes a function call whose
     * function is a fresh parameter and whose arguments are its non-blank items, each a parameter
     * for ? or otherwise a text node. For example, "[x, ?]" with the counter at 0 gives function
     * parameter "0" and arguments x and parameter "1". Other text starting with ? is one
     * parameter, and anything else becomes a text node.
     */
    private ExprNode parseValue(String val) {
        String temp = val.trim();
        if (temp.length() < 1) {
            return Message.QuerySyntax.raise(new Object[] { "expected ?" });
        }
        if (temp.charAt(0) == '[') {
            if (temp.charAt(temp.length() - 1) != ']') {
                return Message.QuerySyntax.raise(new Object[] { temp });
            }
            var fun = nextParam();
            var list = temp.substring(1, temp.length() - 1).split(",");
            var nodes = new EntryList<ExprNode>();
            for (int i = 0; i < list.length; i++) {
                var key = list[i].trim();
                if (key.equals("")) {
                    continue;
                }
                if (key.charAt(0) == '?') {
                    nodes.add(nextParam());
                } else {
                    nodes.add(TextNode.create(ExprContext.context, key));
                }
            }
            var node = FunctionCallNode.create(ExprContext.context, fun, nodes.toArray(ExprNode.class));
            return node;
        } else if (temp.charAt(0) == '?') {
            // A parameter followed by a bracket list is parsed from the bracket on
            int idx = temp.indexOf('[');
            if (idx > 0) {
                return parseValue(temp.substring(idx));
            } else {
                return nextParam();
            }
        } else {
            var key = TextNode.create(ExprContext.context, temp);
            return key;
        }
    }

    /**
     * Holds raw leaf text in an attribute until resolveParams parses it.
     */
    private <T> Attribute<T> wrapValue(T i) {
        return ExprContext.context.attribute(i);
    }

    /**
     * Only the space character counts as blank; tabs do not.
     */
    private boolean isBlank(String s) {
        if (s == null) {
            return true;
        } else if (s.equals("")) {
            return true;
        } else {
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) != ' ') {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Scans from refPos[0] up to end, sharing the position with callers through the one-element
     * array. Text between delimiters becomes a raw leaf, and '(' opens a nested group, which must
     * not follow leaf text. Each & or | sets the operator that joins the next operand to the
     * result so far. Operators therefore apply left to right with no precedence, so "a=1 & b=2 |
     * c=3" is read as ((a=1 & b=2) | c=3). A ')' returns with refPos[0] still on it.
     */
    private ExprNode parseGroup(String cond, int[] refPos, int end) {
        ExprNode a = null, b = null;
        NodeKind op = SqlOperators.NONE;
        int l = refPos[0];
        while (refPos[0] < end) {
            var c = cond.charAt(refPos[0]);
            switch (c) {
                case '&':
                case '(':
                case ')':
                case '|':
                    if (c == '(') {
                        if (!isBlank(cond.substring(l, refPos[0]))) {
                            return Message.QuerySyntax.raise(new Object[] { cond });
                        }
                        refPos[0]++;
                        ExprNode p = parseGroup(cond, refPos, end);
                        if (a == null) {
                            a = p;
                        } else {
                            b = p;
                        }
                    } else {
                        String temp = cond.substring(l, refPos[0]);
                        if (!isBlank(temp)) {
                            if (a == null) {
                                a = wrapValue(temp);
                            } else {
                                b = wrapValue(temp);
                            }
                        }
                    }

                    // Two operands with no operator between them, such as "(a) (b)", are a syntax
                    // error.
                    if (a != null && b != null) {
                        if (op == SqlOperators.NONE) {
                            return Message.QuerySyntax.raise(new Object[] { cond });
                        }
                        a = OperationNode.create(ExprContext.context, a, op, b);
                        b = null;
                        op = SqlOperators.NONE;
                    }
                    // The next leaf text starts after this delimiter. After a nested group,
                    // refPos[0] sits on that group's ')', so the text resumes past it.
                    l = refPos[0] + 1;

                    switch (c) {
                        case ')':
                            return a;
                        case '&':
                            op = SqlOperators.AND;
                            break;
                        case '|':
                            op = SqlOperators.OR;
                            break;
                        default:
                            break;
                    }

                    break;
                default:

                    break;

            }
            refPos[0]++;
        }

        return a;
    }

    /**
     * Searches for each later keyword from where the previous found clause ended, so clauses must
     * appear in keyword order, and the last clause found runs to the end of the text. For example,
     * "from t where a = ? limit 5" gives ["t", "a = ?", null, "5"].
     */
    private String[] splitClauses(String query) {
        var split = new String[keywords.length];
        int index = 0;
        var sq = TokenCursor.skipSpaces(query, keywords[index].length());
        for (int i = 1; i < keywords.length; i++) {
            var r = sq.find(keywords[i]);
            if (r.index > 0) {
                split[index] = query.substring(sq.pos, r.index);

                index = i;
                sq = r.next;
            }
        }
        split[index] = query.substring(sq.pos);

        // Without a "where" keyword, the text after the table name is the condition
        if (split[1] == null) {
            var s = split[0].trim();

            // For example, "from t a = ?" gives the table t and the condition "a = ?".
            int nameEnd = s.indexOf(' ');
            if (nameEnd > 0) {
                split[0] = s.substring(0, nameEnd);
                split[1] = s.substring(nameEnd + 1);
            } else {
                split[0] = s;
            }
        }
        return split;
    }

    /**
     * Clause keywords in their required order. The first is matched at the start of the query, and
     * the rest carry surrounding spaces so they are not found inside longer words.
     */
    static String[] keywords = new String[] { "from ", " where ", " order by ", " limit " };
    static String descSuffix = " desc";
    static char[] delimiters = new char[] { ' ', '<', '>', '=', '!', '(', ')' };

    /**
     * Immutable read position within a query string.
     */
    private static class TokenCursor {
        public final String text;
        public final int pos;

        private TokenCursor(String text, int pos) {
            this.text = text;
            this.pos = pos;
        }

        /**
         * Advances past space characters from pos; the text must have a non-space character at or
         * after pos.
         */
        public static TokenCursor skipSpaces(String text, int pos) {
            while (text.charAt(pos) == ' ') {
                pos++;
            }
            return new TokenCursor(text, pos);
        }

        /**
         * A keyword found at offset 0 counts as not found, like -1, and in both cases next is
         * null.
         */
        public KeywordMatch find(String keyword) {
            int off = this.text.indexOf(keyword, this.pos);
            TokenCursor nextToken = off > 0 ? skipSpaces(this.text, off + keyword.length()) : null;
            var ret = new KeywordMatch();
            ret.index = off;
            ret.next = nextToken;
            return ret;
        }
    }

    /**
     * Result of a keyword search: the offset, or -1 when the keyword is absent, and the cursor
     * placed after it.
     */
    private static class KeywordMatch {
        public int index;
        TokenCursor next;
    }

    /**
     * Empty subclass of NodeKind; the parser reads NONE and the operator kinds through this name,
     * which Java resolves to the inherited static members.
     */
    private static class SqlOperators extends NodeKind {
        protected SqlOperators(int param, String name) {
            super(param, name);
        }
    }
}

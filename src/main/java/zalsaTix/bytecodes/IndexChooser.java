/*
 * Picks the table index that best serves a parsed query and builds the query node that reads
 * through it. The constructor analyses the query with Literals, looks the table up in the registry
 * and runs the selection at once, so the chosen index node is already fixed when build is called.
 * Selection tries three scorings in turn: on where-clause keys, on where-clause column names and
 * on order-by keys. If none of them matches, it falls back to the primary index. Each scoring
 * yields one IndexCandidate per index, and pickBest sorts them and keeps the highest.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.ExprContext.*;
import zalsaTix.bytecodes.ExprNodes.*;
import zalsaTix.bytecodes.TableDef.IndexDef;

public final class IndexChooser {

    private final ExprContext context;
    private final Literals plan;
    private final TableRegistry cacheSet;
    private final ExprNode condition;
    /**
     * Field-list node for the selected index; it stays null until a scoring stage matches, and
     * chooseIndex reads null as a reason to try the next stage.
     */
    private ExprNode chosen;

    /**
     * Pairs an index with its score; a null index with priority 0 stands for no usable match.
     */
    public static final class IndexCandidate {

        public final IndexDef candidate;
        public final int priority;

        public IndexCandidate(IndexDef candidate, int priority) {
            this.candidate = candidate;
            this.priority = priority;
        }
    }

    public IndexChooser(ExprContext context, ExprNode q, TableRegistry s) {
        condition = q;
        this.context = context;
        plan = new Literals(context, q);
        cacheSet = s;
        chosen = null;
        costCache = null;
        // Runs last because it reads plan and cacheSet and fills chosen.
        selectIndex();
    }

    /**
     * Wraps the original condition with the chosen index node, then lets ConditionRewriter rewrite
     * the result against it.
     */
    public ExprNode build() {
        var query = FromNode.create(context, this.condition, this.chosen);
        var conditionRewriter = new ConditionRewriter(context, query);
        query = conditionRewriter.rewrite();
        return query;
    }

    /**
     * Shared empty field list for the stages that match on names or order alone, so every index
     * column gets a plain column reference.
     */
    static NamedValueNode[] noFields = new NamedValueNode[0];

    /**
     * Builds one entry per index column, in index order. A column found in fields keeps that
     * field's value expression, and any other column gets a text node of its name. The direction
     * of the first order-by key is applied to every entry, but only if that key's column is in the
     * index; otherwise the direction stays null.
     */
    private ExprNode buildIndexQuery(NamedValueNode[] fields, IndexCandidate ip) {

        var index = ip.candidate;
        var indexedFields = new NamedValueNode[index.columns.length];
        Boolean ascending = null;
        if (plan.keyConditions.size() > 0) {

            for (int i = 0; i < index.columns.length; i++) {
                if (index.columns[i].name.equals(plan.keyConditions.get(0).name)) {
                    ascending = plan.keyConditions.get(0).ascending;
                    break;
                }
            }

        }
        for (int i = 0; i < index.columns.length; i++) {
            var col = index.columns[i];
            NamedValueNode match = null;
            for (var f : fields) {
                if (col.name.equals(f.name)) {
                    match = f;
                    break;
                }
            }

            if (match != null) {
                indexedFields[i] = new NamedValueNode(match.name, match.value, ascending);
            } else {
                indexedFields[i] = new NamedValueNode(col.name, TextNode.create(context, col.name), ascending);
            }
        }

        var node = FieldListNode.create(context, index.signature, indexedFields);
        return node;
    }

    /**
     * Keeps the first occurrence of each name in its original order, using a linear search for
     * each name.
     */
    private EntryList<String> distinct(EntryList<String> nms) {
        var nv = new EntryList<String>();
        for (var n : nms) {
            if (!nv.contains(n)) {
                nv.add(n);
            }
        }
        return nv;
    }

    /**
     * A null table name fails outright, and an unknown table raises TableNotFound. When no scoring
     * stage matches, the primary index is used with no field values.
     */
    private void selectIndex() {
        if (plan.table != null) {

            var tb = cacheSet.findTable(plan.table);
            if (tb.present) {
                var ds = tb.value.def;
                if (chooseIndex(ds.indexes)) {
                    return;
                }

                var index = ds.getPrimaryIndex();
                chosen = buildIndexQuery(noFields, new IndexCandidate(index, 0));
            } else {
                Message.TableNotFound.raise(new Object[] { plan.table });
            }

        } else {
            Exceptions.fail();
        }
    }

    /**
     * Each later stage runs only if nothing has been chosen yet. The first stage favours the
     * smallest matching index when the where clause names at most one distinct column.
     */
    private boolean chooseIndex(EntryList<IndexDef> indexes) {
        IndexCandidate ip;
        if (plan.selectKeys != null) {
            ip = pickBest(scoreAll(plan.selectKeys, indexes), (plan.columns == null || distinct(plan.columns).size() == 1));
            if (ip.candidate != null) {
                chosen = buildIndexQuery(plan.selectKeys, ip);
            }
        }

        if (chosen == null && plan.columns != null) {
            ip = pickBest(scoreNames(plan.columns, indexes), false);
            if (ip.candidate != null) {
                chosen = buildIndexQuery(noFields, ip);
            }
        }

        if (chosen == null && plan.keyConditions.size() > 0) {
            ip = pickBest(scoreCandidates(indexes), true);
            if (ip.candidate != null) {
                chosen = buildIndexQuery(noFields, ip);
            }
        }

        return chosen != null;
    }

    /**
     * Prefix counts keyed by index signature; the map is created on first use and holds counts for
     * this chooser's order-by keys only.
     */
    private PageMap<String, Integer> costCache;

    /**
     * Counts how many order-by keys the index covers as a consecutive run, starting at the column
     * that equals the first key. For example, columns [a, b, c] and keys [b, c, d] give 2: b
     * matches at position 1, c follows, and the index ends before d. No keys, or a first key
     * absent from the index, gives 0.
     */
    private int prefixMatchCount(IndexDef n) {
        if (costCache == null) {
            costCache = new PageMap<>();
        }

        var cached = costCache.get(n.signature);
        if (cached != null) {
            return cached;
        }

        var count = 0;
        var keys = plan.keyConditions;

        var cols = n.columns;
        if (keys.size() >= 1) {
            for (int i = 0; i < cols.length; i++) {
                if (cols[i].name.equals(keys.get(0).name)) {
                    count = 1;
                    for (int k = 1; k < keys.size() && (cols.length > (i + k)) && cols[i + k].name.equals(keys.get(k).name); k++) {
                        count++;
                    }
                    break;
                }
            }
        }

        costCache.put(n.signature, count);
        return count;
    }

    /**
     * Sorts in ascending order and returns the last element, so the comparator must rank better
     * candidates higher. Ties on a priority above 0 are broken by prefix count, then by the
     * primary index, then by column count. More columns win, or fewer when preferSmallest is set.
     * An empty list yields a null candidate.
     */
    private IndexCandidate pickBest(EntryList<IndexCandidate> irs, boolean preferSmallest) {

        if (irs.size() < 1) {
            return new IndexCandidate(null, 0);
        }

        irs.sort(new AbstractComparator<IndexCandidate>() {
            @Override
            public int compare(IndexCandidate ia, IndexCandidate ib) {
                int cp = Integer.valueOf(ia.priority).compareTo(Integer.valueOf(ib.priority));
                // Null candidates always have priority 0, so this guard keeps them out of the
                // tie-breaks that dereference the index.
                if (cp == 0 && ia.priority > 0) {
                    if (ia.candidate.signature.equals(ib.candidate.signature)) {
                        return 0;
                    }

                    cp = Integer.valueOf(prefixMatchCount(ia.candidate)).compareTo(prefixMatchCount(ib.candidate));
                    if (cp == 0) {
                        // prefer primary
                        if (ia.candidate.primary) {
                            return 1;
                        }
                        if (ib.candidate.primary) {
                            return -1;
                        }

                        cp = ia.candidate.columns.length - ib.candidate.columns.length;

                        // the smallest fit
                        if (preferSmallest) {
                            cp = 0 - cp;
                        }
                    }

                }
                return cp;
            }
        });
        var ip = irs.get(irs.size() - 1);
        return ip;
    }

    /**
     * Scores each index against the where-clause keys, giving one candidate per index in the same
     * order.
     */
    private EntryList<IndexCandidate> scoreAll(NamedValueNode[] fields, EntryList<IndexDef> mb) {

        var result = new EntryList<IndexCandidate>();
        for (var candidate : mb) {
            var cp = score(fields, candidate);
            result.add(cp);
        }
        return result;
    }

    /**
     * Full cover applies when there are no more fields than index columns and the first
     * fields.length columns each name a field. The score is then 1024, plus twice the prefix
     * count, plus 1 if the first field is the first column. For example, fields [a, b] on columns
     * [a, b, c] with no order keys score 1025.
     */
    private IndexCandidate score(NamedValueNode[] fields, IndexDef index) {
        var cols = index.columns;
        if (fields.length <= cols.length) {
            var nms = new EntryList<String>();
            for (var c : fields) {
                nms.add(c.name);
            }
            var missing = false;
            for (int i = 0; i < cols.length && i < nms.size(); i++) {
                if (!nms.contains(cols[i].name)) {
                    missing = true;
                    break;
                }
            }
            if (!missing) {
                var score = 1024;
                var pre = prefixMatchCount(index);
                if (pre > 0) {
                    score += pre * 2;
                }
                if (fields[0].name.equals(cols[0].name)) {
                    score += 1;
                }

                return new IndexCandidate(index, score);
            }
        }

        // Partial cover walks the index columns from the start while each one names a field,
        // adding 2^(fields.length - k) for the field at position k, so earlier fields weigh more.
        // For example, fields [a, b, c] on columns [b, a] give 4 + 8 = 12, and get no 256 bonus
        // because a does not lead the index.
        var ip = new IndexCandidate(null, 0);
        for (int i = 0; i < cols.length; i++) {
            var found = false;
            for (int k = 0; k < fields.length; k++) {
                if (cols[i].name.equals(fields[k].name)) {
                    found = true;
                    var cp = Math.pow(2, fields.length - k);
                    ip = new IndexCandidate(index, (int) (ip.priority + cp));
                    break;
                }
            }
            if (!found) {
                break;
            }
        }

        if (fields.length > 1 && ip.priority > 0 && fields[0].name.equals(cols[0].name)) {
            ip = new IndexCandidate(index, ip.priority + 256);
        }

        return ip;
    }

    /**
     * Scores each index purely by its order-by prefix count; indexes with no prefix match become
     * null candidates.
     */
    private EntryList<IndexCandidate> scoreCandidates(EntryList<IndexDef> indexes) {
        var w = new EntryList<IndexCandidate>();

        for (var c : indexes) {
            var cp = new IndexCandidate(null, 0);

            var pre = prefixMatchCount(c);
            if (pre > 0) {
                cp = new IndexCandidate(c, pre);
            }

            w.add(cp);
        }

        return w;
    }

    private EntryList<IndexCandidate> scoreNames(EntryList<String> names, EntryList<IndexDef> indexes) {
        var w = new EntryList<IndexCandidate>();

        for (var index : indexes) {
            w.add(scoreName(names, index));
        }

        return w;
    }

    /**
     * Adds 1 for each name that equals some index column, counting repeated names each time. It
     * adds 256 more when several names are given and the first one leads the index. For example,
     * names [a, b, a] on columns [a, c] give 2 + 256 = 258.
     */
    private IndexCandidate scoreName(EntryList<String> names, IndexDef index) {
        var cols = index.columns;
        var match = new IndexCandidate(null, 0);

        for (var f : names) {
            for (int i = 0; i < cols.length; i++) {
                if (cols[i].name.equals(f)) {
                    match = new IndexCandidate(index, match.priority + 1);
                }
            }

        }
        if (names.size() > 1 && match.priority > 0 && names.get(0).equals(cols[0].name)) {
            match = new IndexCandidate(index, match.priority + 256);
        }

        return match;
    }

}

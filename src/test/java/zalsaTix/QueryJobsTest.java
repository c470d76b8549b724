/*
 * Checks queries, counts and inspection against a list copy of the 40 Member rows each test starts
 * with. expected filters and sorts that list with Java predicates and comparators. Each query
 * result is compared with it as an id list, so a query must match both the rows and their order.
 * The queries cover primary key ranges, the name index, unindexed columns, offsets and limits,
 * composite keys, map rows, function filters, parse errors and the index the planner reports.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.IFunction;
import zalsaTix.LocalServer.LocalDatabaseServer.LocalBox;
import zalsaTix.LocalServer.LocalHashMap;

/** Jobs 6, 7, 18: query, count, inspect. */
class QueryJobsTest extends JobTestBase {

    Database db;
    final ArrayList<Member> all = new ArrayList<>();

    @BeforeEach
    void fill() {
        db = open();
        for (int i = 1; i <= 40; i++) {
            // Names cycle n1, n2, n0 by i % 3, and ages are (i * 7) % 11, so every age from 0 to
            // 10 occurs.
            Member m = new Member(i, "n" + (i % 3), (i * 7) % 11);
            all.add(m);
            db.get().insert("Member", m);
        }
    }

    List<Long> expected(Predicate<Member> where, Comparator<Member> order) {
        return all.stream().filter(where).sorted(order).map(m -> m.id).collect(Collectors.toList());
    }

    static final Comparator<Member> BY_ID = Comparator.comparingLong(m -> m.id);

    @Test
    void queryThroughPrimarySecondaryOrNoIndex() {
        // primary key range
        assertEquals(expected(m -> m.id > 5 && m.id <= 12, BY_ID),
                ids(db.get().select(Member.class, "from Member where id>? & id<=?", 5L, 12L)));
        // An or of two ranges read descending: ids 40 down to 30, then 2 and 1.
        assertEquals(expected(m -> m.id >= 30 || m.id < 3, BY_ID.reversed()),
                ids(db.get().select(Member.class, "from Member where id>=? | id<? order by id desc", 30L, 3L)));
        // secondary index on name, with a residual on a column the index lacks
        assertEquals(expected(m -> m.name.equals("n1") && m.age > 4, BY_ID.reversed()),
                ids(db.get().select(Member.class, "from Member where name==? & age>? order by id desc", "n1", 4)));
        // no index on age; two order keys and an offset, count limit
        Comparator<Member> ageDescId = Comparator.<Member>comparingInt(m -> m.age).reversed().thenComparing(BY_ID);
        // The name condition reduces to not n2, so the rows are the n0 and n1 ones with age 6 or
        // less.
        List<Long> e = expected(m -> m.age <= 6 && (m.name.equals("n0") || !m.name.equals("n2")), ageDescId);
        // limit 2,5 skips two rows and takes five, matching subList(2, 7).
        assertEquals(e.subList(2, 7), ids(db.get().select(Member.class,
                "from Member where age<=? & (name==? | name!=?) order by age desc, id limit 2,5", 6, "n0", "n2")));
        // A single limit argument of 3 skips three rows and returns the rest.
        assertEquals(e.subList(3, e.size()), ids(db.get().select(Member.class,
                "from Member where age<=? & (name==? | name!=?) order by age desc, id limit ?", 6, "n0", "n2", 3L)));
        // the parsed text is cached; other arguments give other rows
        assertEquals(expected(m -> m.id > 38, BY_ID), ids(db.get().select(Member.class, "from Member where id>? & id<=?", 38L, 99L)));
        assertEquals(expected(m -> m.name.equals("n2") && m.age != 3, BY_ID),
                ids(db.get().select(Member.class, "from Member where name==? & age!=? order by id", "n2", 3)));
        // composite key: rows equal to an excluded first column stay out
        for (int i = 0; i < 9; i++) {
            // Scores get uid 1 to 3 and game 1 to 3, with points (uid - 1) * 3 + game - 1. uid>1 &
            // game>1 keeps uids 2 and 3 with games 2 and 3, so the points are 4, 5, 7 and 8.
            db.get().insert("Score", new Score(i / 3 + 1, i % 3 + 1, i));
        }
        List<Integer> points = new ArrayList<>();
        for (Score s : db.get().select(Score.class, "from Score where uid>? & game>?", 1L, 1)) {
            points.add(s.points);
        }
        assertEquals(List.of(4, 5, 7, 8), points);
        // uid<3 & game<3 leaves uids 1 and 2 with games 1 and 2, which is four rows.
        assertEquals(4, db.get().selectCount("from Score where uid<? & game<?", 3L, 3));
    }

    @Test
    void rowsAsMapsAndFunctions() {
        List<Object> names = new ArrayList<>();
        for (LocalHashMap row : db.get().select("from Member where id<? order by id", 3L)) {
            names.add(row.get("name"));
        }
        assertEquals(List.of("n1", "n2"), names);

        // The bracket columns are passed as args in order, age then id, and the row passes when
        // their sum exceeds 30.
        IFunction agePlusId = (argc, args) -> ((Integer) args[0]) + (Long) args[1] > 30L;
        assertEquals(expected(m -> m.age + m.id > 30 && m.id < 26, BY_ID),
                ids(db.get().select(Member.class, "from Member where [age,id] & id<?", agePlusId, 26L)));
    }

    @Test
    void queryErrors() {
        Exception e = assertThrows(RuntimeException.class, () -> db.get().select(Member.class, "select * from Member"));
        assertTrue(e.getMessage().contains("UnexpectedExpression"), e.getMessage());
        e = assertThrows(RuntimeException.class, () -> db.get().select(Member.class, "from Member where id=="));
        assertTrue(e.getMessage().contains("expected ?"), e.getMessage());
        e = assertThrows(RuntimeException.class, () -> db.get().select(Member.class, "from Member where [age,id order by id", 1));
        // An unclosed bracket is reported together with the expected query shape.
        assertTrue(e.getMessage().contains("#from <table>"), e.getMessage());
        e = assertThrows(RuntimeException.class, () -> db.get().select(Member.class, "from Nobody where id==?", 1L));
        assertTrue(e.getMessage().contains("TableNotFound"), e.getMessage());
    }

    @Test
    void count() {
        assertEquals(40, db.get().selectCount("from Member"));
        assertEquals(expected(m -> m.name.equals("n0") && m.id > 10, BY_ID).size(),
                db.get().selectCount("from Member where name==? & id>?", "n0", 10L));
    }

    @Test
    void inspect() {
        try (LocalBox box = (LocalBox) db.cube()) {
            HashMap<String, Object> schemas = box.GetSchemas();
            // Member and Score are the two tables of Config.
            assertEquals(2, schemas.size());
            HashMap<?, ?> member = (HashMap<?, ?>) schemas.get("Member");
            List<?> indexes = (List<?>) member.get("Indexes");
            assertEquals(2, indexes.size());
            // The name index is second in the list.
            HashMap<?, ?> byName = (HashMap<?, ?>) indexes.get(1);
            assertEquals("Member@name", byName.get("IndexName"));
            assertEquals(false, byName.get("IsKey"));
            HashMap<?, ?> column = (HashMap<?, ?>) ((List<?>) byName.get("Columns")).get(0);
            assertEquals("name", column.get("Name"));
            assertEquals(44, column.get("Length"));

            assertEquals("Member@name", box.GetIndexName("from Member where name==? order by id"));
            // No index covers age, so the key index on id is named.
            assertEquals("Member@id", box.GetIndexName("from Member where age>?"));
            // An equality on name wins over an inequality on id.
            assertEquals("Member@name", box.GetIndexName("from Member where id!=? & name==?"));
            String tree = box.GetExpression("from Member where name==?");
            assertTrue(tree.contains("Member@name") && tree.contains("=="), tree);
            assertNotNull(box.GetSocket().ID);
        }
    }
}

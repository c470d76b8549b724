/*
 * Compares a table's primary key and name index with a TreeMap holding the rows that should exist.
 * Keys 1 to 3000 are inserted in shuffled order over three committed boxes, and 1700 of them are
 * deleted in a fourth. check then compares full scans, random id ranges and name lookups with the
 * map, once on the live database and once after a new server reopens the same files.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.Database;

/** The B-tree and the index scans under many inserts and deletes, across page splits and merges. */
class IndexRulesTest extends JobTestBase {

    @Test
    void scansMatchASortedMapAfterRandomInsertsAndDeletes() throws Exception {
        // A fixed seed makes every shuffle and every random range repeatable from run to run.
        Random rnd = new Random(42);
        List<Long> keys = new ArrayList<>();
        for (long i = 1; i <= 3000; i++) {
            keys.add(i);
        }
        Collections.shuffle(keys, rnd);
        TreeMap<Long, Member> live = new TreeMap<>();
        Database db = open();
        for (int part = 0; part < 3; part++) {
            try (Box box = db.cube()) {
                for (Long k : keys.subList(part * 1000, part * 1000 + 1000)) {
                    Member m = new Member(k, "n" + (k % 7), (int) (k % 100));
                    box.insert("Member", m);
                    live.put(k, m);
                }
                assertEquals(CommitResult.OK, box.commit());
            }
        }
        Collections.shuffle(keys, rnd);
        try (Box box = db.cube()) {
            for (Long k : keys.subList(0, 1700)) {
                assertTrue(box.bind("Member", k).delete());
                live.remove(k);
            }
            assertEquals(CommitResult.OK, box.commit());
        }
        check(db, live, rnd);
        // Closing the first server and opening a fresh one on the same folder checks that the
        // commits reached the files.
        servers.get(0).close();
        check(server().getInstance(), live, rnd);
    }

    private static List<Long> sorted(List<Long> ids) {
        Collections.sort(ids);
        return ids;
    }

    private void check(Database db, TreeMap<Long, Member> live, Random rnd) {
        assertEquals(new ArrayList<>(live.keySet()), ids(db.get().select(Member.class, "from Member")));
        List<Long> desc = new ArrayList<>(live.descendingKeySet());
        assertEquals(desc, ids(db.get().select(Member.class, "from Member order by id desc")));
        for (int i = 0; i < 20; i++) {
            // hi may equal lo, since nextInt(400) can return 0, and that gives an empty range. For
            // example, lo 10 and hi 15 expect the live ids among 11 to 15.
            long lo = rnd.nextInt(3000);
            long hi = lo + rnd.nextInt(400);
            assertEquals(new ArrayList<>(live.subMap(lo, false, hi, true).keySet()),
                    ids(db.get().select(Member.class, "from Member where id>? & id<=?", lo, hi)));
            assertEquals(new ArrayList<>(live.subMap(lo, true, hi, false).descendingKeySet()),
                    ids(db.get().select(Member.class, "from Member where id>=? & id<? order by id desc", lo, hi)));
            String name = "n" + rnd.nextInt(7);
            // The map yields its matches in id order, so the query result is sorted in place
            // first. That keeps the test independent of the order in which the name index returns
            // rows.
            assertEquals(live.values().stream().filter(m -> m.name.equals(name) && m.id >= lo).map(m -> m.id)
                    .collect(Collectors.toList()),
                    sorted(ids(db.get().select(Member.class, "from Member where name==? & id>=?", name, lo))));
        }
    }
}

/*
 * Tests drive an embedded store through a Server and the Database handles it returns, working on
 * Member and Score records through db.get(). Each test takes a server or an open database from the
 * base class, inserts records, then checks them through keyed binds and counted queries. Several
 * tests close the server and open a fresh one over the same files to see what was kept, and one
 * rewrites those files on disk between the two opens. Files are named after the database address,
 * for example db3.ibx with a db3.ibx.swp swap file beside it.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.LocalHashMap;
import zalsaTix.LocalServer.SwapType;
import zalsaTix.LocalServer.E.CommitExpection;

/** Jobs 1-5, 12, 17, 20: open, insert, read, update, delete, persist, delete files, close. */
class StoreJobsTest extends JobTestBase {

    @Test
    void openCreatesFilesAndReturnsTheSameDatabase() {
        // Config must report stream support for a name ending in .ibx, the extension that the file
        // checks below rely on.
        assertTrue(new Config().IsStreamSupported("probe.ibx"));
        Server server = server();
        Database db = server.getInstance(3);
        // Opening address 3 must already create a non-empty data file and its swap file, before
        // any record is written.
        assertTrue(file("db3.ibx").length() > 0);
        assertTrue(file("db3.ibx.swp").exists());
        // A second getInstance with the same address returns the same handle object.
        assertSame(db, server.getInstance(3));
        assertEquals(0, db.get().selectCount("from Member"));
        // Address 0 is rejected with a RuntimeException.
        assertThrows(RuntimeException.class, () -> server.getInstance(0));
    }

    @Test
    void insertBeansAndMapRows() {
        Database db = open();
        assertTrue(db.get().insert("Member", new Member(1, "Ann", 30)));
        HashMap<String, Object> row = new HashMap<>();
        // The key is given as a Long so that bind("Member", 2L) finds the row.
        row.put("id", 2L);
        row.put("name", "Bob");
        row.put("age", 40);
        assertTrue(db.get().insert("Member", row));
        // A LocalHashMap row may leave out a column, here age.
        LocalHashMap lrow = new LocalHashMap();
        lrow.put("id", 3L);
        lrow.put("name", "Cid");
        assertTrue(db.get().insert("Member", lrow));
        // A null row makes insert return false, not throw.
        assertFalse(db.get().insert("Member", null));

        assertEquals("Bob", db.get().bind("Member", 2L).select(Member.class).name);
        assertEquals("Cid", db.get().bind("Member", 3L).get("name"));
        // Reusing key 1 fails the commit with CommitExpection, and the next line shows that the
        // first record with that key was kept.
        assertThrows(CommitExpection.class, () -> db.get().insert("Member", new Member(1, "Dup", 1)));
        assertEquals("Ann", db.get().bind("Member", 1L).select(Member.class).name);
    }

    @Test
    void readByKey() {
        Database db = open();
        db.get().insert("Member", new Member(1, "Ann", 30));
        db.get().insert("Score", new Score(7, 2, 99));
        db.get().insert("Score", new Score(7, 3, 50));

        Member m = db.get().bind("Member", 1L).select(Member.class);
        assertEquals(30, m.age);
        Map<String, Object> map = db.get().bind("Member", 1L).select();
        assertEquals("Ann", map.get("name"));
        // The map returned by select() is read-only, so put throws.
        assertThrows(RuntimeException.class, () -> map.put("name", "x"));
        assertTrue(db.get().bind("Member", 1L).toString().contains("Ann"));
        // For a missing key, both select and toString give null.
        assertNull(db.get().bind("Member", 9L).select(Member.class));
        assertNull(db.get().bind("Member", 9L).toString());
        // Score has a two-part key: both rows share 7, and the second part 3 picks the row with 50
        // points.
        assertEquals(50, db.get().bind("Score", 7L, 3).select(Score.class).points);
        assertNull(db.get().bind("Score", 7L, 4).select(Score.class));
    }

    @Test
    void updateMovesTheIndexEntryAndUpdateNoIndexWritesInPlace() {
        Database db = open();
        db.get().insert("Member", new Member(1, "Ann", 30));
        assertTrue(db.get().bind("Member", 1L).update(new Member(1, "Eve", 31)));
        assertEquals(31, db.get().bind("Member", 1L).select(Member.class).age);
        // update also rewrites the name index, so a query finds Eve once and Ann no longer.
        assertEquals(1, db.get().selectCount("from Member where name==?", "Eve"));
        assertEquals(0, db.get().selectCount("from Member where name==?", "Ann"));

        // updateNoIndex keeps the name Eve and changes only the age, written in place.
        assertTrue(db.get().bind("Member", 1L).updateNoIndex(new Member(1, "Eve", 32)));
        assertEquals(32, db.get().bind("Member", 1L).select(Member.class).age);
        // For absent key 5, both update forms return false.
        assertFalse(db.get().bind("Member", 5L).update(new Member(5, "No", 1)));
        assertFalse(db.get().bind("Member", 5L).updateNoIndex(new Member(5, "No", 1)));
        // an update too large for the record fails and leaves the stored one as it was
        assertThrows(RuntimeException.class, () -> db.get().bind("Member", 1L).update(new Member(1, "x".repeat(200), 33)));
        // After the failed oversized update, the age is still 32 and the index still finds Eve.
        assertEquals(32, db.get().bind("Member", 1L).select(Member.class).age);
        assertEquals(1, db.get().selectCount("from Member where name==?", "Eve"));
    }

    @Test
    void deleteRemovesRecordAndIndexEntries() {
        Database db = open();
        db.get().insert("Member", new Member(1, "Ann", 30));
        assertTrue(db.get().bind("Member", 1L).delete());
        assertNull(db.get().bind("Member", 1L).select(Member.class));
        assertEquals(0, db.get().selectCount("from Member where name==?", "Ann"));
        // A second delete of the same key returns false because the record is gone.
        assertFalse(db.get().bind("Member", 1L).delete());
    }

    @Test
    void everythingCommittedIsThereAfterReopen() throws Exception {
        // The loop runs once per swap type, each with its own address (1 for Last, 2 for None), so
        // the two runs never share files.
        for (SwapType swap : new SwapType[] { SwapType.Last, SwapType.None }) {
            Server server = server(a -> new Config() {
                @Override
                public SwapType GetSwapType() {
                    return swap;
                }
            });
            long address = swap == SwapType.Last ? 1 : 2;
            Database db = server.getInstance(address);
            // Names cycle through n0 to n9 by i % 10. Record 695 gets n5 (695 % 10 = 5), and each
            // residue occurs 70 times in 700 rows, so n3 counts 70.
            for (int i = 1; i <= 700; i++) {
                db.get().insert("Member", new Member(i, "n" + (i % 10), i));
            }
            db.get().newId(4, 12);
            server.close();

            db = server(a -> new Config() {
                @Override
                public SwapType GetSwapType() {
                    return swap;
                }
            }).getInstance(address);
            assertEquals(700, db.get().selectCount("from Member"));
            assertEquals("n5", db.get().bind("Member", 695L).select(Member.class).name);
            assertEquals(70, db.get().selectCount("from Member where name==?", "n3"));
            // The value 12 set by newId(4, 12) before closing is returned again by newId(4, 0)
            // after the reopen.
            assertEquals(12, db.get().newId(4, 0));
        }
        // With Last the swap file stays on disk after the run; with None it is gone.
        assertTrue(file("db1.ibx.swp").exists());
        assertFalse(file("db2.ibx.swp").exists());
    }

    @Test
    void aJournaledCommitIsReplayedOnOpen() throws Exception {
        Server server = server();
        // A one-element array lets the anonymous recycler store the latest received bytes where
        // the test can read them.
        byte[][] last = new byte[1][];
        server.recycler = new zalsaTix.LocalServer.Replication.IBoxRecycler() {
            public void onReceived(zalsaTix.LocalServer.Replication.Socket socket,
                    zalsaTix.LocalServer.Replication.BoxData data, boolean normal) {
                last[0] = data.getBytes();
            }

            public void close() {
            }
        };
        Database db = server.getInstance();
        db.get().insert("Member", new Member(1, "Ann", 30));
        // Snapshot of the data file taken after the first commit only.
        byte[] before = Files.readAllBytes(file("db1.ibx").toPath());
        db.get().insert("Member", new Member(2, "Bob", 40));
        server.close();

        // The data file loses the second commit, which only the swap journal still holds.
        Files.write(file("db1.ibx").toPath(), before);
        // The swap file is set to the bytes captured for the last commit, so only the journal
        // holds Bob.
        Files.write(file("db1.ibx.swp").toPath(), last[0]);
        db = server().getInstance();
        assertEquals("Bob", db.get().bind("Member", 2L).select(Member.class).name);
        byte[] swap = Files.readAllBytes(file("db1.ibx.swp").toPath());
        // After the reopen, the swap file begins with four zero bytes.
        assertArrayEquals(new byte[4], java.util.Arrays.copyOf(swap, 4));
    }

    @Test
    void deleteDbFilesRemovesTheFiles() throws Exception {
        Server server = server();
        server.getInstance(5);
        server.close();
        assertTrue(file("db5.ibx").exists());
        // DeleteDBFiles removes both the data file and the swap file for address 5.
        BoxSystem.DBDebug.DeleteDBFiles(5);
        assertFalse(file("db5.ibx").exists());
        assertFalse(file("db5.ibx.swp").exists());
    }

    @Test
    void closeClosesDatabasesAndAClosedDatabaseReopensWithItsRecords() throws Exception {
        Server server = server();
        Database db = server.getInstance();
        db.get().insert("Member", new Member(1, "Ann", 30));
        db.close();
        // Once closed, the handle throws on cube().
        assertThrows(RuntimeException.class, () -> db.cube());
        Database again = server.getInstance();
        // getInstance after a close returns a new handle, which still reads the committed record.
        assertNotSame(db, again);
        assertEquals("Ann", again.get().bind("Member", 1L).select(Member.class).name);
        server.close();
        // Closing the server also closes the handles it gave out.
        assertThrows(RuntimeException.class, () -> again.cube());
    }
}

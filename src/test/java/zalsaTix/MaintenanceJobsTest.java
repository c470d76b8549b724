/*
 * Exercises schema change and defragmentation on files that outlive a server. A database written
 * under OldConfig is reopened under NewConfig, which adds a Note table and an age index on Member,
 * and the old rows must stay readable through both keys. Another test plants a fragment file with
 * no end mark before reopening. The last copies a database to a second address and then compacts
 * it in place.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import zalsaTix.LocalServer.BoxLength;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.LocalDatabaseServer;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.bytecodes.DatabaseInstance;
import zalsaTix.bytecodes.DatabaseMaintenance;

/** Jobs 13, 14: schema change on reopen, defragment. */
class MaintenanceJobsTest extends JobTestBase {

    public static class Note {
        public long id;
        @BoxLength(10)
        public String text;

        public Note() {
        }

        Note(long id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    public static class OldConfig extends BoxFileStreamConfig {
        public OldConfig() {
            EnsureTable(Member.class, "Member", "id");
        }
    }

    /**
     * Extends OldConfig, so Member keeps its key and only gains the age index.
     */
    public static class NewConfig extends OldConfig {
        public NewConfig() {
            EnsureTable(Note.class, "Note", "id");
            EnsureIndex(Member.class, "Member", false, "age");
        }
    }

    @Test
    void reopeningWithANewTableAndIndexRebuildsTheChangedTable() throws Exception {
        Server server = server(a -> new OldConfig());
        Database db = server.getInstance();
        for (int i = 1; i <= 30; i++) {
            db.get().insert("Member", new Member(i, "n" + i, i % 4));
        }
        server.close();

        db = server(a -> new NewConfig()).getInstance();
        assertTrue(db.get().insert("Note", new Note(1, "hi")));
        assertEquals("hi", db.get().bind("Note", 1L).select(Note.class).text);
        assertEquals(30, db.get().selectCount("from Member"));
        assertEquals("n30", db.get().bind("Member", 30L).select(Member.class).name);
        // Ages are i % 4, so age 3 picks ids 3, 7, and so on up to 27.
        assertEquals(java.util.List.of(3L, 7L, 11L, 15L, 19L, 23L, 27L),
                ids(db.get().select(Member.class, "from Member where age==? order by id", 3)));
        try (LocalDatabaseServer.LocalBox box = (LocalDatabaseServer.LocalBox) db.cube()) {
            // The planner must now choose the age index built on reopen.
            assertEquals("Member@age", box.GetIndexName("from Member where age==? order by id"));
        }
        assertTrue(file("db1.ibx.frag").exists());
        assertEquals(0, file("db1.ibx.frag").length());
    }

    @Test
    void aFragmentWithoutItsEndMarkIsDiscarded() throws Exception {
        Server server = server();
        server.getInstance().get().insert("Member", new Member(1, "Ann", 3));
        server.close();
        // A hundred zero bytes give a fragment with no end mark, which reopening empties without
        // touching the stored row.
        Files.write(file("db1.ibx.frag").toPath(), new byte[100]);
        Database db = server().getInstance();
        assertEquals(0, file("db1.ibx.frag").length());
        assertEquals("Ann", db.get().bind("Member", 1L).select(Member.class).name);
    }

    @Test
    void defragmentCopiesToATargetOrCompactsInPlace() throws Exception {
        Server server = server();
        Database db = server.getInstance();
        for (int i = 1; i <= 100; i++) {
            db.get().insert("Member", new Member(i, "n" + i, i));
        }
        // Deleting every odd id leaves 50 rows with even ids, and the holes give defragment
        // something to reclaim.
        for (int i = 1; i <= 100; i += 2) {
            db.get().bind("Member", (long) i).delete();
        }
        // Sets id counter 3 to 9, so both the copy and the compacted file must carry counters
        // across.
        db.get().newId(3, 9);
        DatabaseInstance inst = ((LocalDatabaseServer.ztempDataBase) db).getdb();

        assertTrue(DatabaseMaintenance.defragment(inst, "db7.ibx"));
        // A second copy to the same target returns false.
        assertFalse(DatabaseMaintenance.defragment(inst, "db7.ibx"));
        Database copy = server.getInstance(7);
        assertEquals(50, copy.get().selectCount("from Member"));
        assertEquals("n100", copy.get().bind("Member", 100L).select(Member.class).name);
        assertEquals(9, copy.get().newId(3, 0));

        long before = file("db1.ibx").length();
        // A null target compacts db1.ibx in place; the shrink is checked only after close.
        assertTrue(DatabaseMaintenance.defragment(inst, null));
        server.close();
        assertTrue(file("db1.ibx").length() < before);
        db = server().getInstance();
        // name!=x matches every row, so the count must still reach all 50.
        assertEquals(50, db.get().selectCount("from Member where name!=?", "x"));
        assertEquals("n2", db.get().bind("Member", 2L).select(Member.class).name);
        assertEquals(9, db.get().newId(3, 0));
    }
}

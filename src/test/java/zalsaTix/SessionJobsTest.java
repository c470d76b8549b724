/*
 * Checks id counters, boxes as sessions, commit conflicts, unique index checks, reuse of space
 * left by uncommitted boxes, batches and execute. A box collects changes that only its own reads
 * see until commit, and after that the box cannot commit again. Closing a box without commit
 * discards its changes. Tests compare results with CommitResult values rather than relying on
 * exceptions.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import zalsaTix.LocalServer.Binder;
import zalsaTix.LocalServer.BoxLength;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.E.CommitExpection;

/** Jobs 8-11: id counters, sessions and commits, batch, execute. */
class SessionJobsTest extends JobTestBase {

    public static class Account {
        public long id;
        @BoxLength(30)
        public String email;

        public Account() {
        }

        Account(long id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    /** Adds an Account table with a unique index on email, and grows files in small steps. */
    public static class AccountConfig extends Config {
        public AccountConfig() {
            // Account gets its own unique index on email so a duplicate can be provoked.
            EnsureTable(Account.class, "Account", "id");
            EnsureIndex(Account.class, "Account", true, "email");
            FileIncSize = 32;
        }
    }

    @Test
    void idCounters() {
        Database db = open();
        // newId adds the second argument to counter 0 and returns the new value: 0 + 5 = 5, then 5
        // + 2 = 7, and 0 reads 7 unchanged.
        assertEquals(5, db.get().newId(0, 5));
        assertEquals(7, db.get().newId(0, 2));
        assertEquals(7, db.get().newId(0, 0));
        // Counter 1024 is accepted; 1025 and -1 are out of range and throw.
        assertEquals(1, db.get().newId(1024, 1));
        assertThrows(RuntimeException.class, () -> db.get().newId(1025, 1));
        assertThrows(RuntimeException.class, () -> db.get().newId(-1, 1));
    }

    @Test
    void changesShowOnlyAfterCommit() {
        Database db = open();
        db.get().insert("Member", new Member(1, "Ann", 30));
        try (Box box = db.cube()) {
            box.insert("Member", new Member(2, "Bob", 40));
            box.bind("Member", 1L).update(new Member(1, "Amy", 31));
            box.bind("Member", 2L).updateNoIndex(new Member(2, "Bob", 41));
            // The box reads its own uncommitted change, while db.get() still sees the old rows.
            assertEquals(41, box.bind("Member", 2L).select(Member.class).age);
            assertNull(db.get().bind("Member", 2L).select(Member.class));
            assertEquals("Ann", db.get().bind("Member", 1L).select(Member.class).name);
            assertEquals(CommitResult.OK, box.commit());
            // A box commits only once; a second commit throws.
            Exception e = assertThrows(RuntimeException.class, () -> box.commit());
            assertTrue(e.getMessage().contains("Rollback or Commit"), e.getMessage());
        }
        assertEquals(41, db.get().bind("Member", 2L).select(Member.class).age);
        assertEquals("Amy", db.get().bind("Member", 1L).select(Member.class).name);
        try (Box box = db.cube()) {
            box.bind("Member", 2L).delete();
        }
        // The box was closed without commit, so the delete was discarded.
        assertNotNull(db.get().bind("Member", 2L).select(Member.class));
    }

    @Test
    void theLaterOfTwoCommitsOnOneRecordConflicts() {
        Database db = open();
        db.get().insert("Member", new Member(1, "Ann", 30));
        try (Box a = db.cube(); Box b = db.cube()) {
            // Both boxes change record 1, and the first commit wins. The later one gets Conflict,
            // which Assert turns into CommitExpection, while OK.Assert does not throw.
            a.bind("Member", 1L).update(new Member(1, "A", 1));
            b.bind("Member", 1L).update(new Member(1, "B", 2));
            assertEquals(CommitResult.OK, a.commit());
            CommitResult second = b.commit();
            assertEquals(CommitResult.Conflict, second);
            assertThrows(CommitExpection.class, () -> second.Assert());
        }
        assertEquals("A", db.get().bind("Member", 1L).select(Member.class).name);
        CommitResult.OK.Assert();
    }

    @Test
    void aBrokenUniqueIndexCommitsNothing() {
        Database db = server(a -> new AccountConfig()).getInstance();
        db.get().insert("Account", new Account(1, "a@x"));
        try (Box box = db.cube()) {
            box.insert("Account", new Account(2, "b@x"));
            // Account 3 repeats a@x under the unique email index, so the whole box fails,
            // including account 2.
            box.insert("Account", new Account(3, "a@x"));
            assertEquals(CommitResult.Duplicate, box.commit());
        }
        assertNull(db.get().bind("Account", 2L).select(Account.class));
        assertEquals(1, db.get().selectCount("from Account"));
    }

    @Test
    void spaceOfABoxClosedWithoutCommitIsReused() {
        Server server = server(a -> new AccountConfig());
        Database rolledBack = server.getInstance(1);
        Database plain = server.getInstance(2);
        // Address 1 inserts 50 rows and closes without commit, then both databases commit the same
        // 50 rows. Equal file sizes show that the rolled-back space was reused.
        try (Box box = rolledBack.cube()) {
            for (int i = 0; i < 50; i++) {
                box.insert("Member", new Member(i, "n", i));
            }
        }
        assertEquals(0, rolledBack.get().selectCount("from Member"));
        for (Database db : new Database[] { rolledBack, plain }) {
            try (Box box = db.cube()) {
                for (int i = 0; i < 50; i++) {
                    box.insert("Member", new Member(i, "n", i));
                }
                assertEquals(CommitResult.OK, box.commit());
            }
        }
        assertEquals(50, rolledBack.get().selectCount("from Member"));
        assertEquals(file("db2.ibx").length(), file("db1.ibx").length());
    }

    @Test
    void batch() {
        Database db = open();
        db.get().insert("Member", new Member(1, "Ann", 30));
        // The three changes commit as one. Member 2 is inserted and deleted in the same batch, so
        // it is absent afterwards.
        assertEquals(CommitResult.OK, db.get().batch(
                Binder.bind("Member").makeInsert(new Member(2, "Bob", 40)),
                Binder.bind("Member", 1L).makeUpdate(new Member(1, "Amy", 31)),
                Binder.bind("Member", 2L).makeDelete()));
        assertEquals("Amy", db.get().bind("Member", 1L).select(Member.class).name);
        assertNull(db.get().bind("Member", 2L).select(Member.class));
        // An empty batch returns Conflict.
        assertEquals(CommitResult.Conflict, db.get().batch());
        // Member 9 does not exist, so its update fails and the insert of Member 3 is not committed
        // either.
        assertEquals(CommitResult.Conflict, db.get().batch(
                Binder.bind("Member").makeInsert(new Member(3, "Cid", 1)),
                Binder.bind("Member", 9L).makeUpdate(new Member(9, "No", 1))));
        assertNull(db.get().bind("Member", 3L).select(Member.class));
    }

    @Test
    void execute() {
        Database db = open();
        try (Box box = db.cube()) {
            // execute returns the bytes of echo followed by the input; null and an empty array
            // give echo alone.
            assertArrayEquals(new byte[] { 'e', 'c', 'h', 'o', 1, 2 }, box.execute(new byte[] { 1, 2 }));
            assertArrayEquals("echo".getBytes(), box.execute(null));
            assertArrayEquals("echo".getBytes(), db.get().execute(new byte[0]));
        }
    }
}

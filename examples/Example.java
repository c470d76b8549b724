/*
 * Runs the library end to end in a fresh temporary directory. It sets BaseDirectory and starts a
 * Server whose config declares a Member table keyed by id, with an index on name. It then inserts
 * three rows, reads one by key, queries and counts by name, updates and deletes, and closes. A
 * second Server over the same files lists what was kept.
 */
import java.io.File;
import java.nio.file.Files;

import zalsaTix.LocalServer.BoxLength;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.LocalDatabaseServer;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;

/**
 * What a caller of the library does: a server subclass, a file-backed config with one table and
 * one index, then insert, read, query, count, update, delete, close and reopen.
 */
public class Example {

    public static class Member {
        public long id;
        @BoxLength(20)
        public String name;

        public Member() {
        }

        public Member(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return "Member " + id + " " + name;
        }
    }

    public static class Config extends BoxFileStreamConfig {
        public Config() {
            // The key column is named by the field name id.
            EnsureTable(Member.class, "Member", "id");
            EnsureIndex(Member.class, "Member", false, "name");
        }
    }

    public static class Server extends LocalDatabaseServer {
        @Override
        protected DatabaseConfig BuildDataBaseConfig(long address) {
            // Every address gets the same file-backed Config, so all of its files land under
            // BaseDirectory.
            return new Config();
        }
    }

    public static void main(String[] args) throws Exception {
        // Must be set before the first Server is built, because stream paths are BaseDirectory
        // plus the name; the separator is added since joining is plain concatenation.
        BoxFileStreamConfig.BaseDirectory = Files.createTempDirectory("zalsaTix").toString() + File.separator;
        System.out.println("files in " + BoxFileStreamConfig.BaseDirectory);

        Server server = new Server();
        Database db = server.getInstance();
        System.out.println("insert " + db.get().insert("Member", new Member(1, "Ann")));
        System.out.println("insert " + db.get().insert("Member", new Member(2, "Bob")));
        // A second Ann, so the name query and the count below both match ids 1 and 3.
        System.out.println("insert " + db.get().insert("Member", new Member(3, "Ann")));
        System.out.println("read " + db.get().bind("Member", 2L).select(Member.class));
        // order by id desc gives id 3 first, then id 1.
        for (Member m : db.get().select(Member.class, "from Member where name==? order by id desc", "Ann")) {
            System.out.println("query " + m);
        }
        System.out.println("count " + db.get().selectCount("from Member where name==?", "Ann"));
        System.out.println("update " + db.get().bind("Member", 2L).update(new Member(2, "Bea")));
        System.out.println("updated " + db.get().bind("Member", 2L).select(Member.class));
        // Removes one of the two Ann rows before the server closes.
        System.out.println("delete " + db.get().bind("Member", 3L).delete());
        server.close();

        // A new Server over the same BaseDirectory reopens the files written before close, so this
        // pass should list Ann with id 1 and Bea with id 2.
        server = new Server();
        db = server.getInstance();
        for (Member m : db.get().select(Member.class, "from Member")) {
            System.out.println("reopened " + m);
        }
        server.close();
    }
}

/*
 * Shared setup for the job tests. Each test gets a temporary folder as the file base directory and
 * builds servers whose database config comes from a function of the database address. Every server
 * a test created is closed after it ends. Member and Score are the beans stored in the default
 * schema, and ids turns query results into id lists for comparison.
 */
package zalsaTix;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.LongFunction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import zalsaTix.LocalServer.BoxLength;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.LocalDatabaseServer;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;

/**
 * Opens databases the way the README example does, on files in a fresh folder per test.
 */
abstract class JobTestBase {

    @TempDir
    Path dir;

    final ArrayList<Server> servers = new ArrayList<>();

    public static class Member {
        public long id;
        @BoxLength(20)
        public String name;
        public int age;

        public Member() {
        }

        public Member(long id, String name, int age) {
            this.id = id;
            this.name = name;
            this.age = age;
        }
    }

    public static class Score {
        public long uid;
        public int game;
        public int points;

        public Score() {
        }

        public Score(long uid, int game, int points) {
            this.uid = uid;
            this.game = game;
            this.points = points;
        }
    }

    /** Member keyed by id with an index on name; Score keyed by (uid, game). */
    public static class Config extends BoxFileStreamConfig {
        public Config() {
            EnsureTable(Member.class, "Member", "id");
            EnsureIndex(Member.class, "Member", false, "name");
            EnsureTable(Score.class, "Score", "uid", "game");
        }
    }

    public static class Server extends LocalDatabaseServer {
        /**
         * Maps a database address to its config, so one test can open different schemas on the
         * same files.
         */
        final LongFunction<DatabaseConfig> configs;
        IBoxRecycler recycler;

        Server(LongFunction<DatabaseConfig> configs) {
            this.configs = configs;
        }

        @Override
        protected DatabaseConfig BuildDataBaseConfig(long address) {
            return configs.apply(address);
        }

        @Override
        protected IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig config) {
            // Only positive addresses get the recycler, and only if a test set it before opening.
            // Zero and negative addresses get none.
            return address > 0 ? recycler : null;
        }
    }

    @BeforeEach
    void useTempFolder() {
        // BaseDirectory is static, so it is reset before each test. The trailing separator lets
        // file names be appended directly.
        BoxFileStreamConfig.BaseDirectory = dir.toString() + File.separator;
    }

    @AfterEach
    void closeServers() throws Exception {
        for (Server s : servers) {
            s.close();
        }
    }

    /**
     * Registering the server lets closeServers shut it down even when a test fails midway.
     */
    Server server(LongFunction<DatabaseConfig> configs) {
        Server s = new Server(configs);
        servers.add(s);
        return s;
    }

    Server server() {
        return server(a -> new Config());
    }

    Database open() {
        return server().getInstance();
    }

    File file(String name) {
        return dir.resolve(name).toFile();
    }

    /**
     * Keeps iteration order, so callers can compare scan order as well as contents.
     */
    static ArrayList<Long> ids(Iterable<Member> members) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Member m : members) {
            ids.add(m.id);
        }
        return ids;
    }
}

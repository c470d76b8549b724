/*
 * Checks replication, mirrors and the wire formats of actions, beans and row streams. The first
 * test captures each commit the master at address 1 hands to its recycler and replays the bytes
 * into a replica at address -1. The replica must then hold the same rows and refuse direct writes.
 * Other tests round-trip every action type and bean rows through ByteBufferStream, and check how
 * the stream grows.
 */
package zalsaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.Box;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.Database;
import zalsaTix.LocalServer.OPEntity;
import zalsaTix.LocalServer.Replication.BoxData;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Mirror;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.ByteBufferStream;
import zalsaTix.bytecodes.CursorIterable;

/** Jobs 15, 16, 19: replication, mirror, wire formats. */
class ReplicationJobsTest extends JobTestBase {

    @Test
    void masterCommitsAppliedToAReplicaGiveTheSameRecords() {
        Server server = server();
        List<byte[]> commits = new ArrayList<>();
        // Set before getInstance(1), since the server hands the recycler only to positive
        // addresses.
        server.recycler = new IBoxRecycler() {
            public void onReceived(Socket socket, BoxData data, boolean normal) {
                assertTrue(normal);
                commits.add(data.getBytes());
            }

            public void close() {
            }
        };
        Database master = server.getInstance(1);
        for (int i = 1; i <= 20; i++) {
            master.get().insert("Member", new Member(i, "n" + (i % 2), i));
        }
        master.get().bind("Member", 3L).update(new Member(3, "x", 3));
        master.get().bind("Member", 4L).delete();
        // Twenty inserts, one update and one delete give 22 commits; the test expects two more
        // besides these.
        assertEquals(2 + 22, commits.size());

        Database replica = server.getInstance(-1);
        for (byte[] commit : commits) {
            // Each captured commit is replayed in its own box through commit(byte[]).
            try (Box box = replica.cube()) {
                assertEquals(CommitResult.OK, box.commit(commit));
            }
        }
        // Nineteen rows remain: twenty were inserted and id 4 was deleted.
        assertEquals(19, replica.get().selectCount("from Member"));
        assertEquals("x", replica.get().bind("Member", 3L).select(Member.class).name);
        assertNull(replica.get().bind("Member", 4L).select(Member.class));
        assertEquals(ids(master.get().select(Member.class, "from Member where name==? order by id", "n1")),
                ids(replica.get().select(Member.class, "from Member where name==? order by id", "n1")));
        Exception e = assertThrows(RuntimeException.class, () -> replica.get().insert("Member", new Member(50, "y", 1)));
        assertTrue(e.getMessage().contains("NotMasterDB"), e.getMessage());
    }

    @Test
    void mirrorIsOpenedOnceAndClosedByGetInstance() throws Exception {
        Server server = server();
        Mirror mirror = server.getMirror(4);
        // Repeated getMirror calls for the same address return one instance until getInstance
        // opens that address.
        assertSame(mirror, server.getMirror(4));
        assertTrue(file("db4.ibx.buf").exists());
        server.getInstance(4).get().insert("Member", new Member(1, "Ann", 1));
        assertNotSame(mirror, server.getMirror(4));
        server.close();
    }

    @Test
    void actionsRoundTripThroughTheirWireFormat() {
        for (ActionType type : ActionType.Values) {
            if (type == null) {
                continue;
            }
            // NewId carries a short key and a long value, Commit a byte array key, and the rest a
            // long key with a string value.
            Object key = type == ActionType.NewId ? (Object) (short) 4 : type == ActionType.Commit ? new byte[] { 9 } : 5L;
            Object value = type == ActionType.NewId ? (Object) 8L : "v";
            ByteBufferStream stream = new ByteBufferStream(64);
            OPEntity.Serializer.DBObjectWriter(stream, new OPEntity("T", type, key, value, 3));
            OPEntity back = OPEntity.Serializer.DBObjectReader(new ByteBufferStream(stream.getBytes()));
            assertSame(type, back.ActionType);
            if (type == ActionType.Commit) {
                assertArrayEquals(new byte[] { 9 }, (byte[]) back.Key);
                continue;
            }
            assertEquals(key, back.Key);
            if (type == ActionType.NewId) {
                assertEquals(8L, back.Value);
            } else if (type.Ord > ActionType.Ord_Delete) {
                assertEquals("T", back.TableName);
                assertEquals("v", back.Value);
                assertEquals(3, back.Length);
            } else {
                assertEquals("T", back.TableName);
            }
        }
    }

    @Test
    void beansRoundTripAsEntitiesAndStreams() {
        Member m = new Member(7, "Ann", 33);
        Member back = OPEntity.To(m).select(Member.class);
        assertEquals("Ann", back.name);
        assertEquals(33, back.age);

        // Bean values are byte arrays, written as a row stream and read back as Members in order.
        List<byte[]> rows = List.of((byte[]) OPEntity.To(m).Value, (byte[]) OPEntity.To(new Member(8, "Bob", 1)).Value);
        ByteBufferStream stream = CursorIterable.writeAll(rows, new ByteBufferStream(16));
        List<Long> ids = new ArrayList<>();
        for (Member r : CursorIterable.readAll(Member.class, new ByteBufferStream(stream.getBytes()))) {
            ids.add(r.id);
        }
        assertEquals(List.of(7L, 8L), ids);
        // A null list writes a stream that reads back as null, not as an empty iterable.
        ByteBufferStream empty = CursorIterable.writeAll(null, new ByteBufferStream(16));
        assertNull(CursorIterable.readAll(Member.class, new ByteBufferStream(empty.getBytes())));
        // growing after a seek back keeps the bytes written further on
        ByteBufferStream grown = new ByteBufferStream(16);
        grown.writeLong(1L);
        grown.writeInt(2);
        grown.setPosition(4);
        // Seeking back to 4 and then on to 20 moves past the 12 bytes written so far. Writing an
        // int there needs 24 bytes, beyond the initial 16.
        grown.setPosition(20);
        grown.writeInt(3);
        ByteBufferStream read = new ByteBufferStream(grown.getBytes());
        // The long and the int written before the growth still read back.
        assertEquals(1L, read.readLong());
        assertEquals(2, read.readInt());
    }
}

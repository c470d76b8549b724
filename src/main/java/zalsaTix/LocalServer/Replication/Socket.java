package zalsaTix.LocalServer.Replication;

import zalsaTix.bytecodes.ByteReader;
import zalsaTix.bytecodes.ByteWriter;
import zalsaTix.bytecodes.Serializer;

import java.util.UUID;

/**
 * Identifies one session and the addresses it runs between.
 */
public class Socket
{
    public final UUID ID;
    public long SourceAddress;
    /**
     * The addresses can change after construction; ID cannot.
     */
    public long DestAddress;

    private Socket(UUID id, long source, long dest)
    {
        this.ID = id;
        this.SourceAddress = source;
        this.DestAddress = dest;
    }

    /**
     * Keeps the given id. Use Empty when a random id is needed.
     */
    public static Socket Create(UUID id, long source, long dest)
    {
        return new Socket(id, source, dest);
    }

    /**
     * A new socket on every call, with a fresh random ID and both addresses zero.
     */
    public static Socket Empty()
    {
        return new Socket(UUID.randomUUID(), 0, 0);
    }

    /**
     * Writes the ID, then SourceAddress, then DestAddress.
     */
    public static final Serializer<Socket> Serializer = new Serializer<Socket>()
    {
        @Override
        public void DBObjectWriter(ByteWriter stream, Socket value)
        {
            // DBObjectReader reads the fields in this same order. Changing only one of the two
            // sides breaks data already stored.
            stream.writeUUID(value.ID);
            stream.writeLong(value.SourceAddress);
            stream.writeLong(value.DestAddress);
        }

        @Override
        public Socket DBObjectReader(ByteReader stream)
        {
            UUID id = stream.readUUID();
            long source = stream.readLong();
            long dest = stream.readLong();
            return new Socket(id, source, dest);
        }
    };

}

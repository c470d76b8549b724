package zalsaTix.LocalServer.Replication;

/**
 * One serialized commit, as a replica passes it to Box.commit(byte[]).
 */
public class BoxData
{
    private final byte[] bytes;

    public BoxData(byte[] bytes)
    {
        // Keeps the array as given, without copying it. getBytes returns that same array.
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

}

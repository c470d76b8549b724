package zalsaTix.LocalServer.Replication;

/**
 * Receives every commit written to a database, for example to forward it to a replica.
 */
public interface IBoxRecycler extends java.io.Closeable
{
    /**
     * normal is false when the commit is replayed from the swap file while the database opens.
     */
    void onReceived(Socket socket, BoxData outBox, boolean normal);
}

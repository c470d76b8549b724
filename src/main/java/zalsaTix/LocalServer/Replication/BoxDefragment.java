package zalsaTix.LocalServer.Replication;

/**
 * Holds only a constant; no instance is needed.
 */
public class BoxDefragment
{
    /**
     * Scan order used when tables are copied: true is ascending.
     */
    public static final boolean TableCopyOrder = true;

}

/*
 * Adds closing and committing to AbstractBox; a commit is sent as a Commit action with no table
 * name, and its result is cast to CommitResult.
 */
package zalsaTix.LocalServer;

import java.io.Closeable;

public abstract class Box extends AbstractBox implements Closeable
{
    public Box(long localAddress, long destAddress)
    {
        super(localAddress, destAddress);
    }

    @Override
    public abstract void close();

    public CommitResult commit()
    {
        return (CommitResult) CallAction(null, ActionType.Commit, null, null);
    }

    public CommitResult commit(byte[] buffer)
    {
        // The buffer is passed in the key slot.
        return (CommitResult) CallAction(null, ActionType.Commit, buffer, null);
    }
}

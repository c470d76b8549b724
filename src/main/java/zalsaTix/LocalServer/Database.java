/*
 * Hands out boxes for a destination address: cube returns a Box that the caller must close, and
 * get wraps the database in an AutoBox that opens, commits and closes a box for each action.
 * Address 0 is the default for both.
 */
package zalsaTix.LocalServer;

import java.io.Closeable;

public abstract class Database implements Closeable
{
    private final long localAddress;

    public Database(long localAddress)
    {
        this.localAddress = localAddress;
    }

    public long localAddress()
    {
        return this.localAddress;
    }

    public abstract Box cube(long destAddress);

    public Box cube()
    {
        return this.cube(0L);
    }

    public AutoBox get()
    {
        return this.get(0L);
    }

    public AutoBox get(long destAddress)
    {
        return new AutoBox(this, this.localAddress(), destAddress);
    }
}

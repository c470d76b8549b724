/*
 * Provides databases by local address, with getInstance() defaulting to address 1.
 */
package zalsaTix.LocalServer;

import java.io.Closeable;

public abstract class DatabaseServer implements Closeable
{
    public Database getInstance()
    {
        return this.getInstance(1L);
    }

    public abstract Database getInstance(long localAddress);
}

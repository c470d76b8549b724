/*
 * Opens a database's buffer stream, its name plus ".buf", in ReadWrite mode through the given
 * config. It holds the stream and the config until close, which closes the stream and then the
 * config.
 */
package zalsaTix.LocalServer.Replication;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.IO.FileAccess;
import zalsaTix.LocalServer.IO.Stream;
import zalsaTix.bytecodes.ResourceCloser;

/**
 * Holds a mirror's buffer stream open until close.
 */
public class Mirror
{
    private DatabaseConfig config;
    private Stream buffer;

    private Mirror(DatabaseConfig config, Stream buffer)
    {
        this.config = config;
        this.buffer = buffer;
    }

    public static Mirror Create(DatabaseConfig config, String dbName)
    {
        Stream buffer = config.CreateStream(QBuffer.GetBufferName(dbName), FileAccess.ReadWrite);
        return new Mirror(config, buffer);
    }

    /**
     * A second call does nothing.
     */
    public void close()
    {
        buffer = ResourceCloser.close(buffer);
        // The config given to Create is closed here as well, so the caller must not use it after
        // close.
        config = ResourceCloser.close(config);
    }

}

/*
 * Holds settings for creating a database: abstract stream creation and lookup, file growth and
 * cache sizes, and a schema of tables and indexes filled by EnsureTable and EnsureIndex.
 * IsStreamSupported probes whether a fresh named stream can be opened as separate writer and
 * reader handles that see each other's writes, and it leaves the stream empty when the probe
 * passes.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.FileAccess;
import zalsaTix.LocalServer.IO.Stream;
import zalsaTix.bytecodes.ResourceCloser;
import zalsaTix.bytecodes.SchemaMap;
import zalsaTix.bytecodes.TableDef;

import java.io.Closeable;
import java.util.UUID;

public abstract class DatabaseConfig implements Closeable
{
    public abstract Stream CreateStream(String name, FileAccess fileAccess);

    public abstract boolean ExistsStream(String name);

    public int FileIncSize = 128 * 1024;
    public int CachePageCount = 1024;
    public boolean FlushToDisk = true;

    public SwapType GetSwapType()
    {
        return SwapType.Last;
    }

    public String GetDataBaseCreater()
    {
        // Returns a fresh random UUID on every call, so results differ between calls.
        return UUID.randomUUID().toString();
    }

    protected DatabaseConfig()
    {
        super();
    }

    private SchemaMap _metadatas = new SchemaMap();

    public Object Metadata()
    {
        return _metadatas;
    }

    public void Metadata(Object f)
    {
        // Accepts only a SchemaMap; any other object fails the cast.
        this._metadatas = (SchemaMap) f;
    }

    public <T> void EnsureTable(Class<T> clsType, String name, String... primaryIndexPath)
    {
        this._metadatas.addTable(TableDef.create(clsType, name, primaryIndexPath));
    }

    public <T> void EnsureIndex(Class<T> clsType, String name, boolean isUnique, String... paths)
    {
        // EnsureTable must have registered the name first, since the index is added to the table
        // found by that name.
        this._metadatas.get(name).addIndex(clsType, isUnique, paths);
    }

    public boolean IsStreamSupported(String dbname)
    {
        Stream stream = this.CreateStream(dbname, FileAccess.Write);
        Stream reader = null;
        try
        {
            // A stream that already has content is not tested, so existing data is not
            // overwritten.
            if (stream.Length() > 0)
            {
                return false;
            }
            reader = this.CreateStream(dbname, FileAccess.Read);
            // When both modes return the same object, the probe cannot show two separate handles
            // seeing each other's writes.
            if (reader == stream)
            {
                return false;
            }
            // a byte written by the writer must be visible to the reader
            stream.Write(new byte[]
            {
                3
            }, 0, 1);
            stream.Flush();
            byte[] buf =
            {
                0
            };
            reader.Read(buf, 0, 1);
            if (buf[0] != 3)
            {
                return false;
            }
            // Rewriting the same position checks that an overwrite, not just an append, reaches
            // the reader after it seeks back.
            stream.Position(0L);
            stream.Write(new byte[]
            {
                4
            }, 0, 1);
            stream.Flush();
            reader.Position(0L);
            reader.Read(buf, 0, 1);
            if (buf[0] != 4)
            {
                return false;
            }
            // Truncates the probe byte so the stream is left empty.
            stream.SetLength(0);
            stream.Flush();        
        }
        finally
        {            
            // The reader is closed only when it is a separate object, so a shared handle is not
            // closed here before Dispose.
            if (reader != stream)
            {
                ResourceCloser.close(reader);
            }
            stream.Dispose();           
        }

       
        return true;
    }

    @Override
    public void close()
    {
        // noop
    }

}

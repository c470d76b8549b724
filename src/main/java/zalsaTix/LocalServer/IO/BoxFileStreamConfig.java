/*
 * Backs every database stream with a file whose path is BaseDirectory followed by the stream name.
 * CreateStream returns a FileStream that keeps its own position. Each Read or Write seeks to that
 * position first, so a caller sets Position before each access. Write and ReadWrite streams open
 * the file read-write at once, creating it, while Read streams open it read-only only once it
 * exists. Flush forces data to disk only when FlushToDisk is set, and Dispose closes the file.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.bytecodes.Exceptions;
import zalsaTix.bytecodes.ResourceCloser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Keeps each stream as a file under BaseDirectory.
 */
public class BoxFileStreamConfig extends DatabaseConfig
{
    /**
     * Prefix joined to every stream name by plain concatenation, so it must end in a separator.
     */
    public static String BaseDirectory = System.getProperty("user.dir") + File.separator;

    public BoxFileStreamConfig()
    {
        super();
    }

    @Override
    public Stream CreateStream(String name, FileAccess fileAccess)
    {
        // BaseDirectory is read at this call, so changing it later affects only streams created
        // afterwards.
        return new FileStream(BaseDirectory + name, fileAccess);
    }

    @Override
    public boolean ExistsStream(String name)
    {
        // Checks the same path CreateStream would open, so a name opened for Write or ReadWrite
        // exists right after creation.
        return new File(BaseDirectory + name).exists();
    }

    /**
     * One RandomAccessFile per stream. A Read stream opens its file only once it exists, and
     * until then behaves as an empty file.
     */
    private final class FileStream extends Stream
    {
        private final String path;
        private RandomAccessFile file;
        /**
         * Shared by Read and Write; SetLength pulls it back when the file shrinks below it.
         */
        private long position = 0;

        FileStream(String path, FileAccess access)
        {
            this.path = path;
            // A Read stream leaves file null so a missing file is not created; file() opens it
            // later.
            if (access != FileAccess.Read)
            {
                try
                {
                    file = new RandomAccessFile(path, "rw");
                }
                catch (IOException ex)
                {
                    Exceptions.rethrow(ex);
                }
            }
        }

        /**
         * Returns null for a Read stream whose file does not exist yet.
         */
        private RandomAccessFile file() throws IOException
        {
            // Checked again on every call while file is null, so a file that appears later is
            // picked up.
            if (file == null && new File(path).exists())
            {
                file = new RandomAccessFile(path, "r");
            }
            return file;
        }

        @Override
        public int Read(byte[] buf, int offset, int count)
        {
            try
            {
                RandomAccessFile f = file();
                if (f == null)
                {
                    // A file that does not exist yet reads as empty, returning 0 just as at the
                    // end of a file.
                    return 0;
                }
                f.seek(position);
                int total = 0;
                // RandomAccessFile.read may return fewer bytes than asked, so this loops. With 100
                // bytes asked and 60 left, total becomes 60 and the next call returns 0; the -1 is
                // never passed on.
                while (total < count)
                {
                    int n = f.read(buf, offset + total, count - total);
                    if (n < 0)
                    {
                        break;
                    }
                    total += n;
                }
                // Advancing by what was read lets consecutive reads continue where the last one
                // stopped.
                position += total;
                return total;
            }
            catch (IOException ex)
            {
                return Exceptions.rethrow(ex);
            }
        }

        @Override
        public void Write(byte[] buf, int offset, int count)
        {
            try
            {
                // Uses the field as the constructor set it, which happens only for Write and
                // ReadWrite streams.
                RandomAccessFile f = file;
                // Seeking past the end and then writing extends the file, as RandomAccessFile
                // does.
                f.seek(position);
                f.write(buf, offset, count);
                position += count;
            }
            catch (IOException ex)
            {
                Exceptions.rethrow(ex);
            }
        }

        @Override
        public void Position(long pos)
        {
            // Only records the offset; the seek happens on the next Read or Write.
            position = pos;
        }

        @Override
        public long Length()
        {
            try
            {
                RandomAccessFile f = file();
                // Zero for a Read stream whose file does not exist yet.
                return f == null ? 0 : f.length();
            }
            catch (IOException ex)
            {
                return Exceptions.rethrow(ex);
            }
        }

        /**
         * Like RandomAccessFile.setLength, a position past the new end moves back to it.
         */
        @Override
        public void SetLength(long len)
        {
            try
            {
                file.setLength(len);
                if (position > len)
                {
                    position = len;
                }
            }
            catch (IOException ex)
            {
                Exceptions.rethrow(ex);
            }
        }

        @Override
        public void Flush()
        {
            // force(true) writes both content and metadata such as length; without FlushToDisk the
            // data is left to the operating system.
            if (FlushToDisk && file != null)
            {
                try
                {
                    file.getChannel().force(true);
                }
                catch (IOException ex)
                {
                    Exceptions.rethrow(ex);
                }
            }
        }

        @Override
        public void Dispose()
        {
            file = ResourceCloser.close(file);
        }
    }

}

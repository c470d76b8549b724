package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.Stream;

import java.io.Closeable;
import java.io.IOException;

// Each helper tolerates null and returns null.
public final class Disposer {

    /**
     * The return lets a caller clear a field in one statement, for example s = dispose(s).
     */
    public static <T> T dispose(Disposable stream) {
        if (stream != null) {
            stream.dispose();
        }
        return null;
    }

    public static <T> T disposeStream(Stream stream) {
        if (stream != null) {
            stream.Dispose();
        }
        return null;
    }

    public static <T> T close(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException ex) {
                return Exceptions.rethrow(ex);
            }
        }
        return null;
    }

}

package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IO.Stream;

import java.io.Closeable;
import java.io.IOException;

// Each helper tolerates null and returns null.
public final class ResourceCloser {

    /**
     * The return lets a caller clear a field in one statement, for example s = close(s).
     */
    public static <T> T close(Disposable stream) {
        if (stream != null) {
            stream.dispose();
        }
        // T is inferred from the assignment target, so the null fits a field of any type.
        return null;
    }

    /**
     * Stream closes through Dispose rather than Disposable, so it needs its own overload.
     */
    public static <T> T close(Stream stream) {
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
                // close does not declare IOException, so the checked exception cannot leave
                // directly and goes through Exceptions.rethrow.
                return Exceptions.rethrow(ex);
            }
        }
        return null;
    }

}

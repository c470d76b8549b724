/*
 * Unchecked exception carrying only a message, raised when a database has shut down.
 */
package zalsaTix.LocalServer.E;

public class DataBaseShutdownException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataBaseShutdownException(String message) {
        super(message);
    }
}

/*
 * Unchecked exception carrying only a message about a version mismatch.
 */
package zalsaTix.LocalServer.E;

public class BoxDBVersionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BoxDBVersionException(String message) {
        super(message);
    }
}

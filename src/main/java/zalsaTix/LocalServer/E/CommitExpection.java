/*
 * Unchecked exception carrying only a message, with no cause attached.
 */
package zalsaTix.LocalServer.E;

public class CommitExpection extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CommitExpection(String message) {
        super(message);
    }
}

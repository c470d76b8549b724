/*
 * Unchecked exception with neither message nor cause; its only constructor passes nothing on.
 */
package zalsaTix.LocalServer.E;

public class PlatformNotSupportedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PlatformNotSupportedException() {
        super();
    }
}

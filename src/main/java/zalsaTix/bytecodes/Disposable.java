/*
 * Interface for objects exposing a single dispose method.
 */
package zalsaTix.bytecodes;

public interface Disposable {

    public void dispose();
}

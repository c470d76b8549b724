/*
 * Abstract base declaring four String-returning methods that each subclass must provide.
 */
package zalsaTix;

public abstract class  MTable {

    public abstract String liangwb();

    public abstract String weij();

    public abstract String yulp();

    public abstract String lvwj();
}

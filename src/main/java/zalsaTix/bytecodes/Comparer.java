/*
 * Interface ordering two values through a single compare method.
 */
package zalsaTix.bytecodes;

public interface Comparer<T> {

    public int compare(T a, T b);
}

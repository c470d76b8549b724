/*
 * Interface for sources that hand out a resettable iterator.
 */
package zalsaTix.bytecodes;

public interface IteratorProvider<T> {

    public ResettableIterator<T> getIterator();
}

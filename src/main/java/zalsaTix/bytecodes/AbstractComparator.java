/*
 * Base class for comparers whose subclasses supply compare; compareLongs orders two longs as 1, 0
 * or -1, so compareLongs(5, 3) gives 1.
 */
package zalsaTix.bytecodes;

public abstract class AbstractComparator<T> implements Comparer<T> {

    @Override
    public abstract int compare(T left, T right);
    
    public static int compareLongs(long left, long right) {
        if (left > right) {
            return 1;
        }
        if (left == right) {
            return 0;
        }
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        return Exceptions.fail();
    }
}

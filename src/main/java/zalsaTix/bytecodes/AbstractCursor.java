package zalsaTix.bytecodes;

import java.util.ArrayList;

/**
 * A cursor that walks a structure with a stack of positions. moveNext sets current to the next
 * element, or returns false at the end.
 */
public abstract class AbstractCursor<S, P, T> {
    protected S state;
    /**
     * Valid only after moveNext has returned true.
     */
    protected T current;
    /**
     * Subclasses push the positions still to visit and pop them in moveNext.
     */
    protected final Walker<P> walker = new Walker<P>();

    public abstract boolean moveNext();

    /**
     * Stack of positions still to visit: push adds one, pop takes the top.
     */
    public static final class Walker<P> {
        private final ArrayList<P> stack = new ArrayList<P>();

        public void push(P position) {
            stack.add(position);
        }

        public P pop() {
            // The last position pushed comes out first. Popping an empty walker throws
            // IndexOutOfBoundsException.
            return stack.remove(stack.size() - 1);
        }

        /**
         * The scan has reached its bound: pop() has already taken its position off the stack,
         * and every position still on it lies beyond the bound, so they are dropped.
         */
        public void clear() {
            stack.clear();
        }

        public boolean isEmpty() {
            return stack.isEmpty();
        }
    }
}

package zalsaTix.bytecodes;

import java.util.ArrayList;

/**
 * The pages a B-tree walk passed, popped in reverse order. Values are kept boxed as given, so
 * callers cast them back to the Integer, Long or Short they pushed.
 */
public final class PathStack {

    /**
     * Built by the two-argument push. page and key stay as the boxed objects the caller passed.
     */
    public static final class Step {
        public final Object page;
        public final Object key;

        Step(Object page, Object key) {
            this.page = page;
            this.key = key;
        }
    }

    /**
     * Built by the four-argument push. Every field stays boxed, so callers cast each one back.
     */
    public static final class FullStep {
        public final Object page;
        public final Object index;
        public final Object value;
        public final Object child;

        FullStep(Object page, Object index, Object value, Object child) {
            this.page = page;
            this.index = index;
            this.value = value;
            this.child = child;
        }
    }

    private final ArrayList<Object> stack = new ArrayList<Object>();

    /**
     * A stack of Step: a page and the slot or child id taken there.
     */
    public static PathStack steps() {
        return new PathStack();
    }

    /**
     * A stack of FullStep: a page, the slot, the value taken out and its child id.
     */
    public static PathStack fullSteps() {
        return new PathStack();
    }

    public void push(Object page, Object key) {
        stack.add(new Step(page, key));
    }

    public void push(Object page, Object index, Object value, Object child) {
        stack.add(new FullStep(page, index, value, child));
    }

    /**
     * Check isEmpty first, because on an empty stack remove(-1) throws IndexOutOfBoundsException.
     * The result is a Step or a FullStep and must be cast.
     */
    public Object pop() {
        return stack.remove(stack.size() - 1);
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }
}

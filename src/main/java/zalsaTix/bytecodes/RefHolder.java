/*
 * Reference-counted holder for a Disposable: the constructor counts the first reference, addRef
 * adds one, and release removes one. When release brings the count to zero, it runs
 * releaseCallback while locked on owner, stores ResourceCloser.close's result in place of the
 * value, and then clears the callback.
 */
package zalsaTix.bytecodes;

import java.util.concurrent.atomic.AtomicInteger;

public class RefHolder<T extends Disposable> {

    public int getRefCount() {
        return refCount.get();
    }
    private ReleaseListener owner;
    private AtomicInteger refCount;
    private T value;
    public Callback<RefHolder<T>> releaseCallback;

    public interface ReleaseListener {
    }

    public RefHolder(T value, ReleaseListener owner) {
        refCount = new AtomicInteger(0);
        this.owner = owner;
        this.value = value;
        addRef();
    }

    public T getValue() {
        return value;
    }

    public int addRef() {
        return refCount.incrementAndGet();
    }

    public void release() {
        if (refCount.decrementAndGet() == 0) {
            synchronized (owner) {
                if (releaseCallback != null) {
                    releaseCallback.accept(this);
                }
                value = ResourceCloser.close(value);
            }
            releaseCallback = null;
        }
    }
}

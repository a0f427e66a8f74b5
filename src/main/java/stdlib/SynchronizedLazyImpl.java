/*
 * Computes a value once, on the first getValue, and returns that same value after that. A marker
 * object stands for "not computed yet", so a computed null is stored too.
 */
package stdlib;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl
        implements Lazy, Serializable {
    private Function0 initializer;
    /**
     * Volatile, so the unlocked read in getValue sees a value written under the lock.
     */
    private volatile Object value;

    private final Object lock;

    public SynchronizedLazyImpl(Function0 initializer, Object lock) {
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        // Without a lock argument, the instance locks on itself.
        if (lock == null)
            lock = this;
        this.lock = lock;
    }

    // the lock argument is ignored when bit 2 of mask is set
    public SynchronizedLazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return this.value != UninitializedValue.INSTANCE;
    }

    @Override
    public Object getValue() {
        Object current = this.value;
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        if (current != uninitialized) {
            return current;
        } else {
            Object result;
            synchronized (this.lock) {
                // Read again under the lock, because another thread may have finished the
                // computation while this one waited.
                current = this.value;
                if (current == uninitialized) {
                    Function0 initializer = this.initializer;
                    Intrinsics.checkNotNull(initializer);
                    current = initializer.invoke();
                    this.value = current;
                    // Dropped after use, since it is never needed again. If invoke throws, value
                    // and initializer stay as they were, and the next call runs the initializer
                    // again.
                    this.initializer = null;
                }

                result = current;
            }

            return result;
        }
    }

    @Override
    public String toString() {
        String text;
        // Reports the state without triggering the computation.
        if (this.isInitialized()) {
            text = String.valueOf(this.getValue());
        } else {
            text = "Lazy value not initialized yet.";
        }

        return text;
    }
}

/*
 * Creates a SynchronizedLazyImpl that locks on itself, because mask 2 discards the lock argument.
 */
package stdlib;

import kotlin.jvm.functions.Function0;

abstract class LazyHelper
{

    public static Lazy create(Function0 initializer)
    {
        return new SynchronizedLazyImpl(initializer, null, 2, null);
    }
}

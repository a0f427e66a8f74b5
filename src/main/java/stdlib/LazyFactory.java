/*
 * Builds a Lazy whose value the given initializer computes on the first getValue.
 */
package stdlib;

import kotlin.jvm.functions.Function0;

public abstract class LazyFactory
{

    public static Lazy create(Function0 initializer)
    {
        Object obj = LazyHelper.create(initializer);
        return ((Lazy) (obj));
    }
}

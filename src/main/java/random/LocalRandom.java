/*
 * A Kotlin Random backed by one java.util.Random per thread, created on that thread's first
 * getImpl call, so threads never share a generator.
 */
package random;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

import java.util.Random;

public final class LocalRandom extends AbstractPlatformRandom {
    private final ThreadLocal<Random> storage = ThreadLocal.withInitial(Random::new);

    @Override
    public Random getImpl() {
        Random random = (Random) storage.get();
        Intrinsics.checkNotNullExpressionValue(random, "implStorage.get()");
        return random;
    }
}

package app.random;

import app.checks.NullChecks;
import app.randombase.BaseRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class CurrentThreadRandom extends BaseRandom {
    @Override
    public Random getRandom() {
        // Each thread gets its own generator, so the returned Random must not be shared across
        // threads.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        NullChecks.checkExpressionNotNull(current, "current()");
        return current;
    }
}

package random;

import runtime.NullChecks;

import java.util.Random;

public final class LocalRandom extends PlatformRandomSource {
    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random current() {
        // The stored value is cast to Random and checked non-null before use.
        Random random = (Random) storage.get();
        NullChecks.checkNotNull(random, "implStorage.get()");
        return random;
    }
}

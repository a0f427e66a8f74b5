package random;

import runtime.ConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {

    public static final Default DEFAULT = new Default(null);
    private static final RandomSource implementation = platform.PlatformSupport.INSTANCE.defaultRandom();

    /**
     * Default looks up the implementation on each call, so creating DEFAULT before implementation
     * is set is harmless.
     */
    public static final class Default extends RandomSource implements Serializable {
        private Default() {
        }

        public Default(ConstructorMarker marker) {
            this();
        }

        @Override
        public int nextInt(int i) {
            return RandomSource.getImplementation().nextInt(i);
        }
    }

    public static final RandomSource getImplementation() {
        return implementation;
    }

    public abstract int nextInt(int i);
}

/*
 * Offers a DEFAULT source whose nextInt forwards to one Kotlin platform Random, picked once when
 * the class loads; nextInt(i) gives a value from 0 up to but not including i.
 */
package random;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.random.Random;

import java.io.Serializable;

public abstract class RandomSource {

    public static final Default DEFAULT = new Default(null);
    private static final Random implementation = PlatformImplementationsKt.IMPLEMENTATIONS.defaultPlatformRandom();

    public static final class Default extends RandomSource implements Serializable {
        private Default() {
        }

        /**
         * The marker is ignored; DEFAULT is built through this constructor with null.
         */
        public Default(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public int nextInt(int i) {
            return RandomSource.getImplementation().nextInt(i);
        }
    }

    public static final Random getImplementation() {
        return implementation;
    }

    public abstract int nextInt(int i);
}

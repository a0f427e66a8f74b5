/*
 * Reports whether the Espresso test class for the main activity is on the classpath. The first
 * call looks the class up by name under the class lock and caches the answer, and later calls
 * return the cached value.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EspressoTestDetector {
    private static AtomicBoolean espressoPresent;

    public static boolean isEspressoTestPresent() {
        synchronized (EspressoTestDetector.class) {
            if (espressoPresent == null) {
                boolean available;
                try {
                    Class.forName("com.apple.movetoios.MainActivityEspressoTest");
                    available = true;
                } catch (ClassNotFoundException e) {
                    available = false;
                }
                espressoPresent = new AtomicBoolean(available);
            }
        }
        return espressoPresent.get();
    }
}

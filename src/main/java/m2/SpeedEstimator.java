package m2;

import android.os.SystemClock;

/**
 * Estimates the seconds a transfer still needs from its percent progress and the time spent so
 * far: at 25 percent after 60 seconds, 180 seconds remain. The clock starts at construction; each
 * estimate is averaged with the previous one so single jumps in speed do not swing the result.
 */
public class SpeedEstimator {
    private final long startMillis;
    private long lastEstimate;

    public SpeedEstimator() {
        this.startMillis = SystemClock.elapsedRealtime();
    }

    /**
     * Returns 0 while nothing is done yet or once everything is done.
     */
    public long estimate(int progressPercent) {
        if (progressPercent <= 0 || progressPercent >= 100) {
            return 0;
        }

        long elapsedMillis = SystemClock.elapsedRealtime() - startMillis;
        long remaining = elapsedMillis * (100 - progressPercent) / progressPercent / 1000;

        if (lastEstimate > 0) {
            remaining = (remaining + lastEstimate) / 2;
        }
        lastEstimate = remaining;
        return remaining;
    }
}

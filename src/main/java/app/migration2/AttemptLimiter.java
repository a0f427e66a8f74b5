/*
 * Keeps a retry budget for one failing request, using the monotonic elapsedRealtime clock so
 * changes to the wall clock cannot move the window. Each allowAttempt call first counts itself,
 * stamping the window start on the first counted attempt, and then answers from the count and the
 * time since that start. reset returns the limiter to its uncounted state. A read-write lock
 * guards the counter and the window start.
 */
package app.migration2;

import android.os.SystemClock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.error.ProtocolError;

/**
 * The retry budget of a failing request: it is tried at least seven times, and then again only
 * until 30 seconds have passed since its first attempt.
 */
public class AttemptLimiter {
    private final int maxAttempts = 7;
    private final long windowMillis = 30 * 1000;

    private long attemptCount;
    private long windowStart;
    private boolean disabled;
    private ProtocolError callback;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public AttemptLimiter() {
        attemptCount = 0;
        disabled = false;
    }

    public void disable() {
        Lock lock = this.lock.writeLock();

        lock.lock();
        try {
            disabled = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * windowStart is stamped only while the count is zero, so the window runs from the first
     * attempt after construction or reset, not from the latest attempt.
     */
    private void recordAttempt() {
        Lock lock = this.lock.writeLock();

        lock.lock();
        try {
            long now = SystemClock.elapsedRealtime();

            if (attemptCount == 0) {
                windowStart = now;
            }

            ++attemptCount;
        } finally {
            lock.unlock();
        }
    }

    private void setCallback(ProtocolError callback) {
        Lock lock = this.lock.writeLock();

        lock.lock();
        try {
            this.callback = callback;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the stored callback and then sets the field to null, so a value is handed out once.
     */
    public ProtocolError takeCallback() {
        Lock lock = this.lock.readLock();
        lock.lock();
        try {
            return callback;
        } finally {
            lock.unlock();

            setCallback(null);
        }
    }

    /**
     * Clearing the count is what makes the next recordAttempt restart the window; zeroing
     * windowStart alone would not.
     */
    public void reset() {
        Lock lock = this.lock.writeLock();

        lock.lock();
        try {
            attemptCount = 0;
            windowStart = 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Counts this call before deciding, so the first call sees a count of 1. Calls one to six pass
     * on the count alone. The seventh makes the count 7, and after that a call passes only while
     * under 30 000 ms have passed since the first attempt: an eighth call 12 s in passes, one 31 s
     * in fails.
     */
    public boolean allowAttempt() {
        recordAttempt();

        boolean allowed = true;
        Lock lock = this.lock.readLock();

        lock.lock();

        try {
            allowed = attemptCount < maxAttempts || (SystemClock.elapsedRealtime() - windowStart) < windowMillis;
        } finally {
            lock.unlock();
        }

        return allowed;
    }
}

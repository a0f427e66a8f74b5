/*
 * Holds one application Context behind a lazily created singleton: setContext stores it,
 * getContext reads it, and reset clears it and drops the instance so that the next call builds a
 * fresh holder. Reads and writes of the context go through a read-write lock, while creating or
 * discarding the instance is guarded by the class lock.
 */
package app.core;

import android.content.Context;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AppContextHolder {
    private static AppContextHolder instance;
    private Context context;
    private ReentrantReadWriteLock contextLock;

    private AppContextHolder() {
        this.contextLock = new ReentrantReadWriteLock();
    }

    public static void reset() {
        AppContextHolder.getInstance().storeContext(null);

        synchronized (AppContextHolder.class) {
            instance = null;
        }
    }

    /**
     * Returns null before any setContext call and again after reset.
     */
    public static Context getContext() {
        return AppContextHolder.getInstance().readContext();
    }

    private Context readContext() {
        java.util.concurrent.locks.Lock lock = this.contextLock.readLock();
        lock.lock();

        try {
            return this.context;
        } finally {
            lock.unlock();
        }
    }

    private static AppContextHolder getInstance() {
        synchronized (AppContextHolder.class) {
            if (instance == null) {
                instance = new AppContextHolder();
            }
        }

        return instance;
    }

    public static void setContext(Context context) {
        AppContextHolder.getInstance().storeContext(context);
    }

    private void storeContext(Context novel) {
        java.util.concurrent.locks.Lock lock = this.contextLock.writeLock();
        lock.lock();

        try {
            this.context = novel;
        } finally {
            lock.unlock();
        }
    }
}

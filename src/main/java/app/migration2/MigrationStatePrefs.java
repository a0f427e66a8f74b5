/*
 * Stores one string per DataType in a named private SharedPreferences file, under a fixed key for
 * each type. getValue and setValue map the type to its key and take a read-write lock around the
 * access. With a null or empty file name there is no store: reads return null and writes do
 * nothing.
 */
package app.migration2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Persists a string value for each data type.
 */
public class MigrationStatePrefs {
    private final SharedPreferences preferences;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Every DataType constant listed below has its own key, so the default branch is reached only
     * by a constant not listed here.
     */
    private String keyFor(DataType type) {
        return switch (type) {
            case SMS -> "sms";
            case MMS -> "mms";
            case Bookmark -> "bookmark";
            case Contact -> "contact";
            case Calendar -> "calendar";
            case CallHistory -> "call_history";
            case GarviBex -> "voice_memo";
            default -> "";
        };
    }

    public MigrationStatePrefs(Context context, String name) {
        preferences = name == null || name.length() == 0 ? null : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String readValue(String key) {
        if (preferences == null) {
            return null;
        }

        Lock lock = this.lock.readLock();

        lock.lock();
        try {
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }

    private void writeValue(String key, String id) {
        if (preferences == null) {
            return;
        }

        Lock lock = this.lock.writeLock();
        lock.lock();

        try {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(key, id);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a following getValue sees the new value before the write finishes. Passing a null id
            // removes the key.
            editor.apply();
        } finally {
            lock.unlock();
        }
    }

    public String getValue(DataType type) {
        return readValue(keyFor(type));
    }

    public void setValue(DataType type, String id) {
        writeValue(keyFor(type), id);
    }

    /**
     * Data types with a stored value.
     */
    public enum DataType {
        SMS,
        MMS,
        Bookmark,
        Contact,
        Calendar,
        CallHistory,
        GarviBex
    }
}

/*
 * Reports the progress of a transfer to a single ProgressCallback. The constructor counts one
 * expected task per supported content type, and the count is used twice. pendingCount falls with
 * each onTaskFinished until completion is reported. remainingBytes falls with each addBytes call,
 * which also sums bytesDone. recordBytes adds to totalBytes and turns these values into a progress
 * fraction and a time estimate.
 */
package app.migration2;

import android.os.SystemClock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/// Tracks progress across transfer tasks.
public class TransferProgressTracker {
    private long startTimeMs;
    private long totalBytes;
    private long bytesDone;
    private long remainingBytes;

    private int pendingCount = 0;

    private ProgressCallback listener;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Counts fifteen local flags, with audio taken through getAudioSupported, plus the remote sim
     * flag. Container, multipart, diagnostics, performance and clockSync add nothing. For example,
     * local message, image and sim together with remote sim give 4.
     */
    public TransferProgressTracker(ContentTypes local, ContentTypes remote) {
        totalBytes = 0;
        startTimeMs = SystemClock.elapsedRealtime();

        if (local.getAccount()) {
            ++pendingCount;
        }
        if (local.getMessage()) {
            ++pendingCount;
        }
        if (local.getBookmark()) {
            ++pendingCount;
        }
        if (local.getApplication()) {
            ++pendingCount;
        }
        if (local.getAccessibility()) {
            ++pendingCount;
        }
        if (local.getDisplay()) {
            ++pendingCount;
        }
        if (local.getVcard()) {
            ++pendingCount;
        }
        if (local.getCallHistory()) {
            ++pendingCount;
        }
        if (local.getCalendar()) {
            ++pendingCount;
        }
        if (local.getImage()) {
            ++pendingCount;
        }
        if (local.getVideo()) {
            ++pendingCount;
        }
        if (local.getAudioSupported()) {
            ++pendingCount;
        }
        if (local.getOctetStream()) {
            ++pendingCount;
        }
        if (local.getWhatsapp()) {
            ++pendingCount;
        }
        if (local.getSim()) {
            ++pendingCount;
        }
        if (remote.getSim()) {
            ++pendingCount;
        }

        // remainingBytes starts at the task count, not at a byte total; recordBytes treats the
        // transfer as done once it drops below 1.
        remainingBytes = pendingCount;
    }

    /**
     * The first count here is bytesDone from addBytes and the second is totalBytes from
     * recordBytes. Elapsed time is in milliseconds, so speed is bytes per ms, and the estimate is
     * rounded to whole minutes. Example: with 10,000,000 and 2,000,000 after 60,000 ms, speed is
     * 33.3; the 8,000,000 left take 240,000 ms, which rounds to 4 minutes, so 240 s; the ratio is
     * 0.2.
     */
    private void notifyProgress(boolean useBytes, long totalBytesDone, long doneSoFar) {
        long remaining = totalBytesDone - doneSoFar;

        if (remaining < 0) {
            remaining = 0;
        }

        // Float division does not throw. When the flag is false, totalBytes is at least 1 MiB, so
        // the ratio is finite or positive infinity, and the clamp below turns infinity into 0.95.
        float doneRatio = (float) doneSoFar / (float) totalBytesDone;

        long secsSinceStart = SystemClock.elapsedRealtime() - startTimeMs;
        float speed = (float) doneSoFar / (float) secsSinceStart;

        int remainingSeconds = Math.round(((float) remaining / speed) / 1000.0f / 60.0f) * 60;

        float progress = 0;

        // Only a false flag uses the computed values: progress is the ratio held within [0, 0.95]
        // and the estimate is at least 60 s. A true flag reports progress 0 and a fixed 600 s.
        if (!useBytes) {
            progress = doneRatio;
            remainingSeconds = (remainingSeconds < 60 ? 60 : remainingSeconds);
            progress = Math.min(Math.max(progress, 0.0f), 0.95f);
        } else {
            remainingSeconds = 10 * 60;
        }

        // Copied to a local so that the null check and the call use the same reference.
        ProgressCallback listener = this.listener;

        if (listener != null) {
            listener.onProgress(progress, remainingSeconds);
        }
    }

    public void addBytes(long number) {
        Lock lock = this.lock.writeLock();

        lock.lock();
        try {
            bytesDone += number;
            --remainingBytes;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Completion is reported outside the lock. Once the count falls below 1, every later call
     * reports completion again, because the count keeps decreasing. With zero expected tasks, the
     * first call already reports it.
     */
    public void onTaskFinished() {
        boolean allComplete = false;
        Lock lock = this.lock.writeLock();

        lock.lock();
        try {
            --pendingCount;

            allComplete = pendingCount < 1;
        } finally {
            lock.unlock();
        }

        if (allComplete) {
            ProgressCallback listener = this.listener;

            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * A task gave up: reported as progress -1, the value a failed transfer is reported with.
     */
    public void onTaskFailed() {
        ProgressCallback listener = this.listener;

        if (listener != null) {
            listener.onProgress(-1.f, 0);
        }
    }

    /**
     * The flag passed on is false only when totalBytes is at least 1 MiB (1048576), every expected
     * addBytes call has happened, and totalBytes / bytesDone exceeds 0.01. For example, 2 MiB
     * recorded against 100 MiB gives 0.02 and qualifies, while 1 MiB against 200 MiB gives 0.005
     * and gets the fixed report.
     */
    public void recordBytes(long number) {
        long bytes;
        Lock writeLock = lock.writeLock();

        writeLock.lock();
        try {
            totalBytes += number;
            bytes = totalBytes;
        } finally {
            writeLock.unlock();
        }

        Lock readLock = lock.readLock();
        long totalBytesDone, remaining;

        readLock.lock();
        try {
            totalBytesDone = bytesDone;
            remaining = remainingBytes;
        } finally {
            readLock.unlock();
        }

        boolean done = remaining < 1;

        notifyProgress(
                !(bytes >= 1048576)
                        || !done
                        || !((float) bytes / (float) totalBytesDone > 0.01f),
                totalBytesDone,
                bytes);
    }

    /**
     * Not guarded by the lock. A null listener turns off all reports.
     */
    public void setListener(ProgressCallback listener) {
        this.listener = listener;
    }
}

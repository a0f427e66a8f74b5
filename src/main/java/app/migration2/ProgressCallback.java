package app.migration2;

/**
 * Receives progress updates during a transfer.
 */
public interface ProgressCallback {
    /**
     * The remaining time is in seconds.
     */
    void onProgress(float progress, long estRemainSecs);

    void onComplete();
}

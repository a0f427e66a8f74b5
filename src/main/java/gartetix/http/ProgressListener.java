package gartetix.http;

/**
 * Told how many more body bytes an upload has written since the last report.
 */
public interface ProgressListener {
    void onProgress(long bytes);
}

package k2;

/**
 * Hears the size and item count measured for one data category or folder.
 */
public interface MediaProgressListener {
    /**
     * @param id      the category key or folder location that was measured
     * @param size    its size in bytes
     * @param count   its number of items
     * @param pending how many requested measurements are still outstanding; 0 once all are in
     */
    void onProgress(String id, long size, long count, int pending);
}

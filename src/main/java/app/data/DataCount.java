package app.data;

import java.io.Serializable;

/**
 * The progress of one data type during a transfer: bytes and items done against the estimates,
 * the import errors the receiver reported, and the bytes skipped. Serializable so the counts can
 * travel in intent extras between the service and the activity.
 */
public class DataCount implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DataType type;

    private final long size;

    private final long totalSize;

    private final long completedCount;

    private final long totalCount;

    private final long errorCount;

    private final long skippedBytes;

    public DataCount(DataType type, long size, long totalSize, long completedCount,
            long totalCount, long errorCount, long skippedBytes) {
        this.type = type;
        this.size = size;
        this.totalSize = totalSize;
        this.completedCount = completedCount;
        this.totalCount = totalCount;
        this.errorCount = errorCount;
        this.skippedBytes = skippedBytes;
    }

    public DataType getType() {
        return this.type;
    }

    /**
     * Hidden types (such as the SIM removal step) are left out of the lists shown to the user.
     */
    public DataType getVisibility() {
        return this.type == null ? DataType.Hidden : this.type;
    }

    /**
     * The bytes uploaded so far.
     */
    public long getSize() {
        return this.size;
    }

    /**
     * The estimated bytes of the whole data type.
     */
    public long getTotalSize() {
        return this.totalSize;
    }

    public long getCompletedCount() {
        return this.completedCount;
    }

    public long getTotalCount() {
        return this.totalCount;
    }

    /**
     * The items that arrived: the items sent less those the receiver could not import, never
     * below zero.
     */
    public long getCount() {
        return Math.max(0, this.completedCount - this.errorCount);
    }

    /**
     * The done fraction by bytes, skipped bytes counting as done; 0 while nothing is estimated.
     * It may pass 1 when the estimate was too low.
     */
    public double getProgress() {
        if (this.totalSize <= 0)
            return 0;
        return (double) (this.size + this.skippedBytes) / (double) this.totalSize;
    }
}

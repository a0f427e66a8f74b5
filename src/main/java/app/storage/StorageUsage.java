package app.storage;

/**
 * The estimated room one data category takes: how many items and how many bytes.
 */
public class StorageUsage {
    private final long count;

    private final long size;

    public StorageUsage(long count, long size) {
        this.count = count;
        this.size = size;
    }

    public long getCount() {
        return this.count;
    }

    public long getSize() {
        return this.size;
    }
}

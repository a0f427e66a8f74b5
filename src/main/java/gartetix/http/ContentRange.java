package gartetix.http;

/**
 * Content range information related to HTTP payload.
 */
public class ContentRange {
    private long start;
    private long length;
    private long total;
    /**
     * Constructor.
     *
     * @param start     The first byte position
     * @param length    The number of bytes
     * @param total     The total number of bytes
     */
    public ContentRange(long start, long length, long total) {
        this.start = start;
        this.length = length;
        this.total = total;
    }

    /**
     * Get the length.
     *
     * @return  The number of bytes
     */
    public long getLength() {
        return this.length;
    }

    /**
     * Get the start.
     *
     * @return  The first byte position
     */
    public long getStart() {
        return this.start;
    }

    /**
     * Get the total.
     *
     * @return  The total number of bytes
     */
    public long getTotal() {
        return this.total;
    }

    /**
     * Generate a header value.
     *
     * @return  A Content-Range header value
     */
    public String toHeaderValue() {
        // The end is inclusive. For example, start 0 and length 100 give "bytes 0-99/100". A
        // length of 0 yields an end below the start.
        final long end = this.start + this.length - 1;

        return "bytes "
                + this.start
                + "-"
                + end
                + "/"
                + this.total;
    }
}

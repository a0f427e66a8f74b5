package app.data;

/**
 * One unit of upload work handed from the reader to the uploader; a finished chunk marks the end
 * of the data.
 */
public class Chunk {
    private boolean finished;

    private long transferred;

    /**
     * The number of items in the chunk, which is added to the sent count once an upload succeeds.
     */
    private long total;

    public Chunk(boolean end) {
        this.finished = end;
    }

    public long getTransferred() {
        return this.transferred;
    }

    public long getTotal() {
        return this.total;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void setTransferred(long value) {
        this.transferred = value;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setTotal(long value) {
        this.total = value;
    }
}

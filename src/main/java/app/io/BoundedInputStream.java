package app.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream that ends after a given number of bytes, even when the stream under it holds
 * more; available() reports no more than the bytes left within the limit.
 */
public class BoundedInputStream extends BufferedInputStream {
    private long remaining;

    private long markedRemaining;

    public BoundedInputStream(InputStream in, long limit, int bufferSize) {
        super(in, bufferSize > 0 ? bufferSize : 8192);
        this.remaining = Math.max(0, limit);
        this.markedRemaining = this.remaining;
    }

    @Override
    public synchronized int read() throws IOException {
        if (remaining <= 0)
            return -1;
        int value = super.read();
        if (value >= 0)
            remaining--;
        return value;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (remaining <= 0)
            return -1;
        int count = super.read(b, off, (int) Math.min(len, remaining));
        if (count > 0)
            remaining -= count;
        return count;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        long skipped = super.skip(Math.min(n, remaining));
        if (skipped > 0)
            remaining -= skipped;
        return skipped;
    }

    @Override
    public synchronized int available() throws IOException {
        return (int) Math.min(super.available(), remaining);
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        markedRemaining = remaining;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        remaining = markedRemaining;
    }
}

package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;

/**
 * Reads several vCard streams one after another as one stream. Once the total size is set,
 * available() gives the bytes left in the whole sequence rather than in the current part, since
 * uploaders take available() as the length of the body.
 */
public class VCardStream extends SequenceInputStream {
    private long totalSize = -1;

    private long bytesRead;

    public VCardStream(Enumeration<? extends InputStream> streams) {
        super(streams);
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    @Override
    public int read() throws IOException {
        int value = super.read();
        if (value >= 0)
            bytesRead++;
        return value;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        if (count > 0)
            bytesRead += count;
        return count;
    }

    @Override
    public int available() throws IOException {
        if (totalSize < 0)
            return super.available();
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, totalSize - bytesRead));
    }
}

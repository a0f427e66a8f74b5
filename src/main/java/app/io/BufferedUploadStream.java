package app.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers a stream for upload: each read fills as much of the request as the stream can give
 * before the end, so writes to the socket come in blocks of the buffer size rather than in the
 * small pieces a provider stream may return.
 */
public class BufferedUploadStream extends BufferedInputStream {

    public BufferedUploadStream(InputStream in, int bufferSize) {
        super(in, bufferSize > 0 ? bufferSize : 16384);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int total = 0;
        while (total < len) {
            int count = super.read(b, off + total, len - total);
            if (count < 0)
                break;
            total += count;
        }
        return total == 0 ? -1 : total;
    }
}

/*
 * Exposes a byte range of a file as an InputStream: it opens the file with RandomAccessFile, seeks
 * to the start and stops reads at an inclusive end offset. The file pointer serves as the stream
 * position, so each read method compares it with endOffset and trims the requested length to the
 * bytes left. skip is InputStream's default, which reads through read.
 */
package app.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import app.logging.Logger;

public class SegmentInputStream extends InputStream {
    private RandomAccessFile file = null;
    private long endOffset = -1;

    public SegmentInputStream(String path, long startOffset, long length) throws IOException {
        Logger.trace("EMSegmentInputStream", ">> EMSegmentInputStream, Path: " + path + ", Offset: " + startOffset + ", Length: " + length);
        file = new RandomAccessFile (path, "r");
        long const_max = file.length() - 1;
        // For example, start 10 and length 20 give endOffset 29; on a 25-byte file it is clamped
        // to 24.
        endOffset = (startOffset + length) - 1;

        if (endOffset > const_max) {
            // Clamp the segment to the end of the file
            endOffset = const_max;
        }
        // A start at or past the file length fails; on an empty file the last index is -1, so
        // every start fails.
        if (startOffset > const_max) {
            Logger.error("EMSegmentInputStream", "EMSegmentInputStream, Start Offset beyond end of file: " + startOffset + " (" + const_max + ")");
            // The file is closed before throwing because the caller never receives a stream it
            // could close.
            file.close();
            throw new IOException();
        }

        // Attempt to seek to start offset
        RandomAccessFile seg_File = file;
        seg_File.seek(startOffset);
        long pos = seg_File.getFilePointer();
        if (pos != startOffset) {
            Logger.error("EMSegmentInputStream", "EMSegmentInputStream, Unable to seek to: " + startOffset + ", Now at: " + pos);
            file.close();
            throw new IOException();
        }
        Logger.trace("EMSegmentInputStream", "<< EMSegmentInputStream");
    }

    @Override
    public int available() throws IOException {
        long pos = file.getFilePointer();
        // For example, pointer 20 with endOffset 29 gives 10; values above Integer.MAX_VALUE are
        // capped there.
        if (pos > endOffset) return 0;

        // Number of bytes remaining in stream (one-based)
        long result = (endOffset - pos) + 1;

        // Limit to max available value
        if (result > Integer.MAX_VALUE) result = Integer.MAX_VALUE;

        return (int)result;
    }

    @Override
    public void close() throws IOException {
        // Setting file to null makes repeated close calls do nothing.
        if (file != null) {
            file.close();
            file = null;
        }
    }

    @Override
    public int read() throws IOException {
        // Check if reading past end of segment
        if (file.getFilePointer() > endOffset)
            return -1;
        return file.read();
    }

    @Override
    public int read(byte[] buf) throws IOException {
        // Check if reading past end of segment
        long pos = file.getFilePointer();
        if (pos > endOffset)
            return -1;
        // Calculate number of remaining bytes available
        long remain = (endOffset - pos) + 1;
        int len = buf.length;
        // With pointer 95 and endOffset 99, only 5 bytes are requested even when the buffer is
        // larger.
        if(len > remain) {
            len = (int) remain;
        }
        return file.read(buf, 0, len);
    }

    @Override
    public int read(byte[] buf, int offset, int sizeRequested) throws IOException {
        // Check if reading past end of segment
        long pos = file.getFilePointer();
        if (pos > endOffset)
            return -1;
        // Calculate number of remaining bytes available
        long remain = (endOffset - pos) + 1;
        int bufSize = buf.length - offset;
        // A negative size leaves the limit at the room after offset; either limit is then capped
        // by the bytes left in the segment.
        if (sizeRequested >= 0 && sizeRequested < bufSize) {
            bufSize = sizeRequested;
        }
        if (bufSize > remain) {
            bufSize = (int) remain;
        }
        return file.read(buf, offset, bufSize);
    }
}

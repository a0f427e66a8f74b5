/*
 * Exposes one byte range of a file as an InputStream, reading through a RandomAccessFile that the
 * constructor positions at the range start. Every read method compares the file pointer with
 * mEndSegmentIndex, answers -1 once past it, and otherwise caps the request at the bytes left
 * before delegating to the file.
 */
package com.elbeno.copymydata.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class EMSegmentInputStream  extends  InputStream {
    private RandomAccessFile     mFile = null;
    private long                 mEndSegmentIndex = -1;            // the inclusive index of the last readable byte
    private static final String TAG = "EMSegmentInputStream";


    /**
     * The end index is clamped to the file's last byte before the offset is checked: offset 100
     * and length 50 on a 120-byte file give 149, lowered to 119. On an empty file the last index
     * is -1, so any offset throws; a length of 0 puts the end just below the offset, so reads
     * return -1 at once.
     */
    public EMSegmentInputStream(String aPath, long andOffset, long aLength) throws IOException {
        traceit(">> EMSegmentInputStream, Path: " + aPath + ", Offset: " + andOffset + ", Length: " + aLength);
        long  endFileIndex;
        mFile = new RandomAccessFile(aPath, "r");
        endFileIndex = (mFile.length() - 1);
        mEndSegmentIndex = andOffset + aLength - 1;
        if(mEndSegmentIndex > endFileIndex) {
            mEndSegmentIndex = endFileIndex;
        }
        if(andOffset > endFileIndex) {
            errorit("EMSegmentInputStream, Start Offset beyond end of file: " + andOffset + " (" + endFileIndex + ")");
            throw new IOException();
        }

        // Reading the pointer back confirms the seek, so reads cannot silently start at the wrong
        // place.
        mFile.seek(andOffset);
        long readPos = mFile.getFilePointer();
        if(readPos != andOffset) {
            errorit("EMSegmentInputStream, Unable to seek to: " + andOffset + ", Now at: " + readPos);
            throw new IOException();
        }
        traceit("<< EMSegmentInputStream");
    }

    @Override
    public int available() throws IOException {
        int result;
        long readPos = mFile.getFilePointer();
        if(readPos > mEndSegmentIndex) {
            // we are already past the eof
            logit("available, Past End of File");
            result = 0;
        } else {
            // The end is inclusive, hence the +1: pointer 100 and end 119 leave 20 bytes.
            long remaining = mEndSegmentIndex - readPos + 1;
            if(remaining > Integer.MAX_VALUE) {
                remaining = Integer.MAX_VALUE;
            }
            logit("available, Remaining: " + remaining);
            result = (int) remaining;
        }
        return result;
    }

    @Override
    public int read() throws IOException {
        int  result;
        long readPos = mFile.getFilePointer();
        if(readPos > mEndSegmentIndex) {
            // we are already past the eof
            result = -1;
        } else {
            result = mFile.read();
        }
        return result;
    }

    @Override
    public int read(byte[] aBuffer) throws IOException {
        int result;
        long readPos = mFile.getFilePointer();
        if(readPos > mEndSegmentIndex) {
            // we are already past the eof
            result = -1;
        } else {
            // A 4096-byte buffer with 20 bytes remaining reads only 20.
            long remaining = mEndSegmentIndex - readPos + 1;
            int  numToRead = aBuffer.length;
            if(numToRead > remaining) {
                numToRead = (int) remaining;
            }
            result = mFile.read(aBuffer, 0, numToRead);
        }
        return result;
    }

    @Override
    public int read(byte[] aBuffer, int aByteOffset, int aByteCount) throws IOException {
        int result;
        long readPos = mFile.getFilePointer();
        if(readPos > mEndSegmentIndex) {
            // we are already past the eof
            result = -1;
        } else {
            long remaining = mEndSegmentIndex - readPos + 1;
            // A negative aByteCount reads to the buffer end; buffer 100, offset 10 and count 200
            // give 90, then 20 if only 20 remain.
            int  numToRead = aBuffer.length - aByteOffset;
            if(aByteCount >= 0 && aByteCount < numToRead) {
                numToRead = aByteCount;
            }
            if(numToRead > remaining) {
                numToRead = (int) remaining;
            }
            result = mFile.read(aBuffer, aByteOffset, numToRead);
        }
        return result;
    }

    /**
     * Clearing mFile makes a second close do nothing, but any read or available after close throws
     * NullPointerException.
     */
    public void close() throws IOException {
        logit("close");
        if(mFile != null) {
            mFile.close();
            mFile = null;
        }
    }

    private static void traceit(String aText) {
        DLog.verbose(TAG,aText);
    }

    private static void logit(String aText) {
        DLog.log(TAG,aText);
    }

    private static void warnit(String aText) {
        DLog.warn(TAG, aText);
    }

    private static void errorit(String aText) {
        DLog.error(TAG, aText);
    }

}

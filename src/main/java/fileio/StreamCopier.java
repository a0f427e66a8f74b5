/*
 * Reads an input stream to its end and writes it into a file as Base64 text without line breaks,
 * in 16 KiB chunks flushed one at a time.
 */
package fileio;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier {

    public void copy(File outputFile, InputStream inputStream) throws IOException {
        // Either argument null makes this a silent no-op, with no file created.
        if (outputFile == null || inputStream == null)
            return;

        OutputStream outputFileStream = new FileOutputStream(outputFile);
        OutputStream base64OutputFileStream = new Base64OutputStream(outputFileStream, Base64.NO_WRAP);

        byte[] buffer = new byte[1024 * 16]; // 2^14 bytes
        int bytesRead;

        // read returns -1 at end of stream; a zero-byte read writes nothing and the loop
        // continues.
        while ((bytesRead = inputStream.read(buffer)) >= 0) {
                base64OutputFileStream.write(buffer, 0, bytesRead);
                base64OutputFileStream.flush();
        }

        inputStream.close();
        // Closing the Base64 stream encodes the last partial group of up to two bytes, so the file
        // is complete only after this.
        base64OutputFileStream.close();
        outputFileStream.close();
    }

}

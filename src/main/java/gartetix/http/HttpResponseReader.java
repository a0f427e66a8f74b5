package gartetix.http;

import app.metrics.Stopwatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HttpResponseReader {

    /**
     * Reads headers byte by byte as chars, then buffers the rest as the body. Reading stops at the
     * first read shorter than bufferSize, so a short read from a slow stream ends the response
     * early.
     */
    private HttpResponse readResponse(InputStream inputStream, int bufferSize) throws IOException {
        List<String> headerTexts = new ArrayList<String>();
        StringBuffer headerTextBuffer = new StringBuffer();
        ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
        int readBytes = bufferSize;
        byte[] readByteBuffer = new byte[bufferSize];

        Stopwatch stopwatch = new Stopwatch();
        int contentOffset = 0;
        char lastCharacter = '\0';
        // Header lines end with CRLF; an empty line ends the headers.
        for (;readBytes == bufferSize;) {
            stopwatch.start();
            readBytes = inputStream.read(readByteBuffer);
            // On CRLF the buffer still holds the trailing CR, so a buffer of length 1 means an
            // empty line, which marks the end of the headers.
            for (int i = 0; i < readBytes; i++) {
                char lastCharacter2 = (char)readByteBuffer[i];
                boolean isCRLF = lastCharacter2 == '\n' && lastCharacter == '\r';
                if (!isCRLF) {
                    headerTextBuffer.append(lastCharacter2);
                    lastCharacter = lastCharacter2;
                    continue;
                }
                if (headerTextBuffer.length() == 1) {
                    contentOffset = i;
                    break;
                }
                lastCharacter = lastCharacter2;
                // Drops the CR left before the LF.
                headerTextBuffer.deleteCharAt(headerTextBuffer.length() - 1);
                String headerText = headerTextBuffer.toString();
                headerTexts.add(headerText);
                headerTextBuffer = new StringBuffer();
            }
            if (contentOffset > 0) {
                break;
            }
        }
        // contentOffset is the index of the LF ending the empty line, so the body starts one byte
        // later. If the headers never end, contentOffset stays 0 and this takes bytes after index
        // 0 of the last read.
        int contentLength = readBytes - (contentOffset + 1);
        if (contentLength > 0) {
            bodyBuffer.write(readByteBuffer, contentOffset + 1, contentLength);
        }
        for (;readBytes == bufferSize;) {
            readBytes = inputStream.read(readByteBuffer);
            if (readBytes > 0) {
                bodyBuffer.write(readByteBuffer, 0, readBytes);
            }
        }
        byte[] body = bodyBuffer.toByteArray();
        return new HttpResponse(new HttpMessage(headerTexts), body);
    }

    /**
     * Returns null on any IOException, so callers must check for null.
     */
    public HttpResponse read(InputStream inputStream, int bufferSize) {
        try {
            HttpResponse response = readResponse(inputStream, bufferSize);
            return response;
        } catch (IOException e) {
            return null;
        }
    }

}

package gartetix.http;

import app.metrics.Stopwatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HttpResponseReader {

    /**
     * Reads headers byte by byte as chars, then buffers the rest as the body. Headers are read
     * until the empty line. The body is read until Content-Length bytes have arrived; without a
     * Content-Length, reading stops at the first read shorter than bufferSize (over USB a short
     * transfer ends a message).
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
        boolean headersEnded = false;
        // Header lines end with CRLF; an empty line ends the headers.
        for (;!headersEnded && readBytes > 0;) {
            stopwatch.start();
            readBytes = inputStream.read(readByteBuffer);
            // Over USB, a zero-length transfer before the first byte ends the previous message (one
            // that filled whole transfers and was already complete by its Content-Length): skip it.
            if (readBytes == 0 && headerTexts.isEmpty() && headerTextBuffer.length() == 0) {
                readBytes = inputStream.read(readByteBuffer);
            }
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
                    headersEnded = true;
                    break;
                }
                lastCharacter = lastCharacter2;
                // Drops the CR left before the LF.
                headerTextBuffer.deleteCharAt(headerTextBuffer.length() - 1);
                String headerText = headerTextBuffer.toString();
                headerTexts.add(headerText);
                headerTextBuffer = new StringBuffer();
            }
        }
        // contentOffset is the index of the LF ending the empty line, so the body starts one byte
        // later. If the headers never end, the stream ended and there is no body.
        int contentLength = readBytes - (contentOffset + 1);
        if (headersEnded && contentLength > 0) {
            bodyBuffer.write(readByteBuffer, contentOffset + 1, contentLength);
        }
        HttpMessage message = new HttpMessage(headerTexts);
        long expectedLength = message.getContentLength();
        for (;headersEnded && readBytes >= 0 && (expectedLength > 0 ? bodyBuffer.size() < expectedLength : readBytes == bufferSize);) {
            readBytes = inputStream.read(readByteBuffer);
            if (readBytes > 0) {
                bodyBuffer.write(readByteBuffer, 0, readBytes);
            }
        }
        byte[] body = bodyBuffer.toByteArray();
        return new HttpResponse(message, body);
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

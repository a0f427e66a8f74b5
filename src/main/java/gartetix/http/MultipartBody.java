/*
 * Streams a list of parts as one multipart/mixed body and reports its byte size in advance.
 * openStream chains, for each part, a boundary line and the part's own stream, then a closing
 * boundary with trailing dashes. getLength adds up the same pieces without reading anything, so
 * the two must change together or a declared length would disagree with the bytes sent.
 */
package gartetix.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.Vector;

public class MultipartBody {
    private String boundary = "----com.apple.gartetix.http.multipart.boundary";
    private MultipartPart[] parts;

    public MultipartBody(MultipartPart[] parts) {
        this.parts = parts;
    }

    public String getContentType() {
        return "multipart/mixed; boundary=" + boundary;
    }

    public InputStream openStream() {
        // Each part stream ends in CRLF, so the next boundary line starts on a line of its own.
        String partPreBoundary = "--" + boundary + CRLF;
        String contentEpiBoundary = "--" + boundary + "--";
        byte[] prefixBytes = partPreBoundary.getBytes();
        byte[] suffixBytes = contentEpiBoundary.getBytes();

        Vector<InputStream> streams = new Vector<InputStream>();
        for (MultipartPart part: this.parts) {
            streams.add(new ByteArrayInputStream(prefixBytes));
            InputStream stream = part.openStream();
            streams.add(stream);
        }
        streams.add(new ByteArrayInputStream(suffixBytes));
        Enumeration<InputStream> enumerate = streams.elements();
        return new SequenceInputStream(enumerate);
    }

    private static final String CRLF = "\r\n";

    public int getPartCount() {
        return this.parts.length;
    }

    public long getLength() {
        String partPreBoundary = "--" + boundary + CRLF;
        String contentEpiBoundary = "--" + boundary + "--";
        byte[] prefixBytes = partPreBoundary.getBytes();
        byte[] suffixBytes = contentEpiBoundary.getBytes();

        // Example: two parts of 100 and 50 bytes give two opening boundaries, plus 150, plus one
        // closing boundary.
        long count = 0;
        for (MultipartPart part: this.parts) {
            count += prefixBytes.length;
            count += part.getLength();
        }
        count += suffixBytes.length;
        return count;
    }
}

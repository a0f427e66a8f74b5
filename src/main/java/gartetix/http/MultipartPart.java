/*
 * Builds one multipart section. The constructor normalizes the device path, settles the content
 * length and serializes the header block into bytes once. openStream later chains those bytes, the
 * caller's content stream and a CRLF, and getLength sums the same three sizes. The part keeps the
 * content stream itself, so that stream is read only when the enclosing body is streamed, not at
 * construction.
 */
package gartetix.http;

import android.util.Log;

import urlpath.PathEncoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/*
 * A part is written as header lines, an empty line, the content and a trailing CRLF.
 * Headers: GarteTix-Path, Content-Type, Content-Length, Content-Range and,
 * when given, Content-Disposition and GarteTix-Content-Date.
 */

public class MultipartPart {
    private byte[] headerBytes;
    private long contentLength;
    private InputStream content;

    public MultipartPart(String deviceLocation
                   , String contentType
                   , String containerPath
                   , String name
                   , String filename
                   , Date date
                   , InputStream content
                   , long contentLength
    ) {
        this.content = content;
        // A null location becomes the root, and a relative one gets a leading slash before
        // PathEncoder normalizes it, so docs/a.txt is normalized from /docs/a.txt.
        if (deviceLocation == null) {
            deviceLocation = "/";
        } else if (!deviceLocation.startsWith("/")) {
            deviceLocation = "/" + deviceLocation;
        }
        String encodedLocation = new PathEncoder(deviceLocation).normalize();
        // Only a positive length is taken as given. Zero or a negative value falls back to the
        // count available() reports at this moment, and the length stays 0 if that call throws.
        if (contentLength > 0) {
            this.contentLength = contentLength;
        } else {
            try {
                this.contentLength = this.content.available();
            } catch (IOException e) {
                Log.e("m2ios", "error=" + e.toString());
            }
        }
        long offset = 0;
        // The range always covers the whole content: a 10-byte part gives ContentRange(0, 10, 10).
        ContentRange contentRange = new ContentRange(offset, offset + this.contentLength, this.contentLength);
        ContentDisposition contentDisposition = containerPath == null ? null : new ContentDisposition(containerPath, name, filename);
        HttpDateHeader transferDate = date == null ? null : new HttpDateHeader(date);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("GarteTix-Path", encodedLocation);
        headers.put("Content-Type", contentType);
        headers.put("Content-Length", "" + this.contentLength);
        headers.put("Content-Range", contentRange.toHeaderValue());
        if (contentDisposition != null) {
            headers.put("Content-Disposition", contentDisposition.toHeaderValue());
        }
        if (transferDate != null) {
            headers.put("GarteTix-Content-Date", transferDate.format());
        }

        StringBuilder headerBuffer = new StringBuilder();
        // Header order follows HashMap iteration, so it is not fixed. Each header ends in CRLF,
        // and the extra CRLF appended after the loop is the empty line that ends the header block.
        for (String headerName: headers.keySet()) {
            String headerValue = headers.get(headerName);
            headerBuffer.append(headerName).append(": ").append(headerValue).append("\r\n");
        }
        String headerText = headerBuffer.append("\r\n").toString();
        this.headerBytes = headerText.getBytes();
    }

    public InputStream openStream() {
        Vector<InputStream> streams = new Vector<InputStream>();
        streams.add(new ByteArrayInputStream(this.headerBytes));
        streams.add(this.content);
        streams.add(new ByteArrayInputStream("\r\n".getBytes()));
        Enumeration<InputStream> enumeration = streams.elements();
        return new SequenceInputStream(enumeration);
    }

    public long getLength() {
        long count = 0;
        count += this.headerBytes.length;
        count += this.contentLength;
        count += "\r\n".getBytes().length;
        return count;
    }
}

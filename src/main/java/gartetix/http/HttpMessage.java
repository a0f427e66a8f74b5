package gartetix.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handle the headers of an HTTP message.
 */
public class HttpMessage {
    private ServerTiming serverTiming;
    private long contentLength;
    private String contentType;
    private ContentRange range;
    private String connection;
    private String protocol;
    private int statusCode;
    private String reason;
    // Request headers.
    private String method;
    private String path;
    private TokenAuthorization proxyAuthorization;
    private ContentDisposition disposition;
    private ContentPayload payload;
    private HttpDateHeader date;
    private TransferEncoding transferEncoding;

    /**
     * Default constructor.
     */
    public HttpMessage() {
        this.protocol = "HTTP/1.1";
        this.path = "/";
        this.method = "GET";
        this.connection = "close";
    }

    /**
     * Take the status line and the header lines of an HTTP message
     * to extract the parameters such as content length.
     *
     * @param lines     A message line set
     */
    public HttpMessage(List<String> lines) {
        if (lines == null) {
            return;
        } else if (lines.size() == 0) {
            return;
        }

        final String headersText = lines.get(0);
        // The reason phrase is only the third word, so "404 Not Found" is stored as "Not". A
        // status line with fewer than three words leaves the status code at 0.
        final String[] firstValues = headersText.split(" ");

        // HTTP headers start with the protocol, status code and reason phrase.
        if (firstValues.length > 2) {
            this.protocol = firstValues[0];
            this.reason = firstValues[2];
            try {
                this.statusCode = Integer.parseInt(firstValues[1]);
            } catch (NumberFormatException e) { }
        }

        // Keys are lowercased for lookup. A line is split on ": ", so any line containing a second
        // ": " is dropped.
        Map<String, String> fields = parseHeaders(lines, ": ", 1);
        this.contentLength = parseLongHeader(fields, "content-length");
        this.contentType = fields.get("content-type");
        this.connection = fields.get("connection");
        final String timingText = fields.get("server-timing");

        if (timingText != null) {
            this.serverTiming = new ServerTiming(timingText);
        }
    }

    /**
     * Parse a header value as a number.
     *
     * @param fields        A header map
     * @param key           A header field name
     *
     * @return              The number, or 0 if missing or not a number
     */
    private long parseLongHeader(Map<String, String> fields, String key) {
        final String value = fields.get(key);
        if (value == null) {
            return 0;
        } else {
            try {
                final long result = Long.parseLong(value);
                return result;
            } catch (NumberFormatException e) {}
        }

        return 0;
    }

    /**
     * Parse headers and return as map. Only the first value of a field
     * that appears more than once is kept, ex. Server-Timing.
     *
     * @param lines     A set of lines
     * @param delimiter A header field delimiter
     * @param start     A header start index
     *
     * @return          A map object
     */
    private Map<String, String> parseHeaders(List<String> lines, String delimiter, int start) {
        final Map<String, String> fields = new HashMap<>();

        for (int i = start; i < lines.size(); i++) {
            final String line = lines.get(i);
            final String[] items = line.split(delimiter);
            final boolean hasTwoItems = items.length == 2;

            if (hasTwoItems) {
                final String key = items[0].toLowerCase();
                final String value = items[1];
                // Only the first occurrence is kept. Later duplicates are ignored rather than
                // merged.
                if (!fields.containsKey(key)) {
                    fields.put(key, value);
                }
            }
        }

        return fields;
    }

    /**
     * Set connection as closed.
     *
     * @param isClosed  If true, connection is closed
     */
    public void setConnectionClose(boolean isClosed) {
        this.connection = isClosed ? "close" : "keep-alive";
    }

    /**
     * Convert the entire header instance into bytes.
     *
     * @return A byte collection.
     */
    public byte[] toBytes() {
        final StringBuffer buffer = new StringBuffer();
        // The path arrives already encoded (HttpConnection runs it through PathEncoder), so it
        // goes out as it is; encoding it again would turn "/status" into "%2Fstatus".
        String path = this.path;

        // Initial buffer.
        buffer.append(this.method);
        buffer.append(" ");
        buffer.append(path);
        buffer.append(" ");
        buffer.append(this.protocol);
        buffer.append("\r\n");

        // Content-Length is sent, as 0 when unset, unless Transfer-Encoding is set. The
        // order of the header lines is not fixed.
        final Map<String, String> headers = new HashMap<>();
        if (this.transferEncoding == null) {
            headers.put("Content-Length", contentLength + "");
        }
        headers.put("Connection", this.connection);
        // Add payload values.
        if (this.contentType != null) {
            headers.put("Content-Type", this.contentType);
        }

        if (this.range != null) {
            headers.put("Content-Range", this.range.toHeaderValue());
        }

        if (this.disposition != null) {
            headers.put("Content-Disposition", this.disposition.toHeaderValue());
        }

        if (this.payload != null) {
            headers.put("GarteTix-Content-Payload", this.payload.toEncodedString());
        }

        if (this.date != null) {
            headers.put("GarteTix-Content-Date", this.date.format());
        }

        if (this.proxyAuthorization != null) {
            headers.put("Proxy-Authorization", this.proxyAuthorization.toHeaderValue());
        }

        if (this.transferEncoding != null) {
            headers.put("Transfer-Encoding", this.transferEncoding.describeFlags());
        }

        // Create headers.
        final Set<String> fields = headers.keySet();
        for (String field : fields) {
            String value = headers.get(field);
            buffer.append(field);
            buffer.append(": ");
            buffer.append(value);
            buffer.append("\r\n");
        }

        // Finish the message headers with a new line.
        buffer.append("\r\n");
        // Uses the platform default charset.
        final byte[] bytes = buffer.toString().getBytes();

        return bytes;
    }

    /**
     * Get server timing for an informative response.
     *
     * @return      An instance of ServerTiming class
     */
    public ServerTiming getServerTiming() { return this.serverTiming; }

    /**
     * Get status code.
     *
     * @return      An HTTP status code
     */
    public int getStatusCode() { return statusCode; }

    /**
     * Check if the connection is to be closed, which is the case
     * unless the Connection header is keep-alive.
     *
     * @return      true if the connection is to be closed
     */
    public boolean isKeepAlive() {
        // Despite its name, this returns true when the connection is to be closed. A missing
        // Connection header counts as close.
        return this.connection == null || !this.connection.toLowerCase().equals("keep-alive");
    }

    /**
     * Set instance of HttpDateHeader.
     *
     * @param date      An instance of HttpDateHeader
     */
    public void setDate(HttpDateHeader date) {
        this.date = date;
    }

    /**
     * Set instance of ContentDisposition.
     *
     * @param disposition   An instance of ContentDisposition
     */
    public void setDisposition(ContentDisposition disposition) {
        this.disposition = disposition;
    }

    /**
     * Get content length.
     *
     * @return      The Content-Length value, or 0 when missing
     */
    public long getContentLength() {
        return this.contentLength;
    }

    /**
     * Set content length.
     *
     * @param contentLength An HTTP content length
     */
    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Set payload.
     *
     * @param payload   An instance of ContentPayload
     */
    public void setPayload(ContentPayload payload) {
        this.payload = payload;
    }

    /**
     * Set content range.
     *
     * @param range     An HTTP content range
     */
    public void setRange(ContentRange range) {
        this.range = range;
    }

    /**
     * Set content type.
     *
     * @param contentType   An HTTP content type
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Set method.
     *
     * @param method        An HTTP method
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Set path.
     *
     * @param path    A path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Set proxy authorization.
     *
     * @param proxyAuthorization    An authorization consisting of Base64-encoded authentication token
     */
    public void setProxyAuthorization(TokenAuthorization proxyAuthorization) {
        this.proxyAuthorization = proxyAuthorization;
    }

    /**
     * Set transfer encoding.
     *
     * @param transferEncoding      An instance of TransferEncoding class
     */
    public void setTransferEncoding(TransferEncoding transferEncoding) {
        this.transferEncoding = transferEncoding;
    }
}

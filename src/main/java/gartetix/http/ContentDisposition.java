package gartetix.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Handle content disposition fields.
 */
public class ContentDisposition {
    private String filename;
    private String folder;
    private String originalFilename;

    /**
     * Constructor.
     *
     * @param filename          A file name
     */
    public ContentDisposition(String filename) {
        this.filename = filename;
    }

    /**
     * Constructor.
     *
     * @param filename          A file name
     * @param folder            A folder
     * @param originalFilename  The original file name
     */
    public ContentDisposition(String filename, String folder, String originalFilename) {
        this.filename = filename;
        this.folder = folder;
        this.originalFilename = originalFilename;
    }

    /**
     * Encode the given string.
     *
     * @param value     A string
     *
     * @return          The URL-encoded string, or null if encoding fails
     */
    private String encode(String value) {
        // Form-style encoding is used, so a space becomes '+', not "%20".
        try {
           // UTF-8 is always supported, so the catch is not expected to run.
           return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {}

        return null;
    }

    /**
     * Generate a HTTP header value for disposition payload.
     *
     * @return      A header value
     */
    public String toHeaderValue() {
        // Produces, for example, attachment; filename="a+b.txt";. The field order follows HashMap
        // iteration and is not fixed.
        final StringBuffer buffer = new StringBuffer();
        buffer.append("attachment;");

        // Create map object.
        final Map<String, String> fields = new HashMap<>();

        // Set filename.
        if (this.filename != null) {
            fields.put("filename", this.filename);
        }

        // Set folder.
        if (this.folder != null) {
            fields.put("folder", this.folder);
        }

        // Set original filename.
        if (this.originalFilename != null) {
            fields.put("original_filename", this.originalFilename);
        }

        // Fill buffer.
        Set<String> keys = fields.keySet();
        // The key and value are quoted, and each value is URL-encoded, so quotes and semicolons
        // inside a value cannot break the header.
        for (String key : keys) {
            final String value = fields.get(key);
            buffer.append(" ");
            buffer.append(key);
            buffer.append("=");
            buffer.append("\"");
            buffer.append(encode(value));
            buffer.append("\";");
        }

        return buffer.toString();
    }
}

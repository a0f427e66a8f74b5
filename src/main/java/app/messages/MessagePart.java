package app.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * One part of an MMS: inline text, or an attachment streamed from the message provider.
 */
public class MessagePart {
    private final String id;

    private final String mimeType;

    private InputStream stream;

    public MessagePart(String id, String mimeType, InputStream stream) {
        this.id = id;
        this.mimeType = mimeType;
        this.stream = stream;
    }

    public String getId() {
        return this.id;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * Text parts and the SMIL layout are textual; everything else is media.
     */
    public boolean isTextual() {
        if (mimeType == null)
            return false;
        String type = mimeType.toLowerCase(Locale.US);
        return type.startsWith("text/") || type.equals("application/smil");
    }

    /**
     * The bytes the stream can give without blocking, or -1 when unknown.
     */
    public int getAvailableBytes() {
        if (stream == null)
            return -1;
        try {
            return stream.available();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Reads the whole part and closes its stream; a part can be read once.
     */
    public byte[] readAll() throws IOException {
        if (stream == null)
            return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = stream.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            close();
        }
        return out.toByteArray();
    }

    public void close() {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException e) {
        }
        stream = null;
    }
}

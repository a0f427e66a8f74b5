/*
 * Writes JSON to a file incrementally in UTF-8, tracking nesting with a stack that holds one
 * member count per open container. Each value writer puts a comma first unless the top count is
 * zero, then bumps that count, and begin methods bump the parent's count before pushing a fresh
 * zero. Calls must nest: beginObject, then setters, addString or nested begins, then the matching
 * end. When the stack empties, both streams are closed, so one instance writes one document.
 * Example: beginObject, setString("a","x"), setLong("b",2), endObject yields {"a":"x","b":2}.
 */
package json;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStreamWriter {

    private OutputStream out = null;
    private OutputStreamWriter writer = null;
    /**
     * Holds Long counts; an empty stack means top level, where no comma is written.
     */
    private Stack stack = null;

    private String quote = null;
    private String colon = null;
    private String comma = null;

    public JsonStreamWriter(File targetFile) throws FileNotFoundException {
        out = new FileOutputStream(targetFile);
        writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        stack = new Stack();

        quote = "\"";
        colon = ":";
        comma = ",";
    }

    private void writeComma() {
        writeRaw(comma);
    }

    private void writeColon() {
        writeRaw(colon);
    }

    private void closeStreams() {
        // Failures here are swallowed, unlike writeRaw, which rethrows as RuntimeException.
        try {
            writer.close();
            out.close();
        } catch(IOException e) {
            String errorString = "could not close output streams. nothing we can do. error=" + e.toString();
        }
    }

    private void flushStreams() {
        try {
            writer.flush();
            out.flush();
        } catch(IOException e) {
            String errorString = "could not flush output streams. nothing we can do. error=" + e.toString();
        }
    }

    private boolean isAtContainerStart() {
        if (stack.size() == 0) {
            return true;
        }
        Long indexPointer = (Long) stack.peek();
        return indexPointer == 0;
    }

    private void incrementCount() {
        if (stack.size() == 0) {
            return;
        }
        Long count = ((Long) stack.pop()) + 1;
        stack.push(count);
    }

    private void writeRaw(String raw) {
        try {
            writer.write(raw);
        } catch (IOException e) {
            String errorString = "could not append bytes to a file. error=" + e.toString();
            throw new RuntimeException(errorString, e);
        }
    }

    public void addString(String value) {
        // A null value writes nothing and leaves the count unchanged.
        if (value == null) return;

        if (!isAtContainerStart()) {
            writeComma();
        }
        writeRaw(JSONObject.quote(value));
        incrementCount();
    }

    /**
     * Always writes a key before the bracket, so it belongs inside an object; use beginObject for
     * array elements.
     */
    public void beginArray(String key) {
        if (!isAtContainerStart()) {
            writeComma();
        }
        incrementCount();
        writeRaw(JSONObject.quote(key));
        writeColon();
        writeRaw("[");
        // New container starts with zero members, so its first member gets no leading comma.
        stack.push(new Long(0));
    }

    public void beginObject() {
        if (!isAtContainerStart()) {
            writeComma();
        }
        incrementCount();
        writeRaw("{");
        stack.push(new Long(0));
    }

    public void endArray() {
        writeRaw("]");
        stack.pop(); // discard the index pointer
        flushStreams();
        // Reaching an empty stack means the outermost container is finished, so the streams are
        // closed.
        if (stack.size() == 0) {
            closeStreams();
        }
    }

    public void endObject() {
        writeRaw("}");
        stack.pop(); // discard the index pointer
        flushStreams();
        if (stack.size() == 0) {
            closeStreams();
        }
    }

    public void setLong(String key, long value) {
        if (!isAtContainerStart()) {
            writeComma();
        }
        writeRaw(JSONObject.quote(key));
        writeColon();
        String valueString = "0";
        try {
            valueString = JSONObject.numberToString(new Long(value));
        } catch(JSONException e) {
            String errorString = "could not convert a value from number to string. error=" + e.toString();
        }
        writeRaw(valueString);
        incrementCount();
    }

    /**
     * Stream bytes go between quotes with no JSON escaping, so the content must already be valid
     * inside a JSON string (Base64 text, for example). Each chunk is decoded with the platform
     * default charset and flushed at once.
     */
    public void setStream(String key, InputStream inputStream) {
        if (inputStream == null) return;

        if (!isAtContainerStart()) {
            writeComma();
        }
        writeRaw(JSONObject.quote(key));
        writeColon();
        writeRaw(quote);

        byte[] buffer = new byte[1024 * 16]; // 2^14 bytes
        int bytesRead;

        try {
            while ((bytesRead = inputStream.read(buffer)) >= 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(buffer, 0, bytesRead);
                out.flush();
                byte[] encodedBytes = out.toByteArray();
                String inputStreamValue = new String(encodedBytes);
                writeRaw(inputStreamValue);
                flushStreams();
                out.close();
            }
            inputStream.close();
        } catch (IOException e) {
            String errorString = "could not read an input stream for setting a value in json. error=" + e.toString();
            throw new RuntimeException(errorString, e);
        }

        writeRaw(quote);
        incrementCount();
    }

    /**
     * Like addString, a null value skips the whole member, key included.
     */
    public void setString(String key, String value) {
        if (value == null) return;

        if (!isAtContainerStart()) {
            writeComma();
        }
        writeRaw(JSONObject.quote(key));
        writeColon();
        writeRaw(JSONObject.quote(value));
        incrementCount();
    }

    public void setBoolean(String key, boolean value) {
        if (!isAtContainerStart()) {
            writeComma();
        }
        writeRaw(JSONObject.quote(key));
        writeColon();
        String valueString = value ? "true" : "false";
        writeRaw(valueString);
        incrementCount();
    }
}

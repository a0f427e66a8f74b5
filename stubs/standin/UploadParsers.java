package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the other device's stand-in ({@link OtherDevice}): how it counts the items in one upload
 * of the given content type, parsing the body the way the app's migrators write it. A body that
 * does not parse throws IllegalArgumentException.
 */
final class UploadParsers {

    private static final String VENDOR = "application/vnd.com.apple.gartetix.";

    private UploadParsers() {
    }

    /**
     * Items in one piece of an upload sent in ranges ("Content-Range: bytes a-b/total"): only the
     * piece that ends the item counts it, so an asset sent in three pieces is one item.
     */
    private static int count(String contentType, String contentRange, byte[] body) {
        if (contentRange != null) {
            String range = contentRange.trim();
            int dash = range.lastIndexOf('-');
            int slash = range.lastIndexOf('/');
            if (dash < 0 || slash < dash)
                throw new IllegalArgumentException("bad content range: " + contentRange);
            long last = Long.parseLong(range.substring(dash + 1, slash).trim());
            long total = Long.parseLong(range.substring(slash + 1).trim());
            if (last + 1 < total)
                return 0;
        }
        return count(contentType, body);
    }

    /**
     * Items in one upload body (or one piece of it, with its Content-Range, else null) by the media
     * type each arrived as: a multipart upload gives each of its parts' types (messages and photos
     * sent together count as messages and as photos), any other upload its own type. Types are
     * lower case, without parameters.
     */
    static Map<String, Integer> countByType(String contentType, String contentRange, byte[] body) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        String type = mediaType(contentType);
        if (type.equals("multipart/mixed")) {
            for (Part part : parts(boundary(contentType), body)) {
                for (Map.Entry<String, Integer> entry : countByType(part.contentType, null, part.content).entrySet())
                    counts.merge(entry.getKey(), entry.getValue(), Integer::sum);
            }
        } else {
            counts.put(type, count(contentType, contentRange, body));
        }
        return counts;
    }

    /** Items in one upload body; a type without its own parser counts as one item. */
    private static int count(String contentType, byte[] body) {
        String type = mediaType(contentType);
        switch (type) {
            case "text/vcard":
                return countComponents(text(body), "VCARD", null);
            case "text/calendar":
                return countComponents(text(body), "VEVENT", "VCALENDAR");
            case VENDOR + "message+json":
                return countMessage(object(body));
            case VENDOR + "call.history+json":
                return countCalls(body);
            case VENDOR + "bookmark+json":
                return has(object(body), "url");
            case VENDOR + "account+json":
                return has(object(body), "type", "name");
            case VENDOR + "application+json":
                return array(body).length();
            case VENDOR + "setting.display+json":
            case VENDOR + "setting.accessibility+json":
            case VENDOR + "sim+json":
                return object(body).length() > 0 ? 1 : 0;
            case VENDOR + "diagnostics":
            case VENDOR + "performance+json":
                // Reports about the transfer, not data moved by it.
                return 0;
            default:
                return 1;
        }
    }

    /** The media type without parameters, lower case: "multipart/mixed; boundary=x" gives "multipart/mixed". */
    static String mediaType(String contentType) {
        if (contentType == null)
            throw new IllegalArgumentException("no content type");
        int semicolon = contentType.indexOf(';');
        String type = semicolon < 0 ? contentType : contentType.substring(0, semicolon);
        return type.trim().toLowerCase(Locale.US);
    }

    private static String boundary(String contentType) {
        for (String parameter : contentType.split(";")) {
            String[] pair = parameter.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("boundary")) {
                String value = pair[1].trim();
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                return value;
            }
        }
        throw new IllegalArgumentException("multipart without boundary: " + contentType);
    }

    /** One part of a multipart body: its Content-Type and its content. */
    private static final class Part {
        final String contentType;
        final byte[] content;

        Part(String contentType, byte[] content) {
            this.contentType = contentType;
            this.content = content;
        }
    }

    /**
     * Walks "--boundary CRLF headers CRLF CRLF content CRLF" parts up to "--boundary--"; each
     * part's content is Content-Length bytes long.
     */
    private static List<Part> parts(String boundary, byte[] body) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int position = 0;
        while (true) {
            if (!startsWith(body, position, delimiter))
                throw new IllegalArgumentException("multipart part does not start with the boundary at " + position);
            position += delimiter.length;
            if (startsWith(body, position, "--".getBytes(StandardCharsets.ISO_8859_1)))
                return parts;
            position = expectCrlf(body, position);

            String contentType = null;
            long length = -1;
            while (true) {
                int end = indexOfCrlf(body, position);
                if (end < 0)
                    throw new IllegalArgumentException("unterminated multipart headers");
                String line = new String(body, position, end - position, StandardCharsets.ISO_8859_1);
                position = end + 2;
                if (line.isEmpty())
                    break;
                int colon = line.indexOf(':');
                if (colon <= 0)
                    throw new IllegalArgumentException("bad multipart header: " + line);
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Type"))
                    contentType = value;
                else if (name.equalsIgnoreCase("Content-Length"))
                    length = Long.parseLong(value);
            }
            if (contentType == null || length < 0 || position + length > body.length)
                throw new IllegalArgumentException("multipart part without a type or with a bad length");
            byte[] content = new byte[(int) length];
            System.arraycopy(body, position, content, 0, (int) length);
            parts.add(new Part(contentType, content));
            position = expectCrlf(body, position + (int) length);
        }
    }

    /**
     * Counts complete BEGIN:name ... END:name blocks of iCalendar/vCard content lines (folded lines
     * joined first). With an enclosing name, the blocks must sit inside that component.
     */
    private static int countComponents(String text, String name, String enclosing) {
        Deque<String> open = new ArrayDeque<>();
        int items = 0;
        for (String line : unfold(text)) {
            int colon = line.indexOf(':');
            if (colon < 0)
                throw new IllegalArgumentException("content line without a value: " + line);
            String property = line.substring(0, colon).trim().toUpperCase(Locale.US);
            String value = line.substring(colon + 1).trim().toUpperCase(Locale.US);
            if (property.equals("BEGIN")) {
                open.push(value);
            } else if (property.equals("END")) {
                if (open.isEmpty() || !open.peek().equals(value))
                    throw new IllegalArgumentException("END:" + value + " does not close " + open.peek());
                open.pop();
                if (value.equals(name) && (enclosing == null || enclosing.equals(open.peek())))
                    items++;
            } else if (open.isEmpty()) {
                throw new IllegalArgumentException("property outside a component: " + line);
            }
        }
        if (!open.isEmpty())
            throw new IllegalArgumentException("unclosed component " + open.peek());
        return items;
    }

    /** Content lines; a line starting with a space or tab continues the previous one. */
    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<>();
        for (String raw : text.split("\r\n|\n")) {
            if (!raw.isEmpty() && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t') && !lines.isEmpty())
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + raw.substring(1));
            else if (!raw.isEmpty())
                lines.add(raw);
        }
        return lines;
    }

    /** One message: an SMS or an MMS with its thread, date, direction and participants. */
    private static int countMessage(JSONObject message) {
        String type = message.optString("type");
        if (!type.equals("sms") && !type.equals("mms"))
            throw new IllegalArgumentException("message of unknown type: " + type);
        if (!message.has("id") || !message.has("thread_id") || !message.has("date") || !message.has("is_from_me"))
            throw new IllegalArgumentException("message without id, thread, date or direction");
        JSONArray recipients = message.optJSONArray("recipients");
        if (!message.has("sender") && (recipients == null || recipients.length() == 0))
            throw new IllegalArgumentException("message without sender or recipients");
        if (type.equals("mms") && message.optJSONArray("parts") == null)
            throw new IllegalArgumentException("mms without parts");
        return 1;
    }

    /**
     * An array of call records ({type, date, number, ...}) counts its records; the numbers in use
     * sent before them ({"numbers_in_use": [...]}) count none.
     */
    private static int countCalls(byte[] body) {
        String text = text(body).trim();
        if (text.startsWith("{")) {
            JSONObject numbers = object(body);
            if (numbers.optJSONArray("numbers_in_use") == null)
                throw new IllegalArgumentException("call history object without numbers_in_use");
            return 0;
        }
        JSONArray calls = array(body);
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.optJSONObject(i);
            if (call == null || !call.has("type") || !call.has("date"))
                throw new IllegalArgumentException("call record without type or date at " + i);
        }
        return calls.length();
    }

    private static int has(JSONObject object, String... keys) {
        for (String key : keys) {
            if (!object.has(key))
                throw new IllegalArgumentException("object without " + key);
        }
        return 1;
    }

    private static JSONObject object(byte[] body) {
        try {
            return new JSONObject(text(body));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + e.getMessage());
        }
    }

    private static JSONArray array(byte[] body) {
        try {
            return new JSONArray(text(body));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON array: " + e.getMessage());
        }
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static boolean startsWith(byte[] data, int offset, byte[] prefix) {
        if (offset + prefix.length > data.length)
            return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[offset + i] != prefix[i])
                return false;
        }
        return true;
    }

    private static int indexOfCrlf(byte[] data, int from) {
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n')
                return i;
        }
        return -1;
    }

    private static int expectCrlf(byte[] data, int position) {
        if (indexOfCrlf(data, position) != position)
            throw new IllegalArgumentException("missing CRLF at " + position);
        return position + 2;
    }
}

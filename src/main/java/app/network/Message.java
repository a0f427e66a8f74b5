/*
 * Turns a raw byte payload into a typed message. A JSON object is dispatched on its numeric type
 * field: 1 builds a command message and 2 builds a version message. A payload that does not parse
 * as JSON is taken whole as a command. Empty input, missing fields, an empty command, version 0,
 * unknown types and malformed fields all give null.
 */
package app.network;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Message {

    private MessageType type;

    protected Message(MessageType type) {
        this.type = type;
    }

    public static Message parse(byte[] message) {
        if (message == null || message.length == 0) {
            return null;
        }

        // The bytes are decoded with the platform default charset.
        String data = new String(message);

        if (data.length() == 0) {
            return null;
        }

        // Set once the data has parsed as a JSON object; plain text is taken as a command
        boolean isJson = false;
        Message ret = null;

        try {
            JSONObject json = new JSONObject(data);
            isJson = true;

            if (!json.has("type")) {
                // type field must be present
                return null;
            }

            int typeValue = json.getInt("type");
            // Type values other than 1 and 2 fall out of the switch with ret still null.
            switch (typeValue) {
                case 1:
                    // command message expected
                    if (!json.has("command")) {
                        return null;
                    }

                    String command = json.getString("command");

                    if (command.length() != 0) {
                        ret = new CommandMessage(command);
                    }
                    break;

                case 2:
                    // version message expected
                    if (!json.has("version")) {
                        return null;
                    }

                    int version = json.getInt("version");

                    if (version == 0) {
                        return null;
                    }

                    ret = new VersionMessage(version);
                    break;
            }
        } catch (JSONException e) {
            // If the text already parsed as JSON, a later JSONException rejects the message, for
            // example a non-numeric type. Only text that never parsed becomes a command.
            if (isJson) {
                return null;
            } else {
                // Only CR LF pairs are removed, so "status" followed by CR LF gives "status",
                // while a lone LF stays in the text.
                ret = new CommandMessage(data.replaceAll("\\r\\n", ""));
            }
        }

        return ret;
    }

    public MessageType getType() {
        return type;
    }
}

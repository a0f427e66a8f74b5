package app.messages;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.logging.Logger;

/**
 * One SMS or MMS ready to send: its thread, sender and other participants, text and, for an MMS,
 * its parts. The sender is null when the message was sent from this device.
 */
public class SmsMessage {
    private final String id;
    private final String threadId;
    private final String primaryAddress;
    private final String[] otherAddresses;
    private final String subject;
    private final String body;
    private final long date;
    private final boolean isOutbox;
    private final boolean isRead;
    private MessagePart[] attachments;

    public SmsMessage(String id, String threadId, String primaryAddress, String[] otherAddresses,
            String subject, String body, long date, boolean isOutbox, boolean isRead) {
        this.id = id;
        this.threadId = threadId;
        this.primaryAddress = primaryAddress;
        this.otherAddresses = otherAddresses == null ? new String[0] : otherAddresses;
        this.subject = subject;
        this.body = body;
        this.date = date;
        this.isOutbox = isOutbox;
        this.isRead = isRead;
    }

    public String getId() {
        return this.id;
    }

    public void setAttachments(MessagePart[] attachments) {
        this.attachments = attachments;
    }

    /**
     * True for an MMS (a message with parts).
     */
    public boolean hasAttachments() {
        return attachments != null && attachments.length > 0;
    }

    public boolean hasRecipientOrSender() {
        if (primaryAddress != null && !primaryAddress.isEmpty())
            return true;
        for (String address : otherAddresses) {
            if (address != null && !address.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * The message as one JSON document in memory, so available() gives its full length. Text parts
     * are inlined as text and other parts as Base64; a part that cannot be read is left out.
     * Returns null when the document cannot be built.
     */
    public InputStream openDataStream(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("thread_id", threadId);
            if (primaryAddress != null && !primaryAddress.isEmpty())
                json.put("sender", primaryAddress);
            JSONArray recipients = new JSONArray();
            for (String address : otherAddresses) {
                if (address != null && !address.isEmpty())
                    recipients.put(address);
            }
            json.put("recipients", recipients);
            if (subject != null)
                json.put("subject", subject);
            if (body != null)
                json.put("body", body);
            json.put("date", date);
            json.put("is_from_me", isOutbox);
            json.put("is_read", isRead);
            json.put("type", hasAttachments() ? "mms" : "sms");
            if (hasAttachments()) {
                JSONArray parts = new JSONArray();
                for (MessagePart part : attachments) {
                    JSONObject item = new JSONObject();
                    item.put("id", part.getId());
                    item.put("mime_type", part.getMimeType());
                    try {
                        byte[] data = part.readAll();
                        if (part.isTextual())
                            item.put("text", new String(data, StandardCharsets.UTF_8));
                        else
                            item.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
                    } catch (IOException e) {
                        Logger.warn("message", "could not read an attachment. error=" + e);
                        continue;
                    }
                    parts.put(item);
                }
                json.put("parts", parts);
            }
            return new ByteArrayInputStream(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Logger.error("message", "could not build a message. error=" + e);
            return null;
        }
    }
}

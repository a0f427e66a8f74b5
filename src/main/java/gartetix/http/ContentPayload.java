package gartetix.http;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send content payload information by using a HTTP header.
 */
public class ContentPayload {
    private boolean required;
    private boolean excludedFromBackup;

    /**
     * Constructor.
     *
     * @param required              If payload is required
     * @param excludedFromBackup    If payload is excluded from its backup
     */
    public ContentPayload(
            boolean required,
            boolean excludedFromBackup
    ) {
        this.required = required;
        this.excludedFromBackup = excludedFromBackup;
    }

    /**
     * Encode payload fields into a string.
     *
     * @return  An encoded string.
     */
    public String toEncodedString() {
        // Serializes the two flags as JSON, then as Base64 on a single line, so the value fits in
        // one header line.
        final JSONObject obj = new JSONObject();
        try {
            obj.put("is_required", this.required);
            obj.put("is_excluded_from_backup", this.excludedFromBackup);
        } catch (JSONException e) {
            final String error = "ContentPayload couldn't initialize its value. error="
                    + e.toString();
        }

        final StringBuffer payload = new StringBuffer();
        // NO_WRAP is required because a line break would end the header. getBytes uses the
        // platform charset, which is harmless because the JSON here is ASCII.
        final String base64Payload = Base64.encodeToString(obj.toString().getBytes(), Base64.NO_WRAP);
        payload.append(base64Payload);

        return payload.toString();
    }
}

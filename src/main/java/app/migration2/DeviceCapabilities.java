/*
 * Parses a peer's JSON description once, in the constructor, into content types, transfer
 * encodings, a signature registry, icon size, identity strings, locale parts and free storage,
 * which the getters expose. Each part is optional. Parsing runs in a fixed order and stops at the
 * first JSONException, which is swallowed, so fields parsed before the error keep their values and
 * later fields keep their defaults.
 */
package app.migration2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device information supplied as JSON.
 */
public class DeviceCapabilities {
    private ContentTypes contentTypes;
    private TransferEncodings transferEncodings;
    private SignatureRegistry signatures;

    private double iconSize;
    private String clientId;
    private String deviceFamily;
    private String localeIdentifier;
    private String languageCode;
    private String countryCode;
    private String scriptCode;
    private String variantCode;
    private String systemVersion;
    private long availableSpaceMb;

    /**
     * A null or empty payload returns before anything is set. The three object fields stay null
     * and available space stays 0, whereas a parsed payload without storage reports
     * Long.MAX_VALUE.
     */
    public DeviceCapabilities(byte[] jsonPayload) {
        if (jsonPayload == null || jsonPayload.length == 0) {
            return;
        }

        try {
            // The bytes are decoded with the platform default charset.
            JSONObject json = new JSONObject(new String(jsonPayload));

            // If the key is present but its value is not an object, this throws and parsing ends
            // here. An absent key gets an all-false ContentTypes instead.
            if (json.has("supported_content_types")) {
                JSONObject types = json.getJSONObject("supported_content_types");

                contentTypes = new ContentTypes(types);
            } else {
                contentTypes = new ContentTypes();
            }

            if (json.has("supported_transfer_encodings")) {
                JSONObject encodings = json.getJSONObject("supported_transfer_encodings");

                transferEncodings = new TransferEncodings(encodings);
            } else {
                transferEncodings = new TransferEncodings();
            }

            if (json.has("signatures")) {
                JSONObject signatures = json.getJSONObject("signatures");

                this.signatures = new SignatureRegistry(signatures);
            } else {
                this.signatures = new SignatureRegistry();
            }

            if (json.has("icon_size")) {
                iconSize = json.getDouble("icon_size");
            }

            if (json.has("id")) {
                clientId = json.getString("id");
            }

            if (json.has("device_family")) {
                deviceFamily = json.getString("device_family");
            }

            if (json.has("system_version")) {
                systemVersion = json.getString("system_version");
            }

            if (json.has("locale")) {
                JSONObject locale = json.getJSONObject("locale");

                if (locale.has("identifier")) {
                    localeIdentifier = locale.getString("identifier");
                }

                if (locale.has("language_code")) {
                    languageCode = locale.getString("language_code");
                }

                if (locale.has("country_code")) {
                    countryCode = locale.getString("country_code");
                }

                if (locale.has("script_code")) {
                    scriptCode = locale.getString("script_code");
                }

                if (locale.has("variant_code")) {
                    variantCode = locale.getString("variant_code");
                }
            }

            // Set only once parsing gets this far, so an absent storage entry reads as unlimited
            // space in any size comparison.
            availableSpaceMb = Long.MAX_VALUE;

            if (json.has("storage")) {
                JSONObject storage = json.getJSONObject("storage");

                if (storage.has("available_space_in_megabytes")) {
                    availableSpaceMb = storage.getLong("available_space_in_megabytes");
                }
            }
        } catch (JSONException ignored) {
        }
    }

    public long getAvailableSpace() {
        return availableSpaceMb;
    }

    /**
     * The locale and version getters return an empty string instead of null; getDeviceFamily and
     * getClientId can return null.
     */
    public String getCountryCode() {
        return countryCode != null ? countryCode : "";
    }

    public String getDeviceFamily() {
        return deviceFamily;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * The cast truncates toward zero, so 57.9 becomes 57.
     */
    public int getIconSize() {
        return (int) iconSize;
    }

    public String getLanguageCode() {
        return languageCode != null ? languageCode : "";
    }

    public String getScriptCode() {
        return scriptCode != null ? scriptCode : "";
    }

    public SignatureRegistry getSignatures() {
        return signatures;
    }

    public ContentTypes getContentTypes() {
        return contentTypes;
    }

    public TransferEncodings getTransferEncodings() {
        return transferEncodings;
    }

    public String getSystemVersion() {
        return systemVersion != null ? systemVersion : "";
    }

    /**
     * An exact, case-sensitive match on the family string; a null family gives false.
     */
    public boolean isIphone() {
        return deviceFamily != null && deviceFamily.equals("iPhone");
    }
}

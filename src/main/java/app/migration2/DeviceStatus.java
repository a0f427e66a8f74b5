/*
 * Parses a peer's status JSON once, in the constructor, into name, version, family and model
 * strings, a numeric state, and two counters read from the en0 and ap1 keys. Each key is optional.
 * A JSONException is logged and stops parsing, and values read before it are kept.
 */
package app.migration2;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

/// Status information supplied as JSON.
public class DeviceStatus {
    private String systemVersion;
    private String deviceName;
    private String systemName;
    private String deviceFamily;
    private String deviceModel;

    private int state;
    private int hotspotCounter;
    private int wifiCounter;

    /**
     * A null or empty payload leaves the strings null and the numbers 0, and nothing is logged.
     */
    public DeviceStatus(byte[] jsonPayload) {
        if (jsonPayload == null || jsonPayload.length == 0) {
            return;
        }

        try {
            JSONObject json = new JSONObject(new String(jsonPayload));

            if (json.has("state")) {
                state = json.getInt("state");
            }

            if (json.has("system_name")) {
                systemName = json.getString("system_name");
            }

            if (json.has("system_version")) {
                systemVersion = json.getString("system_version");
            }

            if (json.has("device_name")) {
                deviceName = json.getString("device_name");
            }

            if (json.has("device_family")) {
                deviceFamily = json.getString("device_family");
            }

            if (json.has("device_model")) {
                deviceModel = json.getString("device_model");
            }

            if (json.has("en0")) {
                wifiCounter = json.getInt("en0");
            }

            if (json.has("ap1")) {
                hotspotCounter = json.getInt("ap1");
            }
        } catch (JSONException ex) {
            Logger.e("api", "could not parse status response. error=" + ex);
        }
    }

    public int getHotspotCounter() {
        return hotspotCounter;
    }

    public int getWifiCounter() {
        return wifiCounter;
    }

    public String getDeviceFamily() {
        return deviceFamily;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    /**
     * True only when state is exactly 2. A missing state stays 0 and reads as not ready.
     */
    public boolean isReady() {
        return state == 2;
    }
}

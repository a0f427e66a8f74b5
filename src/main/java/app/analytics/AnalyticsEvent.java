/*
 * Collects one migration analytics snapshot and turns it into the upload JSON. Device fields are
 * set at construction, other fields by setters, and per-category figures go into records that
 * statsFor creates on first use. toJson flattens all of it into one object inside
 * {"events":[...]}, rounding numbers through AnalyticsUtils and totalling the enabled categories.
 * An instance built from a JSON string returns that string instead, which is how copy and
 * EventStore carry finished events.
 */
package app.analytics;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.VersionNameResolver;
import app.logging.Logger;
import app.metrics.MigrationReporter;

public class AnalyticsEvent {

    private boolean supportLinkTapped;
    private long estimatedTimeRemaining;
    /**
     * Keyed by DataCategory with MetricRecord values; only statsFor adds entries.
     */
    private Map statsByCategory;
    private MeasurementPayload messageSummary;
    private String apiLevel;
    private String brand;
    private String locale;
    private String model;
    private String osVersion;
    private String version;
    private String versionCode = null;
    private String connectionState;
    private String migrationState;
    private String state;
    private String wifiSecurityType;
    private String ios;
    private String installerPackageName;
    /**
     * Set only by the JSON-string constructor; when non-null, toJson returns it and ignores every
     * other field.
     */
    private String serializedPayload;

    /**
     * Only the SDK level and the version name VersionNameResolver gives for it are filled here;
     * the other string fields stay null and are left out of the JSON until set.
     */
    public AnalyticsEvent() {
        int deviceApiLevel = Build.VERSION.SDK_INT;
        this.apiLevel = Integer.toString(deviceApiLevel);
        this.osVersion = new VersionNameResolver().getVersionName(deviceApiLevel);
        this.statsByCategory = new HashMap();
    }

    // Wraps an already serialized payload, which toJson() then returns unchanged
    public AnalyticsEvent(String json) {
        this.serializedPayload = json;
        // The map is still created so category setters do not fail, though their values never
        // reach the output.
        this.statsByCategory = new HashMap();
    }

    /**
     * Creates and stores an empty record on first use, so even one category setter call makes that
     * category appear in toJson with its enabled, count and size keys.
     */
    private MetricRecord statsFor(AnalyticsManager.DataCategory category) {
        MetricRecord entry = (MetricRecord) this.statsByCategory.get(category);
        if (entry == null) {
            entry = new MetricRecord();
            this.statsByCategory.put(category, entry);
        }
        return entry;
    }

    /**
     * A category without a case here gets null and is skipped in toJson, adding nothing to the
     * totals.
     */
    private String categoryName(AnalyticsManager.DataCategory category) {
        switch (category) {
            case Messages:
                return "messages";
            case Contacts:
                return "contacts";
            case Calendars:
                return "calendars";
            case Bookmarks:
                return "bookmarks";
            case Accounts:
                return "accounts";
            case Photos:
                return "photos";
            case Videos:
                return "videos";
            case Files:
                return "files";
            case AccessibilitySettings:
                return "accessibility_settings";
            case DisplaySettings:
                return "display_settings";
            case WhatsApp:
                return "whatsapp_messages";
            default:
                return null;
        }
    }

    /**
     * Null and empty values produce no key at all.
     */
    private void putIfPresent(JSONObject json, String key, String value) throws JSONException {
        if (value != null && !value.equals("")) {
            json.put(key, value);
        }
    }

    /**
     * Zero and negative values are left out; NaN and infinity are too, since roundDouble turns
     * them into 0.
     */
    private void putIfPositive(JSONObject json, String key, double value) throws JSONException {
        if (value <= 0.0d) {
            return;
        }
        json.put(key, value);
    }

    public void setIos(String ios) {
        this.ios = ios;
    }

    /**
     * Rebuilt on every call, so setters take effect on the next result. Example: an estimated time
     * remaining of 12345 becomes 12000 at two significant figures.
     */
    public String toJson() {
        String stored = this.serializedPayload;
        if (stored != null) {
            return stored;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("support_link_tapped", this.supportLinkTapped);
            json.put("estimated_time_remaining", AnalyticsUtils.roundLong(this.estimatedTimeRemaining, 2));
            // These three keys and the data totals are written even when nothing was set.
            json.put("installer_package_name", AnalyticsUtils.normalizeInstallerPackage(this.installerPackageName));

            putIfPresent(json, "api_level", this.apiLevel);
            putIfPresent(json, "brand", this.brand);
            putIfPresent(json, "locale", this.locale);
            putIfPresent(json, "model", this.model);
            putIfPresent(json, "os_version", this.osVersion);
            putIfPresent(json, "version", this.version);
            putIfPresent(json, "version_code", this.versionCode);
            putIfPresent(json, "connection_state", this.connectionState);
            putIfPresent(json, "migration_state", this.migrationState);
            putIfPresent(json, "state", this.state);
            putIfPresent(json, "wifi_security_type", this.wifiSecurityType);
            putIfPresent(json, "ios", this.ios);

            MigrationReporter reporter = MigrationReporter.getInstance();
            // Totals add the unrounded count and size of each enabled category and are rounded
            // once at the end; e.g. counts 1234 and 5678 give 6912, written as 6900.
            long totalTransferred = 0;
            long totalSize = 0;

            // Record fields are reused under other names: startTime holds the count and endTime
            // the size. Average, maximum, minimum and sum hold elapsed time, export time, transfer
            // time and speed, and each is written under the key shown.
            for (Map.Entry<AnalyticsManager.DataCategory, MetricRecord> entry : (Set<Map.Entry<AnalyticsManager.DataCategory, MetricRecord>>) this.statsByCategory.entrySet()) {
                AnalyticsManager.DataCategory category = entry.getKey();
                MetricRecord stats = entry.getValue();
                String name = categoryName(category);

                if (name != null) {
                    boolean enabled = stats.isEnabled();
                    long completed = stats.getStartTime();
                    long size = stats.getEndTime();

                    json.put(String.format("%s_enabled", name), enabled);
                    // The bare category name is the key for the count, e.g. 987 is written as 990.
                    json.put(String.format("%s", name), AnalyticsUtils.roundLong(completed, 2));
                    json.put(String.format("%s_size", name), AnalyticsUtils.roundLong(size, 2));

                    // Timing details and totals only count for enabled categories
                    if (enabled) {
                        json.put(String.format("%s_elapsed_time", name), AnalyticsUtils.roundDouble(stats.getAverage(), 2));
                        json.put(String.format("%s_export_time", name), AnalyticsUtils.roundDouble(stats.getMaximum(), 2));
                        json.put(String.format("%s_transfer_time", name), AnalyticsUtils.roundDouble(stats.getMinimum(), 2));
                        json.put(String.format("%s_speed", name), AnalyticsUtils.roundDouble(stats.getSum(), 2));

                        String label = stats.getLabel();
                        if (label != null) {
                            json.put(String.format("%s_state", name), label);
                        }
                        totalTransferred += completed;
                        totalSize += size;
                    }
                }
            }

            // Added only after setMessageSummary, with one significant figure: an average
            // attachment size of 2345 becomes 2000 and 0.37 attachments per thread becomes 0.4.
            if (this.messageSummary != null) {
                int attachmentAverageSize = this.messageSummary.getAttachmentAverageSize();
                double attachmentsPerThread = this.messageSummary.getAttachmentsPerThread();
                double smsMmsRatio = this.messageSummary.getSmsMmsRatio();

                json.put("messages_attachment_average_size", AnalyticsUtils.roundLong(attachmentAverageSize, 1));
                json.put("messages_attachments_per_thread", AnalyticsUtils.roundDouble(attachmentsPerThread, 1));
                json.put("messages_sms_mms_ratio", AnalyticsUtils.roundDouble(smsMmsRatio, 1));
            }

            json.put("data", AnalyticsUtils.roundLong(totalTransferred, 2));
            json.put("data_size", AnalyticsUtils.roundLong(totalSize, 2));

            // Three significant figures, so 123.456 becomes 123.
            putIfPositive(json, "elapsed_time", AnalyticsUtils.roundDouble(reporter.getTotalElapsed(), 3));

            // Wraps the single event in an events array under a root object; this string is what
            // MetricsSender posts and EventStore stores.
            JSONArray events = new JSONArray();
            events.put(json);

            JSONObject root = new JSONObject();
            root.put("events", events);

            return root.toString();
        } catch (JSONException e) {
            // The empty string goes back to callers: copy wraps it, EventStore stores it and
            // MetricsSender posts it like any other payload.
            Logger.warn("m2ios", "Failed to serialize analytics payload: " + e);
            return "";
        }
    }

    /**
     * The copy holds only the serialized JSON, so later changes to either event do not affect the
     * other, and setters on the copy change nothing it outputs.
     */
    public AnalyticsEvent copy() {
        return new AnalyticsEvent(this.toJson());
    }

    public boolean isSupportLinkTapped() {
        return this.supportLinkTapped;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * Like every category setter, this creates the record if needed; the count adds to the data
     * total only if the category is also enabled.
     */
    public void setCategoryCount(AnalyticsManager.DataCategory category, long count) {
        this.statsFor(category).setStartTime(count);
    }

    public void setCategoryEnabled(AnalyticsManager.DataCategory category, boolean enabled) {
        this.statsFor(category).setEnabled(enabled);
    }

    public void setEstimatedTimeRemaining(long seconds) {
        this.estimatedTimeRemaining = seconds;
    }

    public void setCategoryExportTime(AnalyticsManager.DataCategory category, double seconds) {
        this.statsFor(category).setMaximum(seconds);
    }

    public void setInstallerPackageName(String packageName) {
        this.installerPackageName = packageName;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setMessageSummary(MeasurementPayload summary) {
        this.messageSummary = summary;
    }

    public void setMigrationState(String migrationState) {
        this.migrationState = migrationState;
    }

    public void setCategoryElapsedTime(AnalyticsManager.DataCategory category, double seconds) {
        this.statsFor(category).setAverage(seconds);
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCategorySize(AnalyticsManager.DataCategory category, long bytes) {
        this.statsFor(category).setEndTime(bytes);
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * The label appears as <name>_state only for enabled categories.
     */
    public void setCategoryState(AnalyticsManager.DataCategory category, String label) {
        this.statsFor(category).setLabel(label);
    }

    public void setSupportLinkTapped(boolean tapped) {
        this.supportLinkTapped = tapped;
    }

    /**
     * Speed lands in the record's sum field and, like the three timing values, is written with two
     * significant figures only for enabled categories.
     */
    public void setCategorySpeed(AnalyticsManager.DataCategory category, double bytesPerSecond) {
        this.statsFor(category).setSum(bytesPerSecond);
    }

    public void setCategoryTransferTime(AnalyticsManager.DataCategory category, double seconds) {
        this.statsFor(category).setMinimum(seconds);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setWifiSecurityType(String wifiSecurityType) {
        this.wifiSecurityType = wifiSecurityType;
    }

}

package app.device;

/**
 * Turns an Android API level into the platform release it belongs to ("4.4", "9", "14"), as sent
 * in the handshake's os_version and the analytics events. Levels past the known table give the
 * level itself prefixed with "api ".
 */
public class VersionNameResolver {

    /**
     * Release names indexed by API level; index 0 is unused.
     */
    private static final String[] RELEASES = {
            null, "1.0", "1.1", "1.5", "1.6", "2.0", "2.0.1", "2.1", "2.2", "2.3", "2.3.3",
            "3.0", "3.1", "3.2", "4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4", "4.4W",
            "5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9", "10", "11",
            "12", "12L", "13", "14", "15", "16"
    };

    public String getVersionName(int apiLevel) {
        if (apiLevel > 0 && apiLevel < RELEASES.length) {
            return RELEASES[apiLevel];
        }
        return "api " + apiLevel;
    }
}

package app.permission;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when the location, notification and foreground-service permissions were last asked
 * for. The system stops showing a prompt that the user keeps denying, so a prompt made within the
 * last day counts as recent and the caller sends the user to the app's settings page instead.
 */
public class PermissionPromptTracker {

    private static final String PREFERENCES_NAME = "permission_prompts";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_NOTIFICATION = "notification";
    private static final String KEY_FOREGROUND = "foreground";

    // How long after a prompt a new one counts as a repeat: one day.
    private static final long RECENT_WINDOW_MS = 24L * 60L * 60L * 1000L;

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private boolean isRecent(Context context, String key) {
        long last = preferences(context).getLong(key, 0L);
        if (last == 0L) {
            return false;
        }

        long elapsed = System.currentTimeMillis() - last;
        return elapsed >= 0 && elapsed < RECENT_WINDOW_MS;
    }

    private void record(Context context, String key) {
        preferences(context).edit().putLong(key, System.currentTimeMillis()).apply();
    }

    public boolean isLocationPromptRecent(Context context) {
        return isRecent(context, KEY_LOCATION);
    }

    public void recordLocationPrompt(Context context) {
        record(context, KEY_LOCATION);
    }

    public boolean isNotificationPromptRecent(Context context) {
        return isRecent(context, KEY_NOTIFICATION);
    }

    public void recordNotificationPrompt(Context context) {
        record(context, KEY_NOTIFICATION);
    }

    public boolean isForegroundPromptRecent(Context context) {
        return isRecent(context, KEY_FOREGROUND);
    }

    public void recordForegroundPrompt(Context context) {
        record(context, KEY_FOREGROUND);
    }
}

package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Builds the subject and body of the feedback mail sent from the licence screen. The body starts
 * with a prompt for the user's text and ends with the app version and the device details.
 */
public class FeedbackComposer {

    public String getSubject(Context context) {
        return context.getString(StringIds.feedback_subject);
    }

    public String getBody(Context context) {
        StringBuilder body = new StringBuilder();
        body.append(context.getString(StringIds.feedback_body)).append("\n\n\n");
        body.append("App version: ").append(getVersionName(context)).append("\n");
        body.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        body.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        return body.toString();
    }

    /**
     * An unknown package or a missing version name gives an empty string.
     */
    private String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

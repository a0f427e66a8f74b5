package app.accounts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolve content on an Android device related to installed applications.
 */
public class ApplicationContentResolver {
    /**
     * Get installed package names.
     *
     * @return      An array of package names.
     */
    public String[] getInstalledPackageNames(Context context) {
        // Returns every installed application the package manager exposes to this caller. On newer
        // Android versions, package visibility rules can make this list shorter.
        final List<ApplicationInfo> packages = context.getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);
        final List<String> names = new ArrayList<>();
        for (ApplicationInfo packageInfo : packages) {
            final String name = packageInfo.packageName;
            // The message is built but never logged or used.
            final String message = "ApplicationContentResolver did resolve an application. id=";
            final String selectedMessage = message + name;

            names.add(name);
        }

        return names.toArray(new String[names.size()]);
    }
}

package theming;

import android.app.Application;

import com.apple.movetoios.R;

/**
 * Applies the app's theme to the application context, so views built from it (dialogs,
 * notifications) use the same colours as the activities.
 */
public final class AppTheme {

    private AppTheme() {
    }

    public static void apply(Application application) {
        application.setTheme(R.style.AppTheme);
    }
}

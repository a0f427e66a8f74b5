/*
 * Stores the application context in onCreate so static code can reach it through getAppContext,
 * which returns null before that, then applies the app theme.
 */
package com.apple.movetoios;

import theming.AppTheme;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {
    // the application context
    private static Context appContext;

    // accessor for app-level context
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppTheme.apply(this);
    }
}

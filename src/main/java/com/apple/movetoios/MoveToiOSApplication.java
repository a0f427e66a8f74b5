/*
 * Application subclass whose onCreate passes itself to AppInitializer.initialize at startup.
 */
package com.apple.movetoios;

import android.app.Application;

public class MoveToiOSApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.initialize(this);
    }
}

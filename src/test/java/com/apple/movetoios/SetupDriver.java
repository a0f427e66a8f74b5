package com.apple.movetoios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import app.analytics.AnalyticsManager;
import app.core.ViewIds;

/** Test helper for the setup screens: walks the app from its start and sets the device's state. */
public final class SetupDriver {

    private SetupDriver() {
    }

    /** Launches the app and continues the intro, which shows the licence. */
    static ActivityController<MainActivity> toLicence() {
        ActivityController<MainActivity> controller = AppDriver.launch();
        controller.get().findViewById(ViewIds.resumeButton).performClick();
        AppDriver.idle();
        return controller;
    }

    /** Launches the app, continues the intro and agrees to the licence: the consent screen shows. */
    static ActivityController<MainActivity> toConsent() {
        ActivityController<MainActivity> controller = toLicence();
        click(controller.get(), ViewIds.ready_button);
        return controller;
    }

    /** Clicks a view of the screen on top and lets the main looper run. */
    static void click(MainActivity activity, int id) {
        View view = find(activity, id);
        assertTrue(view.isEnabled());
        view.performClick();
        AppDriver.idle();
    }

    /** A view of the screen on top (ids such as "title" also occur in the toolbar). */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(MainActivity activity, int id) {
        return (T) AppDriver.top(activity).requireView().findViewById(id);
    }

    /** Makes the device meet every setup requirement. */
    static void meetAllRequirements() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        setAirplaneMode(false);
    }

    static void setAirplaneMode(boolean on) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
    }

    /** Lets an activity answer intents like this one, as a settings or mail app would. */
    static void answer(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Reports an internet network to every network request the app made. */
    static void reportInternet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(100));
        }
        AppDriver.idle();
    }

    /** Forgets the analytics instance an earlier test installed (it is process-wide). */
    public static void resetAnalytics() throws Exception {
        AnalyticsManager.shutdown();
        Field instance = AnalyticsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}

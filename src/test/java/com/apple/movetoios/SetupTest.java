package com.apple.movetoios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.apple.movetoios.preferences.PreferencesReceiver;
import com.apple.movetoios.view.AcknowledgementFragment;
import com.apple.movetoios.view.AnalyticsFragment;
import com.apple.movetoios.view.EulaFragment;
import com.apple.movetoios.view.IntroFragment;
import com.apple.movetoios.view.SettingsFragment;
import com.apple.movetoios.view.USBFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.analytics.AnalyticsManager;
import app.core.StringIds;
import app.core.ViewIds;
import standin.MetricsCollector;

/** Licence, analytics consent, setup checks, acknowledgements, preferences. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Before
    public void forgetAnalytics() throws Exception {
        SetupDriver.resetAnalytics();
    }

    @After
    public void clearEndpoint() throws Exception {
        System.clearProperty("metrics.endpoint");
        SetupDriver.resetAnalytics();
    }

    @Test
    public void licenceShowsTextSendsFeedbackGoesBackAndAgrees() {
        MainActivity activity = SetupDriver.toLicence().get();
        assertTrue(AppDriver.top(activity) instanceof EulaFragment);
        TextView text = SetupDriver.find(activity, ViewIds.eula_text);
        assertTrue(text.getText().toString().startsWith("PLACEHOLDER LICENCE TEXT\n"));

        SetupDriver.answer(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        SetupDriver.click(activity, ViewIds.retry_button);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Feedback on the data transfer app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Describe what happened:\n") && body.contains("App version: 1.0\n")
                && body.contains("Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"));

        SetupDriver.click(activity, ViewIds.dismiss_button);
        assertTrue(AppDriver.top(activity) instanceof IntroFragment);

        activity.findViewById(ViewIds.resumeButton).performClick();
        AppDriver.idle();
        SetupDriver.click(activity, ViewIds.ready_button);
        assertTrue(AppDriver.top(activity) instanceof AnalyticsFragment);
    }

    @Test
    public void consentAcceptSendsAnEventToTheCollectorAndDeclineSendsNone() throws Exception {
        try (MetricsCollector collector = new MetricsCollector()) {
            System.setProperty("metrics.endpoint", collector.endpoint());

            MainActivity declined = SetupDriver.toConsent().get();
            SetupDriver.click(declined, ViewIds.declineButton);
            SetupDriver.reportInternet();
            assertFalse(AnalyticsManager.isInstalled());
            assertFalse(declined.getDatabasePath("analytics.db").exists());

            MainActivity accepted = SetupDriver.toConsent().get();
            SetupDriver.click(accepted, ViewIds.acceptButton);
            assertTrue(AppDriver.top(accepted) instanceof SettingsFragment);
            SetupDriver.reportInternet();
            assertTrue(SetupDriver.waitFor(() -> collector.events().size() == 1));
            JSONObject event = new JSONObject(collector.events().get(0));
            assertEquals(Build.MODEL, event.getString("model"));
            assertEquals(Build.BRAND, event.getString("brand"));
            assertEquals("1.0", event.getString("version"));
            assertEquals(1, collector.requests());
            assertTrue(accepted.getDatabasePath("analytics.db").exists());
        }
    }

    @Test
    public void aFailedCheckOpensItsSettingsAndOnceMetMovesOnToUsb() {
        SetupDriver.meetAllRequirements();
        SetupDriver.setAirplaneMode(true);
        ActivityController<MainActivity> controller = SetupDriver.toConsent();
        MainActivity activity = controller.get();
        SetupDriver.click(activity, ViewIds.declineButton);

        assertTrue(AppDriver.top(activity) instanceof SettingsFragment);
        TextView title = SetupDriver.find(activity, ViewIds.title);
        assertEquals(activity.getString(StringIds.airplaneModeTitle), title.getText().toString());
        TextView button = SetupDriver.find(activity, ViewIds.primaryButton);
        assertEquals(activity.getString(StringIds.settingsLabel), button.getText().toString());

        SetupDriver.answer(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
        SetupDriver.click(activity, ViewIds.primaryButton);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // back from the settings app with airplane mode off
        SetupDriver.setAirplaneMode(false);
        controller.pause().resume();
        AppDriver.idle();
        assertEquals(activity.getString(StringIds.continueLabel), button.getText().toString());
        SetupDriver.click(activity, ViewIds.primaryButton);
        assertTrue(AppDriver.top(activity) instanceof USBFragment);
    }

    @Test
    public void requirementsAreShownInOrderAndBatteryOpensItsSettingsPage() {
        ActivityController<MainActivity> controller = SetupDriver.toConsent();
        MainActivity activity = controller.get();
        SetupDriver.click(activity, ViewIds.declineButton);
        TextView title = SetupDriver.find(activity, ViewIds.title);

        // nothing is met under a fresh device: battery optimisation comes first
        assertEquals(activity.getString(StringIds.batteryTitle), title.getText().toString());
        SetupDriver.answer(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        SetupDriver.click(activity, ViewIds.primaryButton);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // with everything met but one later check, that one is shown
        SetupDriver.meetAllRequirements();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        SetupDriver.setAirplaneMode(true);
        controller.pause().resume();
        AppDriver.idle();
        assertEquals(activity.getString(StringIds.notificationPermissionTitle), title.getText().toString());

        // a permission is asked for first, its app settings page opened on the next click
        SetupDriver.click(activity, ViewIds.primaryButton);
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        SetupDriver.answer(appSettings);
        SetupDriver.click(activity, ViewIds.primaryButton);
        assertTrue(appSettings.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void grantingTheForegroundServicePermissionMovesSetupOn() {
        SetupDriver.meetAllRequirements();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC);
        MainActivity activity = SetupDriver.toConsent().get();
        SetupDriver.click(activity, ViewIds.declineButton);
        TextView title = SetupDriver.find(activity, ViewIds.title);
        assertEquals(activity.getString(StringIds.foregroundPermissionTitle), title.getText().toString());

        SetupDriver.click(activity, ViewIds.primaryButton);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppDriver.idle();
        assertTrue(AppDriver.top(activity) instanceof USBFragment);
    }

    @Test
    public void aboutOpensTheAcknowledgementsText() {
        MainActivity activity = AppDriver.launch().get();
        assertTrue(shadowOf(activity).clickMenuItem(ViewIds.menu_about));
        AppDriver.idle();
        assertTrue(AppDriver.top(activity) instanceof AcknowledgementFragment);
        TextView text = SetupDriver.find(activity, ViewIds.acknowledgementText);
        assertTrue(text.getText().toString().startsWith("PLACEHOLDER ACKNOWLEDGEMENTS TEXT\n"));
    }

    @Test
    public void preferencesReceiverWritesTheValueOfTheKey() {
        MainActivity activity = AppDriver.launch().get();
        activity.sendBroadcast(new Intent(activity, PreferencesReceiver.class)
                .putExtra("key", "server_host").putExtra("value", "127.0.0.1"));
        AppDriver.idle();
        assertEquals("127.0.0.1",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("server_host", null));
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("value", null));
    }
}

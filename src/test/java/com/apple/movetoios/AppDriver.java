package com.apple.movetoios;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.core.TransferSessionController;
import standin.AndroidKeyStoreStandIn;

/** Test helper: starts the app as a user does and reads what it shows. */
public final class AppDriver {

    private static final List<MainService> SERVICES = new ArrayList<>();

    private AppDriver() {
    }

    /**
     * Launches MainActivity with the key store stand-in and continues past the warning dialog. The
     * legacy path's peer address points at this machine unless a test set it. The local broadcast
     * manager is process-wide: it is reset so that receivers of earlier tests' activities (never
     * destroyed) do not act on this test's broadcasts.
     */
    public static ActivityController<MainActivity> launch() {
        endServices();
        AndroidKeyStoreStandIn.install();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("peer.host", System.getProperty("peer.host", "127.0.0.1"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return controller;
    }

    /** Runs the MainService the app asked for, as the system does; the next launch() ends it. */
    public static MainService startService(Intent intent) {
        MainService service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1).get();
        SERVICES.add(service);
        return service;
    }

    /**
     * Shuts down the sessions of earlier tests' services and waits for their cleanup, which stops
     * the process-wide data server: run late, it would stop the next test's.
     */
    private static void endServices() {
        try {
            Field sessionField = MainService.class.getDeclaredField("session");
            sessionField.setAccessible(true);
            Field executorField = TransferSessionController.class.getDeclaredField("executor");
            executorField.setAccessible(true);
            for (MainService service : SERVICES) {
                TransferSessionController session = (TransferSessionController) sessionField.get(service);
                if (session != null) {
                    session.shutdown();
                    ((ExecutorService) executorField.get(session)).awaitTermination(10, TimeUnit.SECONDS);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        SERVICES.clear();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen on top of the app's fragment stack. */
    public static Fragment top(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /** The text of a view on the top screen. */
    public static String text(MainActivity activity, int id) {
        return ((TextView) top(activity).requireView().findViewById(id)).getText().toString();
    }
}

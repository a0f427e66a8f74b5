package com.apple.movetoios;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.apple.movetoios.view.DataPickerFragment;
import com.apple.movetoios.view.USBFragment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;

import app.core.ViewIds;
import app.discovery.DiscoveryCallback;
import app.discovery.ServiceDiscoveryManager;
import standin.OtherDevice;

/**
 * Test helper for path A over Wi-Fi: reaches the USB screen from the app's start, plays NSD's part
 * (hands the app's discovery callback the stand-in's address), types a code and pairs with
 * {@link OtherDevice} up to the data picker.
 */
public final class WifiPairing {

    private static final int[] KEYS = {ViewIds.key0, ViewIds.key1, ViewIds.key2, ViewIds.key3, ViewIds.key4,
            ViewIds.key5, ViewIds.key6, ViewIds.key7, ViewIds.key8, ViewIds.key9};

    private WifiPairing() {
    }

    /** Launches the app with every setup check met and declines analytics: the USB screen shows. */
    public static ActivityController<MainActivity> toUsb() {
        SetupDriver.meetAllRequirements();
        ActivityController<MainActivity> controller = SetupDriver.toConsent();
        SetupDriver.click(controller.get(), ViewIds.declineButton);
        assertTrue(AppDriver.top(controller.get()) instanceof USBFragment);
        return controller;
    }

    /**
     * Plays NSD's part: reports the device's http service (or, secure, its https service) to the
     * callback the app gave its ServiceDiscoveryManager.
     */
    public static void announce(MainActivity activity, OtherDevice device, boolean secure) {
        DiscoveryCallback callback = (DiscoveryCallback) field(field(activity, MainActivity.class, "discovery"),
                ServiceDiscoveryManager.class, "callback");
        if (secure) {
            callback.onHttpsServiceFound(device.getAddress(), device.getSecurePort());
        } else {
            callback.onHttpServiceFound(device.getAddress(), device.getPlainPort());
        }
        AppDriver.idle();
    }

    /** Clicks a view of the screen on top. */
    public static void click(MainActivity activity, int id) {
        View view = AppDriver.top(activity).requireView().findViewById(id);
        view.performClick();
        AppDriver.idle();
    }

    /** Types the digits on the enter-code screen's keyboard. */
    public static void type(MainActivity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            click(activity, KEYS[digit - '0']);
        }
    }

    /** Runs the main looper until the condition holds, for up to 15 seconds. */
    public static boolean await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            AppDriver.idleFor(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper until a screen of this class is on top, for up to 15 seconds. */
    public static boolean awaitScreen(MainActivity activity, Class<? extends Fragment> screen) {
        return await(() -> screen.isInstance(AppDriver.top(activity)));
    }

    /**
     * From the USB screen: announces the device, goes through find-your-code to the code screen and
     * types the code. The app then pairs on its own.
     */
    public static void enterCode(MainActivity activity, OtherDevice device, String code) {
        announce(activity, device, false);
        click(activity, ViewIds.nextButton);
        click(activity, ViewIds.next_button);
        type(activity, code);
    }

    /**
     * From the app's start to the data picker: the device is announced, the code typed, and once
     * the device holds the app's certificate its https service is announced, as the other device
     * does once pairing is done.
     */
    public static ActivityController<MainActivity> pairToPicker(OtherDevice device, String code) {
        ActivityController<MainActivity> controller = toUsb();
        MainActivity activity = controller.get();
        enterCode(activity, device, code);
        assertTrue("paired " + device.getRequests(), await(device::isPaired));
        announce(activity, device, true);
        assertTrue("picker " + device.getRequests(), awaitScreen(activity, DataPickerFragment.class));
        return controller;
    }

    private static Object field(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

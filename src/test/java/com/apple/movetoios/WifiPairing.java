package com.apple.movetoios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.apple.movetoios.view.DataPickerFragment;
import com.apple.movetoios.view.USBFragment;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNsdManager;

import app.core.ViewIds;
import standin.OtherDevice;

/**
 * Test helper for path A over Wi-Fi: reaches the USB screen from the app's start, plays NSD's part
 * (announces the stand-in's services to the listeners the app registered), types a code and pairs
 * with {@link OtherDevice} up to the data picker.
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

    /** The device's http service (or, secure, its https service) as NSD names it, not yet resolved. */
    private static NsdServiceInfo service(OtherDevice device, boolean secure) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName((secure ? "com.apple.gartetix.https " : "com.apple.gartetix.http ")
                + device.getAddress().getHostAddress());
        service.setServiceType("_http._tcp.");
        return service;
    }

    private static ShadowNsdManager nsd(MainActivity activity) {
        return shadowOf(activity.getSystemService(NsdManager.class));
    }

    /**
     * Plays NSD's part: reports the device's http service (or, secure, its https service) to each
     * discovery listener the app registered, then answers the app's service-info request for it:
     * not yet resolved, resolved (a link-local IPv6 address beside the device's own, as a phone
     * announces them) and refreshed with the same records.
     */
    public static void announce(MainActivity activity, OtherDevice device, boolean secure) {
        NsdServiceInfo found = service(device, secure);
        for (NsdManager.DiscoveryListener listener : nsd(activity).getDiscoveryListeners("_http._tcp.")) {
            listener.onServiceFound(found);
        }
        AppDriver.idle();
        NsdServiceInfo resolved = service(device, secure);
        resolved.setPort(secure ? device.getSecurePort() : device.getPlainPort());
        try {
            resolved.setHostAddresses(Arrays.asList(InetAddress.getByName("fe80::1"), device.getAddress()));
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
        for (NsdManager.ServiceInfoCallback callback : nsd(activity).getServiceInfoCallbacks(found)) {
            for (NsdServiceInfo update : new NsdServiceInfo[] {found, resolved, resolved}) {
                callback.onServiceUpdated(update);
                AppDriver.idle();
            }
        }
    }

    /** Plays NSD's part when the device's service goes away: tells the app's service-info callbacks. */
    public static void withdraw(MainActivity activity, OtherDevice device, boolean secure) {
        for (NsdManager.ServiceInfoCallback callback : nsd(activity).getServiceInfoCallbacks(service(device, secure))) {
            callback.onServiceLost();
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
}

package com.apple.movetoios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apple.movetoios.view.ConnectingFragment;
import com.apple.movetoios.view.DataPickerFragment;
import com.apple.movetoios.view.DeviceFragment;
import com.apple.movetoios.view.EnterCodeFragment;
import com.apple.movetoios.view.FindYourCodeFragment;
import com.apple.movetoios.view.HotspotFragment;
import com.apple.movetoios.view.RetryFragment;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.StringIds;
import app.core.ViewIds;
import standin.OtherDevice;

/** On path A: device list, hotspot help, find-your-code help, entering the code and pairing. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private static final String CODE = "123456";
    private OtherDevice device;

    @Before
    public void startDevice() {
        device = OtherDevice.start(CODE);
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    private static DeviceFragment deviceList(MainActivity activity) {
        WifiPairing.click(activity, ViewIds.previousButton);
        assertTrue(AppDriver.top(activity) instanceof DeviceFragment);
        return (DeviceFragment) AppDriver.top(activity);
    }

    private static ViewGroup rows(MainActivity activity) {
        return AppDriver.top(activity).requireView().findViewById(ViewIds.content_list);
    }

    @Test
    public void theDeviceListShowsTwoAnnouncedDevicesAndPickingOneAsksForTheCode() throws Exception {
        OtherDevice second = OtherDevice.start(CODE, "Second Device", "Phone2,1", InetAddress.getByName("127.0.0.2"));
        try {
            ActivityController<MainActivity> controller = WifiPairing.toUsb();
            MainActivity activity = controller.get();
            // each pause stops the discovery its resume started: one stays registered with NSD
            for (int i = 0; i < 3; i++) {
                controller.pause().resume();
            }
            assertEquals(1, shadowOf(activity.getSystemService(NsdManager.class)).getDiscoveryListeners("_http._tcp.").size());
            deviceList(activity);
            assertEquals(0, rows(activity).getChildCount());

            WifiPairing.announce(activity, device, false);
            WifiPairing.announce(activity, second, false);
            assertTrue(WifiPairing.await(() -> rows(activity).getChildCount() == 2));
            Set<String> titles = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                titles.add(((TextView) rows(activity).getChildAt(i).findViewById(ViewIds.device_title)).getText().toString());
            }
            assertEquals(new HashSet<>(Arrays.asList("Phone1,1", "Phone2,1")), titles);
            assertTrue(device.getRequests().contains("GET /status") && second.getRequests().contains("GET /status"));

            rows(activity).getChildAt(0).performClick();
            AppDriver.idle();
            assertTrue(AppDriver.top(activity) instanceof FindYourCodeFragment);
        } finally {
            second.stop();
        }
    }

    @Test
    public void theDeviceListStopsRefreshingWhenPausedAfterAConfigurationChange() throws Exception {
        ActivityController<MainActivity> controller = WifiPairing.toUsb();
        MainActivity activity = controller.get();
        DeviceFragment list = deviceList(activity);
        list.onConfigurationChanged(activity.getResources().getConfiguration());
        controller.pause();
        AppDriver.idleFor(6000);

        Handler handler = (Handler) field(list, "refreshHandler");
        assertFalse(handler.hasCallbacks((Runnable) field(list, "refreshRunner")));
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aDeviceOnItsHotspotShowsTheHotspotHelpAndAcceptOrDeclineGoOnToTheCode() throws Exception {
        device.setWifiChannel(0);
        MainActivity activity = WifiPairing.toUsb().get();
        deviceList(activity);
        WifiPairing.announce(activity, device, false);
        assertTrue(WifiPairing.await(() -> rows(activity).getChildCount() == 1));

        rows(activity).getChildAt(0).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.top(activity) instanceof HotspotFragment);
        WifiPairing.click(activity, ViewIds.next_button);
        assertTrue(AppDriver.top(activity) instanceof FindYourCodeFragment);
        assertTrue(serverStarted(activity));

        // back goes to the USB screen; the user picks the device again and declines this time
        activity.onBackPressed();
        AppDriver.idle();
        deviceList(activity);
        assertTrue(WifiPairing.await(() -> rows(activity).getChildCount() == 1));
        rows(activity).getChildAt(0).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.top(activity) instanceof HotspotFragment);
        WifiPairing.click(activity, ViewIds.decline_button);
        assertTrue(AppDriver.top(activity) instanceof FindYourCodeFragment);
        assertFalse(serverStarted(activity));
    }

    private static boolean serverStarted(MainActivity activity) throws Exception {
        return ((app.core.ConnectionFlags) field(activity, "toggleListener")).isServerStarted();
    }

    @Test
    public void findYourCodeHelpOpensTheHelpPageAndEnterCodeShowsTheCodeScreen() {
        Intent help = new Intent(Intent.ACTION_VIEW,
                Uri.parse(RuntimeEnvironment.getApplication().getString(StringIds.findcode_help_url)));
        SetupDriver.answer(help);
        MainActivity activity = WifiPairing.toUsb().get();
        WifiPairing.click(activity, ViewIds.nextButton);
        assertTrue(AppDriver.top(activity) instanceof FindYourCodeFragment);

        WifiPairing.click(activity, ViewIds.help_button);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(help.getData(), started.getData());

        WifiPairing.click(activity, ViewIds.next_button);
        assertTrue(AppDriver.top(activity) instanceof EnterCodeFragment);
    }

    @Test
    public void theRightCodePairsAndReachesTheDataPicker() throws Exception {
        MainActivity activity = WifiPairing.pairToPicker(device, CODE).get();

        assertTrue(AppDriver.top(activity) instanceof DataPickerFragment);
        assertTrue(device.getRequests().contains("POST /srp"));
        assertTrue(device.getRequests().contains("POST /certificate"));
        assertTrue(device.getRequests().contains("GET /status (tls)"));
        assertEquals(android.os.Build.MODEL, new JSONObject(device.getDeviceInfo()).getString("model"));
    }

    @Test
    public void aWrongCodeFailsSrpAndShowsTheFailure() {
        MainActivity activity = WifiPairing.toUsb().get();
        WifiPairing.enterCode(activity, device, "654321");
        assertTrue(AppDriver.top(activity) instanceof ConnectingFragment);

        assertTrue(WifiPairing.await(() -> device.getRequests().contains("POST /srp/precheck")));
        // no device took the code, so the app looks for an access point named after it (path B);
        // the Wi-Fi radio, played here, finds none: the device refused the code, so the code is rejected
        assertTrue(WifiPairing.await(() -> {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return AppDriver.top(activity) instanceof RetryFragment;
        }));
        assertEquals(activity.getString(StringIds.rejectedTitle), AppDriver.text(activity, ViewIds.retryTitle));
        assertEquals(activity.getString(StringIds.rejectedMessage), AppDriver.text(activity, ViewIds.retryMessage));
        assertFalse(device.isPaired());
        assertFalse(device.getRequests().contains("GET /srp"));
    }

    @Test
    public void anIncompleteCodeDoesNotStartPairing() {
        MainActivity activity = WifiPairing.toUsb().get();
        WifiPairing.enterCode(activity, device, CODE.substring(0, 5));

        assertTrue(AppDriver.top(activity) instanceof EnterCodeFragment);
        WifiPairing.type(activity, CODE.substring(5));
        assertTrue(AppDriver.top(activity) instanceof ConnectingFragment);
    }
}

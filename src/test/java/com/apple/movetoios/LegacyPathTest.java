package com.apple.movetoios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Telephony;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import app.core.ViewIds;
import com.apple.movetoios.view.DataPickerFragment;
import com.apple.movetoios.view.RetryFragment;
import com.apple.movetoios.view.TransferCompleteFragment;
import com.apple.movetoios.view.TransferringFragment;
import app.transfer.HttpServerSingleton;
import standin.LegacyPeer;
import standin.OtherDevice;

/** Pairing by the legacy path and its data server: join the other device's access point, command channel, TLS data server. */
@RunWith(RobolectricTestRunner.class)
public class LegacyPathTest {

    private static final String CODE = "471234";

    private LegacyPeer peer;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("peer.host");
        System.clearProperty("peer.port");
        if (peer != null) {
            peer.close();
        }
        // The data server is process-wide; a test that stopped early must not leave it to the next.
        HttpServerSingleton.stop();
    }

    @Test
    public void joinsTheAccessPointAndServesTheSelectionToTheEnd() throws Exception {
        TransferData.install();
        TransferData.addContact("Ada Lovelace");
        // Messages come from a provider answering as a device's does across processes (column
        // names in any case), which the app's "_ID" lookup relies on.
        PickerDriver.providers("sms");
        PickerDriver.put(Telephony.Sms.CONTENT_URI, new String[] {"_id", "thread_id", "address", "type", "date", "read", "body"},
                new Object[] {5L, 1L, "+15550100", 1L, 1700000000000L, 1L, "see you at nine"});
        PickerDriver.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        MainActivity activity = connect(CODE, false, null);
        assertEquals("srp:ok", next(peer.events));
        assertEquals("hmac:true", next(peer.events));
        assertEquals("end:OK", next(peer.events));
        String handshake = peer.getAppHandshake();
        assertTrue(handshake, handshake.contains("<client_version>1.0</client_version>")
                && handshake.contains("<version>1.0</version>"));

        peer.offerDatasets(new String[] {"contacts", "messages", "calendar"}, new long[] {1, 1, 0});
        assertEquals("offer:OK", next(peer.events));
        assertEquals("offer:OK", next(peer.events));
        idleUntil(() -> AppDriver.top(activity) instanceof DataPickerFragment);
        PickerDriver.startCalculationService();
        PickerDriver.tick(activity, ViewIds.contacts);
        PickerDriver.tick(activity, ViewIds.messages);
        Thread selection = new Thread(() -> {
            try {
                peer.events.add("ids:" + new TreeSet<>(peer.acceptSelection()));
            } catch (Exception e) {
                peer.events.add("error:" + e);
            }
        });
        selection.start();
        WifiPairing.click(activity, ViewIds.next_button);
        assertEquals("selected:DATASETSSELECTED", next(peer.events));
        assertEquals("ids:[contacts, messages]", next(peer.events));

        List<String> contacts = peer.pullDataset("contacts");
        List<String> messages = peer.pullDataset("messages");
        assertEquals(1, contacts.size());
        assertTrue(contacts.get(0), contacts.get(0).contains("FN:Ada Lovelace"));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("see you at nine"));
        // Only the peer showing the certificate it sent during authentication is served.
        try {
            peer.pullWithoutCertificate("/ping");
            fail("served a client without the peer's certificate");
        } catch (IOException expected) {
        }

        assertEquals("200:OK", peer.progress("active", 50, 300));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        idleUntil(() -> (AppDriver.top(activity) instanceof TransferringFragment) && (shadowOf(notifications).getNotification(1) != null)
                && (shadowOf(notifications).getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS) == 50));
        assertEquals("Moving your data to the other device…", AppDriver.text(activity, ViewIds.transferringText));
        try {
            peer.progress("done", 100, 0);
        } catch (IOException stoppedFirst) {
            // the app stops its data server on "done", at times before the answer goes out
        }
        idleUntil(() -> AppDriver.top(activity) instanceof TransferCompleteFragment);
        assertEquals("The transfer is complete.", AppDriver.text(activity, ViewIds.description));
    }

    @Test
    public void aWrongCodeFailsAuthentication() throws Exception {
        // Same first two digits, so the same access point, but another password.
        MainActivity activity = connect("479999", false, null);
        assertEquals("srp:bad-proof", next(peer.events));
        idleUntil(() -> AppDriver.top(activity) instanceof RetryFragment);
        // No data server was started for a peer that failed to authenticate.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 59623)) {
            fail("the data server is listening");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void aPeerAskingForTheUpgradeHandsOverToTheNewerPath() throws Exception {
        OtherDevice device = OtherDevice.start(CODE);
        try {
            MainActivity activity = connect(CODE, true, device);
            assertEquals("srp:ok", next(peer.events));
            assertTrue("paired " + device.getRequests(), WifiPairing.await(device::isPaired));
            WifiPairing.announce(activity, device, true);
            assertTrue(WifiPairing.awaitScreen(activity, DataPickerFragment.class));
        } finally {
            device.stop();
        }
    }

    /** Starts the app, types the code, answers the scan and the join, and runs the service the app starts. */
    private MainActivity connect(String peerCode, boolean upgrade, OtherDevice onTheAccessPoint) throws Exception {
        peer = new LegacyPeer("movetoios", peerCode, upgrade, false);
        System.setProperty("peer.host", "127.0.0.1");
        System.setProperty("peer.port", String.valueOf(peer.getPort()));

        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = peer.getNetworkName();
        accessPoint.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(accessPoint));

        // Nothing is found by discovery, so the typed code goes to the Wi-Fi flow.
        MainActivity activity = WifiPairing.toUsb().get();
        WifiPairing.click(activity, ViewIds.nextButton);
        WifiPairing.click(activity, ViewIds.next_button);
        WifiPairing.type(activity, CODE);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        idleUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        AppDriver.idle();
        if (onTheAccessPoint != null) {
            // Once joined, discovery finds the other device's newer service on the access point.
            WifiPairing.announce(activity, onTheAccessPoint, false);
        }

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        AppDriver.startService(start);
        assertEquals("cmd:AUTHENTICATE", next(peer.events));
        return activity;
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            AppDriver.idle();
            Thread.sleep(10);
        }
    }

    /** The next event, idling the main looper meanwhile so the app's broadcasts are delivered. */
    private static String next(BlockingQueue<String> events) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        String event = null;
        while ((event == null) && (System.currentTimeMillis() < deadline)) {
            AppDriver.idle();
            event = events.poll(10, TimeUnit.MILLISECONDS);
        }
        return event;
    }
}

package com.apple.movetoios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.apple.movetoios.view.DataPickerFragment;
import com.apple.movetoios.view.RetryFragment;
import com.apple.movetoios.view.TransferCompleteFragment;
import com.apple.movetoios.view.TransferringFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.StringIds;
import app.core.ViewIds;
import standin.OtherDevice;
import standin.UsbCableStandIn;

/** The transfer over a USB cable, with the other device at the cable's end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCableStandIn.Connection.class, UsbCableStandIn.Manager.class})
public class UsbTest {

    private static final String CODE = "123456";
    private OtherDevice device;

    @Before
    public void startDevice() throws Exception {
        TransferData.install();
        TransferData.addContact("Ada");
        TransferData.addContact("Grace");
        PickerDriver.grant(Manifest.permission.READ_CONTACTS);
        device = OtherDevice.start(CODE);
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    /** From the USB screen: the user allows the cable, goes on to the code screen and types the code. */
    private static void allowAndTypeCode(MainActivity activity) throws Exception {
        assertEquals(1, UsbCableStandIn.pendingPermissionRequests().size());
        UsbCableStandIn.allowPendingRequests(activity);
        AppDriver.idle();
        WifiPairing.click(activity, ViewIds.nextButton);
        WifiPairing.click(activity, ViewIds.next_button);
        WifiPairing.type(activity, CODE);
        assertTrue(WifiPairing.awaitScreen(activity, DataPickerFragment.class));
    }

    /** Ticks contacts, continues, and plays the system's part in starting the transfer service. */
    private static void transferContacts(MainActivity activity) {
        PickerDriver.startCalculationService();
        PickerDriver.tick(activity, ViewIds.contacts);
        WifiPairing.click(activity, ViewIds.next_button);
        Intent[] start = new Intent[1];
        assertTrue(WifiPairing.await(() -> {
            Intent next = shadowOf(activity.getApplication()).getNextStartedService();
            if (next != null && MainService.class.getName().equals(next.getComponent().getClassName()))
                start[0] = next;
            return start[0] != null;
        }));
        AppDriver.startService(start[0]);
    }

    @Test
    public void attachingTheCableAsksPermissionAndOnceGrantedACodePairsAndMovesContactsOverIt() throws Exception {
        MainActivity activity = WifiPairing.toUsb().get();
        UsbDevice other = UsbCableStandIn.otherDevice(1);
        UsbCableStandIn cable = UsbCableStandIn.plugIn(activity, other, device::serveExchange);
        AppDriver.idle();
        assertEquals(other.getDeviceName(), UsbCableStandIn.pendingPermissionRequests().get(0).getDeviceName());

        allowAndTypeCode(activity);
        assertTrue(device.isPaired());
        assertTrue(device.getRequests().contains("POST /srp"));
        assertEquals("every request went over the cable", device.getRequests().size(), cable.exchanges());

        transferContacts(activity);
        assertTrue(WifiPairing.awaitScreen(activity, TransferCompleteFragment.class));
        assertEquals(2, device.getUpload("text/vcard").getItems());
    }

    @Test
    public void aDeviceThatDoesNotMatchIsIgnored() throws Exception {
        MainActivity activity = WifiPairing.toUsb().get();
        UsbDevice phone = UsbCableStandIn.device("/dev/bus/usb/001/003", 0x18d1, 0x4ee7, "Other Maker",
                UsbCableStandIn.CONFIGURATION_NAME, UsbCableStandIn.INTERFACE_NAME, 1);
        UsbCableStandIn cable = UsbCableStandIn.plugIn(activity, phone, device::serveExchange);
        AppDriver.idle();
        assertTrue(UsbCableStandIn.pendingPermissionRequests().isEmpty());

        // even with permission from an earlier use, the code goes to the device found on Wi-Fi
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(phone, true);
        WifiPairing.enterCode(activity, device, CODE);
        assertTrue(WifiPairing.await(device::isPaired));
        assertEquals(0, cable.exchanges());
    }

    @Test
    public void pullingTheCableMidTransferCancelsAndShowsTheRetryScreen() throws Exception {
        CountDownLatch pulled = new CountDownLatch(1);
        MainActivity activity = WifiPairing.toUsb().get();
        // the other device takes the contacts but answers only once the cable is gone
        UsbCableStandIn cable = UsbCableStandIn.plugIn(activity, UsbCableStandIn.otherDevice(1), (in, out) -> {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            device.serveExchange(in, answer);
            List<String> requests = device.getRequests();
            try {
                if (requests.get(requests.size() - 1).startsWith("PUT "))
                    pulled.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            answer.writeTo(out);
        });
        AppDriver.idle();
        try {
            allowAndTypeCode(activity);
            transferContacts(activity);
            assertTrue(WifiPairing.await(() -> device.getUpload("text/vcard") != null));
            assertTrue(AppDriver.top(activity) instanceof TransferringFragment);

            cable.pull(activity);
            assertTrue(WifiPairing.awaitScreen(activity, RetryFragment.class));
            assertEquals(activity.getString(StringIds.canceledTitle), AppDriver.text(activity, ViewIds.retryTitle));
        } finally {
            pulled.countDown();
        }
    }
}

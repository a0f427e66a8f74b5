package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import standin.UsbCableStandIn;

/** Which attached USB device the app takes for the other device, and when. */
@RunWith(RobolectricTestRunner.class)
public class UsbDeviceMatchTest {

    private static final String NAME = "/dev/bus/usb/001/002";

    private static UsbDevice device(int vendorId, int productId, String manufacturer, String configuration, String usbInterface) {
        return UsbCableStandIn.device(NAME, vendorId, productId, manufacturer, configuration, usbInterface, 1);
    }

    @Test
    public void onlyTheOtherDevicesVendorProductAndManufacturerCount() {
        int vendor = UsbCableStandIn.VENDOR_ID;
        int product = UsbCableStandIn.PRODUCT_ID;
        String maker = UsbCableStandIn.MANUFACTURER;
        String configuration = UsbCableStandIn.CONFIGURATION_NAME;
        String usbInterface = UsbCableStandIn.INTERFACE_NAME;

        assertTrue(UsbDeviceMatch.isMigrationDevice(device(vendor, product, maker, configuration, usbInterface)));
        assertFalse(UsbDeviceMatch.isMigrationDevice(device(0x18d1, product, maker, configuration, usbInterface)));
        assertFalse(UsbDeviceMatch.isMigrationDevice(device(vendor, 0x12a8, maker, configuration, usbInterface)));
        assertFalse(UsbDeviceMatch.isMigrationDevice(device(vendor, product, "Other Maker", configuration, usbInterface)));
        assertFalse(UsbDeviceMatch.isMigrationDevice(device(vendor, product, null, configuration, usbInterface)));
    }

    @Test
    public void findTakesAPermittedDeviceWithTheNamedInterfaceAndConfiguration() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowUsbManager usb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        UsbDevice other = UsbCableStandIn.otherDevice(1);

        usb.addOrUpdateUsbDevice(other, false);
        assertNull("no permission yet", UsbDeviceMatch.find(context));

        usb.addOrUpdateUsbDevice(other, true);
        UsbDeviceMatch match = UsbDeviceMatch.find(context);
        assertSame(other, match.getDevice());
        assertEquals(UsbCableStandIn.INTERFACE_NAME, match.getInterface().getName());
        assertEquals(UsbCableStandIn.CONFIGURATION_NAME, match.getConfiguration().getName());

        int vendor = UsbCableStandIn.VENDOR_ID;
        int product = UsbCableStandIn.PRODUCT_ID;
        String maker = UsbCableStandIn.MANUFACTURER;
        usb.addOrUpdateUsbDevice(device(vendor, product, maker, UsbCableStandIn.CONFIGURATION_NAME, "MTP"), true);
        assertNull("another interface", UsbDeviceMatch.find(context));
        usb.addOrUpdateUsbDevice(device(vendor, product, maker, "MTP", UsbCableStandIn.INTERFACE_NAME), true);
        assertNull("another configuration", UsbDeviceMatch.find(context));
    }
}

/*
 * Picks a connected USB device that the app already has permission to use, that passes the vendor,
 * product, class and manufacturer checks in isMigrationDevice, and that exposes an interface and a
 * configuration with specific names. find returns a holder of device, interface and configuration,
 * which UsbBulkSocket.openAll then opens and claims. isMigrationDevice is also used on its own to
 * choose which devices get a permission request.
 */
package app.monitor;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class UsbDeviceMatch {
    /**
     * The manufacturer string a migration device reports.
     */
    public static final String MANUFACTURER_NAME = "Apple Inc.";

    private UsbDevice device;
    private UsbInterface usbInterface;
    private UsbConfiguration configuration;

    private UsbDeviceMatch(UsbDevice device, UsbInterface usbInterface, UsbConfiguration configuration) {
        this.device = device;
        this.usbInterface = usbInterface;
        this.configuration = configuration;
    }

    /**
     * Returns null when the USB service is missing, when no devices are attached, or when no
     * permitted, matching device yields all three of device, interface and configuration.
     */
    public static UsbDeviceMatch find(Context context) {
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return null;
        }
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (deviceList.size() == 0) {
            return null;
        }

        UsbDevice matchDevice = null;
        UsbInterface matchInterface = null;
        UsbConfiguration matchConfiguration = null;
        for (UsbDevice device : deviceList.values()) {
            // Devices without permission are skipped here; asking for permission happens
            // elsewhere, in UsbPermissionRequester.
            if (!manager.hasPermission(device)) {
                continue;
            }
            if (!UsbDeviceMatch.isMigrationDevice(device)) {
                continue;
            }

            // Interface and configuration are matched by their descriptor names, and a null name
            // never matches.
            for (int i = 0; i < device.getInterfaceCount(); ++i) {
                UsbInterface usbInterface = device.getInterface(i);
                String name = usbInterface.getName();
                if (name != null && name.equals("GarteTix Interface")) {
                    matchDevice = device;
                    matchInterface = usbInterface;
                    break;
                }
            }
            for (int i = 0; i < device.getConfigurationCount(); ++i) {
                UsbConfiguration configuration = device.getConfiguration(i);
                String name = configuration.getName();
                if (name != null && name.equals("GarteTix")) {
                    matchConfiguration = configuration;
                    break;
                }
            }
        }
        if ((matchDevice == null) || (matchInterface == null) || (matchConfiguration == null)) {
            return null;
        }
        return new UsbDeviceMatch(matchDevice, matchInterface, matchConfiguration);
    }

    /**
     * Every check must pass. A class, subclass and protocol of zero mean the device declares its
     * class per interface.
     */
    public static boolean isMigrationDevice(UsbDevice device) {
        int vendorId  = device.getVendorId();
        int productId  = device.getProductId();
        int deviceClass = device.getDeviceClass();
        int deviceSubclass = device.getDeviceSubclass();
        int deviceProtocol = device.getDeviceProtocol();
        // A null manufacturer is compared as an empty string, so it fails the check instead of
        // throwing.
        String manufacturerName = device.getManufacturerName();

        if (
                vendorId != 1452// MigrationKitのVID
                || productId != 6276 // MigrationKitのPID
                || deviceClass != 0
                || deviceSubclass != 0
                || deviceProtocol != 0
                || !(manufacturerName == null ? "" : manufacturerName).equals(MANUFACTURER_NAME)
        ) {
            return false;
        }
        return true;
    }

    public UsbConfiguration getConfiguration() {
        return this.configuration;
    }

    public UsbDevice getDevice() {
        return this.device;
    }

    public UsbInterface getInterface() {
        return this.usbInterface;
    }
}

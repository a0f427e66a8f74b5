package app.monitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/**
 * Asks for USB permission on every attached migration device that lacks it.
 */
public abstract class UsbPermissionRequester {
    public static void requestPermissions(Context context) {
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return;
        }

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (!UsbDeviceMatch.isMigrationDevice(device)) {
                continue;
            }

            // パーミッション未取得の移行用デバイスにのみ申請する
            if (!manager.hasPermission(device)) {
                // Request code 20 and the action string identify the broadcast the grant result
                // arrives on (UsbStateMonitor receives it); the intent is immutable and limited to
                // this app.
                manager.requestPermission(device, PendingIntent.getBroadcast(context, 20, new Intent("com.apple.movetoios.usb").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
            }
        }
    }
}

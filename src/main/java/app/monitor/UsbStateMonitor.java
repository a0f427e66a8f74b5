/*
 * Listens for USB broadcasts and turns them into stored state and callbacks. USB_STATE broadcasts
 * update the host_connected and connected flags. Device attach and detach events are forwarded to
 * the optional ForegroundListener as onPermissionRequired and onDisconnected. Events arrive only
 * between register and unregister on the same Context.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class UsbStateMonitor {
    private boolean hostConnected;
    private boolean connected;
    private UsbEventReceiver receiver;
    private ForegroundListener listener;

    private void updateState(Bundle extra) {
        // Missing keys read as false, so a broadcast without these extras clears both flags.
        boolean hostConnected = extra.getBoolean("host_connected");
        boolean connected = extra.getBoolean("connected");
        this.hostConnected = hostConnected;
        this.connected = connected;

        Log.i("usb", "did update usb state. host_connected=" + hostConnected + ", connected=" + connected);
    }

    public void register(Context context) {
        // Unregistering first keeps at most one receiver registered per monitor, so calling
        // register twice does not duplicate callbacks.
        this.unregister(context);
        this.receiver = new UsbEventReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_STATE");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        context.registerReceiver(this.receiver, filter);
    }

    public void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    public void unregister(Context context) {
        // Does nothing when no receiver is registered, so it can be called repeatedly or before
        // register.
        if (this.receiver == null) {
            return;
        }
        context.unregisterReceiver(this.receiver);
        this.receiver = null;
    }

    private class UsbEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.hardware.usb.action.USB_STATE")) {
                UsbStateMonitor.this.updateState(intent.getExtras());
                return;
            }
            if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                Log.i("usb", "did attach usb device");
                // The listener is read when the event arrives, so setListener may be called before
                // or after register, and a null listener simply gets no callbacks.
                if (listener != null) {
                    listener.onPermissionRequired();
                }
                return;
            }
            if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                Log.i("usb", "did detach usb device");
                if (listener != null) {
                    listener.onDisconnected();
                }
                return;
            }
        }
    }
}

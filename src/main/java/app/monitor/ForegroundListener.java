package app.monitor;

/**
 * Told by UsbStateMonitor about the cable while the app is in the foreground: a device was
 * attached (its permission may have to be asked for) or detached.
 */
public interface ForegroundListener {
    void onPermissionRequired();

    void onDisconnected();
}

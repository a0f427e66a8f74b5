/*
 * Callbacks from the authenticate exchange: peer device info received, failure, or completion.
 */
package app.network;

import app.device3.DeviceInfo;

public interface AuthenticateCommandListener {
    void onDeviceInfoReceived(DeviceInfo deviceInfo);
    void onFailed();
    void onCompleted();
}

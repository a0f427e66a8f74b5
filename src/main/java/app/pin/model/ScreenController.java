package app.pin.model;

import app.discovery2.DeviceInfo;

/**
 * Actions from the nearby-devices screen: a listed device picked, the hotspot or the cable chosen
 * instead; getDevices gives the devices to list.
 */
public interface ScreenController {
    void onHotspotSelected();
    void onUsbSelected();
    void onDeviceSelected(DeviceInfo device);
    DeviceInfo[] getDevices();
}

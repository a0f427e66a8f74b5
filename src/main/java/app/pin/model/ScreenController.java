package app.pin.model;

import app.discovery2.DeviceInfo;

/**
 * Drives a step flow where each step is tied to one device.
 */
public interface ScreenController {
    void onNext();
    void onFinish();
    void showStep(DeviceInfo device);
    DeviceInfo[] getSteps();
}

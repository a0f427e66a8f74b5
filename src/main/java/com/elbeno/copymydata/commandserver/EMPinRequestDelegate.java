/*
 * Lets the pin handlers show a pin, prompt for one, and report success.
 */
package com.elbeno.copymydata.commandserver;

public interface EMPinRequestDelegate {
    // Pin Request from this device
    void pinRequestFromThisDevice(final String aPin);
    // Pin Request from remote device
    void pinRequestFromRemoteDevice();
    // Pin exchange completed
    void pinOk();
}

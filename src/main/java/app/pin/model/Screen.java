/*
 * Each screen of the flow, from INTRO and EULA through connection and data picking to
 * TRANSFERRING, TRANSFER_COMPLETE and RETRY.
 */
package app.pin.model;

public enum Screen {
    INTRO,
    EULA,
    ACKNOWLEDGEMENT,
    SETTINGS,
    ANALYTICS,
    DEVICE,
    HOTSPOT,
    USB,
    FIND_YOUR_CODE,
    ENTER_CODE,
    CONNECT_TO_IOS,
    DATA_PICKER,
    SIM_IMPORT,
    SIM,
    WAITING,
    TRANSFERRING,
    TRANSFER_COMPLETE,
    RETRY
}
